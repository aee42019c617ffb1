package com.nimbusds.tenants.registry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tenant registry loggers (Log4j 2).
 */
public class Loggers {


	/**
	 * Main tenant registry log (Log4j 2 compatible).
	 */
	public static final Logger MAIN = LogManager.getLogger("MAIN");


	/**
	 * Tenant registry tenants log (Log4j 2 compatible).
	 */
	public static final Logger TENANTS = LogManager.getLogger("TENANT-REG");
}
