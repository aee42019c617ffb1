package com.nimbusds.openid.connect.provider.spi.events;

import com.nimbusds.openid.connect.provider.spi.InvocationContext;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

/**
 * Context of an event, passed to the event listeners.
 */
public interface EventContext extends InvocationContext {


	/**
	 * Returns the registered information of the client involved in the
	 * event.
	 *
	 * @return The client information.
	 */
	OIDCClientInformation getOIDCClientInformation();


	/**
	 * Returns a signer of JWTs with the key of the OpenID provider.
	 *
	 * @return The JWT signer.
	 */
	JWTSigner getJWTSigner();
}
