package com.nimbusds.openid.connect.provider.spi.clientauth;

import com.nimbusds.openid.connect.provider.spi.InvocationContext;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

/**
 * Context of a client authentication.
 */
public interface ClientAuthenticationContext extends InvocationContext {


	/**
	 * Returns the registered information of the client.
	 *
	 * @return The client information.
	 */
	OIDCClientInformation getOIDCClientInformation();


	/**
	 * Returns the identifier of the client authentication.
	 *
	 * @return The client authentication ID.
	 */
	ClientAuthenticationID getID();
}
