package com.nimbusds.openid.connect.provider.authz.resolvers;

import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.Display;

/**
 * The display resolver.
 */
public final class DisplayResolver {
	
	
	/**
	 * Resolves the display mode for the specified authorisation request.
	 *
	 * @param authzRequest The authorisation request. Must not be
	 *                     {@code null}.
	 *
	 * @return The requested display mode, or
	 *         {@link Display#getDefault() the default}.
	 */
	public static Display resolve(final AuthorizationRequest authzRequest) {
		
		// Plain OAuth 2.0 requests have no display parameter, so they always get the default.
		if (authzRequest instanceof AuthenticationRequest authRequest) {
			Display requestedDisplay = authRequest.getDisplay();
			if (requestedDisplay != null) {
				return requestedDisplay;
			}
			return Display.getDefault();
		} else {
			// Assume plain OAuth 2.0
			return Display.getDefault();
		}
	}
	
	
	/**
	 * Prevents public instantiation.
	 */
	private DisplayResolver() { }
}
