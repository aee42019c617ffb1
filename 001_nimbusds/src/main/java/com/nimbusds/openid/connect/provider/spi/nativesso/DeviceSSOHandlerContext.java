package com.nimbusds.openid.connect.provider.spi.nativesso;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.openid.connect.provider.spi.InvocationContext;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Context of a call to a {@link DeviceSSOHandler}.
 */
public interface DeviceSSOHandlerContext extends InvocationContext {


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
