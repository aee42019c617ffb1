package com.nimbusds.keystore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The module loggers.
 */
public class Loggers {
	
	/**
	 * The logger for general/main messages.
	 */
	public static final Logger MAIN = LogManager.getLogger("MAIN");

	/**
	 * The logger for key store messages.
	 */
	public static final Logger KEY_STORE = LogManager.getLogger("KEY-STORE");
}
