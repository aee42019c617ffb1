package com.nimbusds.openid.connect.provider.token;

import com.nimbusds.oauth2.sdk.TokenRevocationRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.clientauth.ClientIDResolver;

import net.jcip.annotations.Immutable;

/**
 * Token revocation client ID resolver.
 */
@Immutable
public class TokenRevocationClientIDResolver implements ClientIDResolver {


	/**
	 * The client identifier.
	 */
	private final ClientID clientID;


	/**
	 * Creates a new token revocation client ID resolver for the
	 * specified request.
	 *
	 * @param request The token revocation request. Must not be
	 *                {@code null}.
	 */
	public TokenRevocationClientIDResolver(final TokenRevocationRequest request) {
		// The ID from client authentication takes precedence, and the request's own client_id is
		// used only when the request is not authenticated.
		clientID = request.getClientAuthentication() != null ?
				request.getClientAuthentication().getClientID() :
				request.getClientID();
	}


	@Override
	public ClientID getClientID() {
		return clientID;
	}
}
