package com.nimbusds.openid.connect.provider.token.client;

import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.clientauth.ClientIDResolver;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Token endpoint client ID resolver.
 */
@Immutable
public class TokenEndpointClientIDResolver implements ClientIDResolver {
	
	
	/**
	 * The client identifier, {@code null} if the client didn't identify
	 * itself.
	 */
	private final @Nullable ClientID clientID;
	
	
	/**
	 * Creates a new token endpoint client ID resolver for the specified
	 * request.
	 *
	 * @param tokenRequest The token request. Must not be {@code null}.
	 */
	public TokenEndpointClientIDResolver(final TokenRequest tokenRequest) {
		
		// The ID from client authentication takes precedence over a
		// plain client_id parameter
		clientID = tokenRequest.getClientAuthentication() != null ?
			tokenRequest.getClientAuthentication().getClientID() :
			tokenRequest.getClientID();
	}
	
	
	@Override
	public @Nullable ClientID getClientID() {
		// Null when the request has neither client authentication nor a client_id parameter. The
		// value is fixed at construction, so it can't change over the resolver's life.
		return clientID;
	}
}
