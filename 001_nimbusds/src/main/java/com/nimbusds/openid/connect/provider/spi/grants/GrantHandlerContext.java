package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.token.TokenBindingMethod;
import com.nimbusds.openid.connect.provider.spi.InvocationContext;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Context of a call to a grant handler.
 */
public interface GrantHandlerContext extends InvocationContext {


	/**
	 * Returns the methods by which the tokens of the request can be bound
	 * to the client (mutual TLS, DPoP).
	 *
	 * @return The token binding methods, empty set if none.
	 */
	Set<TokenBindingMethod> getTokenBindingMethods();


	/**
	 * Resolves the names of the claims that the specified scope values
	 * imply, from the standard OpenID Connect scope values and any
	 * configured custom ones.
	 *
	 * @param scope The scope, {@code null} if not specified.
	 *
	 * @return The claim names, empty set if none.
	 */
	Set<String> resolveClaimNames(final @Nullable Scope scope);
}
