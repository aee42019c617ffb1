/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.infinispan.persistence.sql;


import java.util.List;


/**
 * Transforms an existing SQL table, for example adding columns that an
 * older version of the table lacks. Implemented by record transformers
 * whose table has changed; the {@link SQLStore} runs the statements after
 * creating the table.
 */
public interface SQLTableTransformer {


	/**
	 * Returns the SQL statements to transform the table.
	 *
	 * @param columnNames The names of the table's present columns, in
	 *                    lower case.
	 *
	 * @return The statements, empty if none.
	 */
	List<String> getTransformTableStatements(final List<String> columnNames);
}
