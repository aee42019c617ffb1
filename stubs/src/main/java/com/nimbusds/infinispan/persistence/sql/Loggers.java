/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.infinispan.persistence.sql;


import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;


/**
 * Loggers of the SQL store.
 */
public final class Loggers {


	/**
	 * The main logger.
	 */
	public static final Logger MAIN_LOG = LogManager.getLogger("MAIN");


	/**
	 * Prevents instantiation.
	 */
	private Loggers() {}
}
