package com.nimbusds.authzstore;


import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;


/**
 * The loggers of the authorisation store.
 */
public final class Loggers {


	/**
	 * The main logger, for start-up, configuration and fatal
	 * messages.
	 */
	public static final Logger MAIN_LOG = LogManager.getLogger("MAIN");


	/**
	 * The authorisation store logger, for the issue, lookup and
	 * revocation of authorisations and tokens.
	 */
	public static final Logger AUTHZ_STORE_LOG = LogManager.getLogger("AUTHZ-STORE");


	/**
	 * Prevents instantiation.
	 */
	private Loggers() { }
}
