/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk;


import java.net.URI;

import com.nimbusds.oauth2.sdk.AuthorizationErrorResponse;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.id.State;


/**
 * OpenID Connect authentication error response (OpenID Connect Core 1.0,
 * section 3.1.2.6). Immutable.
 */
public class AuthenticationErrorResponse extends AuthorizationErrorResponse implements AuthenticationResponse {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new authentication error response.
	 *
	 * @param redirectURI The redirection URI. Must not be {@code null}.
	 * @param error       The error. Must not be {@code null}.
	 * @param state       The state, {@code null} if none.
	 * @param rm          The response mode, {@code null} if not
	 *                    specified.
	 */
	public AuthenticationErrorResponse(final URI redirectURI,
					   final ErrorObject error,
					   final State state,
					   final ResponseMode rm) {

		super(redirectURI, error, state, rm);
	}


	/**
	 * Not a success response.
	 *
	 * @return Never returns.
	 *
	 * @throws ClassCastException Always.
	 */
	@Override
	public AuthenticationSuccessResponse toSuccessResponse() {

		throw new ClassCastException("Not an authentication success response");
	}
}
