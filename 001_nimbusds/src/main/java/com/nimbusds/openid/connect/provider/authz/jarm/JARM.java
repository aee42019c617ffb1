package com.nimbusds.openid.connect.provider.authz.jarm;


import com.nimbusds.oauth2.sdk.AuthorizationResponse;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.client.ClientMetadata;
import com.nimbusds.oauth2.sdk.jarm.JARMUtils;


/**
 * JWT Secured Authorization Response Mode (JARM) rules: when a response
 * is sealed in a JWT, and the JWT response mode that replaces a plain
 * one.
 */
public final class JARM {
	
	
	/**
	 * Returns {@code true} if the client registered for JARM, with an
	 * {@code authorization_signed_response_alg} or
	 * {@code authorization_encrypted_response_alg}.
	 *
	 * @param clientMetadata The client metadata. Must not be
	 *                       {@code null}.
	 *
	 * @return {@code true} if JARM is required by the client.
	 */
	public static boolean isRequiredByClient(final ClientMetadata clientMetadata) {
		// Either algorithm is enough. A client registered only for encryption still requires JARM.
		return clientMetadata.getAuthorizationJWSAlg() != null || clientMetadata.getAuthorizationJWEAlg() != null;
	}
	
	
	/**
	 * Returns {@code true} if the response mode of the response is a JWT
	 * (JARM) one.
	 *
	 * @param authzResponse The authorisation response. Must not be
	 *                      {@code null}.
	 *
	 * @return {@code true} if JARM was explicitly requested.
	 */
	public static boolean isExplicitlyRequested(final AuthorizationResponse authzResponse) {
		// A response with no response mode never counts as a JARM request.
		return authzResponse.getResponseMode() != null && JARMUtils.RESPONSE_MODES.contains(authzResponse.getResponseMode());
	}
	
	
	/**
	 * Resolves the JARM response mode for the specified response mode:
	 * {@code query.jwt} for {@code query}, {@code fragment.jwt} for
	 * {@code fragment}, {@code form_post.jwt} for {@code form_post}; a
	 * JWT mode is returned as it is.
	 *
	 * @param responseMode The response mode. Must not be {@code null}.
	 *
	 * @return The JARM response mode.
	 */
	public static ResponseMode resolveJARM(final ResponseMode responseMode) {
		
		// JWT modes are checked first so they pass through unchanged, e.g. query.jwt stays
		// query.jwt.
		if (JARMUtils.RESPONSE_MODES.contains(responseMode)) {
			return responseMode;
		}
		if (ResponseMode.QUERY.equals(responseMode)) {
			return ResponseMode.QUERY_JWT;
		}
		if (ResponseMode.FRAGMENT.equals(responseMode)) {
			return ResponseMode.FRAGMENT_JWT;
		}
		if (ResponseMode.FORM_POST.equals(responseMode)) {
			return ResponseMode.FORM_POST_JWT;
		}
		// Any other mode, including an unrecognised one, maps to the generic jwt mode.
		return ResponseMode.JWT;
	}
	
	
	/**
	 * Prevents public instantiation.
	 */
	private JARM() { }
}
