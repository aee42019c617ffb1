/*
 * Exposes the token binding methods, scope-derived claim names and issuer of one request context
 * to grant handler plug-ins, working each value out from the wrapped request context on every call
 * rather than caching it.
 */
package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.token.TokenBindingMethod;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.CustomClaimsMap;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.spi.grants.GrantHandlerContext;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;

import java.util.Set;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Default grant handler context.
 */
@Immutable
public final class DefaultGrantHandlerContext implements GrantHandlerContext {
	
	
	/**
	 * The request context.
	 */
	private final RequestContext requestCtx;
	
	
	/**
	 * Creates a new grant handler context.
	 *
	 * @param requestCtx The request context, must not be {@code null}.
	 */
	public DefaultGrantHandlerContext(final RequestContext requestCtx) {
		// Assertions run only when the JVM has them enabled, so otherwise a null context is
		// accepted here and fails only when a getter is first called.
		assert requestCtx != null;
		this.requestCtx = requestCtx;
	}
	
	
	@Override
	public Set<TokenBindingMethod> getTokenBindingMethods() {
		return TokenBindingMethodResolver.resolve(requestCtx);
	}
	
	
	@Override
	public Set<String> resolveClaimNames(final @Nullable Scope scope) {
		// Claim names come from the scope values, looked up through the custom claims map built
		// from the same request context.
		return OIDCScopeValue.resolveClaimNames(scope, CustomClaimsMap.from(requestCtx).map());
	}
	
	
	@Override
	public Issuer getIssuer() {
		return requestCtx.getIssuer();
	}
}
