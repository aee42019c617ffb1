package com.nimbusds.openid.connect.provider.authz.resolvers.jar;

/**
 * The policy for assembling the final authorisation request from a
 * request JWT (JAR, RFC 9101) and the plain query parameters.
 */
public enum JARPolicy {
	
	
	/**
	 * Strict JAR (RFC 9101): only the parameters in the request JWT are
	 * used, the query parameters other than {@code client_id},
	 * {@code request} and {@code request_uri} are ignored.
	 */
	STRICT,
	
	
	/**
	 * OpenID Connect style merge (OpenID Connect Core 1.0, section 6.3.3):
	 * the parameters in the request JWT take precedence, query parameters
	 * missing in the JWT are added to the final request.
	 */
	MERGE_UNSECURED
}
