package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.oauth2.sdk.token.TokenBindingMethod;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Resolves the methods by which the tokens of a token request can be
 * bound to the client: a mutual TLS client certificate (RFC 8705) and / or
 * a verified DPoP proof (RFC 9449).
 */
final class TokenBindingMethodResolver {
	
	
	/**
	 * Resolves the token binding methods for the specified request.
	 *
	 * @param requestCtx The request context. Must not be {@code null}.
	 *
	 * @return The token binding methods, empty set if none.
	 */
	static Set<TokenBindingMethod> resolve(final RequestContext requestCtx) {
		
		// EnumSet iterates in enum declaration order, and both methods may be present at once.
		Set<TokenBindingMethod> methods = EnumSet.noneOf(TokenBindingMethod.class);
		
		if (requestCtx.getJWKThumbprintConfirmationForVerifiedDPoP() != null) {
			methods.add(TokenBindingMethod.DPOP);
		}
		
		if (requestCtx.getClientX509CertificateConfirmation() != null) {
			methods.add(TokenBindingMethod.MTLS);
		}
		
		// Callers get a read-only view and cannot add methods to it.
		return Collections.unmodifiableSet(methods);
	}
	
	
	/**
	 * Prevents public instantiation.
	 */
	private TokenBindingMethodResolver() {}
}
