package com.nimbusds.openid.connect.provider.clientauth;

import com.nimbusds.oauth2.sdk.id.ClientID;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Resolves the identifier of the client making a request, from its client
 * authentication or from the request parameters.
 */
@FunctionalInterface
public interface ClientIDResolver {


	/**
	 * Returns the client identifier.
	 *
	 * @return The client identifier, {@code null} if the client is
	 *         unidentified.
	 */
	@Nullable ClientID getClientID();
}
