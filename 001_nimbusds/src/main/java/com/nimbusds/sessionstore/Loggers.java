package com.nimbusds.sessionstore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The subject session store loggers.
 */
public final class Loggers {


	/**
	 * The logger for general/main messages.
	 */
	public static final Logger MAIN = LogManager.getLogger("MAIN");


	/**
	 * The logger for subject session store messages.
	 */
	public static final Logger SESSION_STORE = LogManager.getLogger("SESSION-STORE");


	/**
	 * Prevents instantiation.
	 */
	private Loggers() { }
}
