package com.nimbusds.openid.connect.provider.spi;

import com.nimbusds.oauth2.sdk.id.Issuer;

/**
 * Context of a call to a pluggable service, made on behalf of an OpenID
 * provider / authorisation server issuer (tenant).
 */
public interface InvocationContext {


	/**
	 * Returns the issuer on whose behalf the call is made.
	 *
	 * @return The issuer.
	 */
	Issuer getIssuer();
}
