package com.nimbusds.openid.connect.provider.par;

import com.nimbusds.oauth2.sdk.PushedAuthorizationRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.clientauth.ClientIDResolver;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Pushed Authorisation Request (PAR) endpoint client ID resolver.
 */
@Immutable
public class PAREndpointClientIDResolver implements ClientIDResolver {
	
	
	/**
	 * The client identifier, {@code null} if none.
	 */
	private final @Nullable ClientID clientID;
	
	
	/**
	 * Creates a new PAR endpoint client ID resolver for the specified
	 * request.
	 *
	 * @param request The PAR request. Must not be {@code null}.
	 */
	public PAREndpointClientIDResolver(final PushedAuthorizationRequest request) {
		
		// The ID from client authentication takes precedence, else the
		// client_id of the pushed authorisation request
		if (request.getClientAuthentication() != null) {
			clientID = request.getClientAuthentication().getClientID();
		} else if (request.getAuthorizationRequest() != null) {
			// Without client authentication the ID is taken from the client_id of the pushed
			// authorisation request.
			clientID = request.getAuthorizationRequest().getClientID();
		} else {
			// With neither present, getClientID returns null and the caller has to handle an
			// unknown client.
			clientID = null;
		}
	}
	
	
	@Override
	public @Nullable ClientID getClientID() {
		// The ID is resolved once at construction and never changes.
		return clientID;
	}
}
