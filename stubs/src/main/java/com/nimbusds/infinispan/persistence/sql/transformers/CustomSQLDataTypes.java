/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.infinispan.persistence.sql.transformers;


import org.jooq.DataType;
import org.jooq.impl.SQLDataType;


/**
 * Custom SQL data types.
 */
public final class CustomSQLDataTypes {


	/**
	 * National character string type, for SQL Server NVARCHAR columns.
	 */
	public static final DataType<String> SQLSERVER_NVARCHAR = SQLDataType.NVARCHAR;


	/**
	 * Prevents instantiation.
	 */
	private CustomSQLDataTypes() {}
}
