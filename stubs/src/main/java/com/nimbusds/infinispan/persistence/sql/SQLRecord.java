/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.infinispan.persistence.sql;


import java.util.List;
import java.util.Map;

import org.jooq.Field;


/**
 * SQL record (table row) to write.
 */
public interface SQLRecord {


	/**
	 * Returns the key (primary key) columns.
	 *
	 * @return The key columns.
	 */
	List<Field<?>> getKeyColumns();


	/**
	 * Returns the fields, column to value.
	 *
	 * @return The fields.
	 */
	Map<Field<?>, Object> getFields();
}
