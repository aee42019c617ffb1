package com.nimbusds.openid.connect.provider;

/**
 * Provider software version.
 */
public final class Version {


	/**
	 * The software version.
	 */
	private static final String VERSION = "20.2";


	/**
	 * Returns the software version.
	 *
	 * @return The software version.
	 */
	public static String getVersion() {
		
		// ProviderSpec.SOFTWARE_VERSION is read from this value during class initialisation.
		return VERSION;
	}
}
