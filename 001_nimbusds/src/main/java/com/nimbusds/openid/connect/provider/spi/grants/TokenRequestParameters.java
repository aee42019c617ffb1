package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.Scope;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Parameters of a token request, for the grant handlers.
 */
public interface TokenRequestParameters {


	/**
	 * Returns the requested scope.
	 *
	 * @return The scope, {@code null} if not specified.
	 */
	@Nullable Scope getScope();
}
