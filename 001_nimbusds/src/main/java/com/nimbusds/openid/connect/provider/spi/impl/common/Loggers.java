package com.nimbusds.openid.connect.provider.spi.impl.common;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loggers for the service implementations that the server supplies.
 */
public final class Loggers {


	/**
	 * The main logger.
	 */
	public static final Logger MAIN = LogManager.getLogger("MAIN");


	/**
	 * Prevents public instantiation.
	 */
	private Loggers() { }
}
