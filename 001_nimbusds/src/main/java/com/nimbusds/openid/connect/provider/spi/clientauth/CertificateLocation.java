package com.nimbusds.openid.connect.provider.spi.clientauth;

/**
 * Location of the X.509 certificate (chain) of a client.
 */
public enum CertificateLocation {


	/**
	 * In the {@code x5c} header parameter of the JWS of the client
	 * authentication JWT.
	 */
	JWS_HEADER,


	/**
	 * In the {@code x5c} parameter of a JWK registered for the client.
	 */
	JWK
}
