package com.nimbusds.openid.connect.provider.idtoken;

import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;

/**
 * OpenID Connect client information supplier.
 */
public interface OIDCClientInformationSupplier {
	
	
	/**
	 * Returns the OpenID Connect client information.
	 *
	 * @return The client information, {@code null} if there's no
	 *         registered client.
	 */
	OIDCClientInformation get();


	/**
	 * Returns {@code true} if {@link #resolveWithIDTokenClaimsSet} needs
	 * to be called before calling {@link #get()} for retrieving the client
	 * metadata.
	 *
	 * @return {@code true} if the client information needs to be resolved
	 *         with an ID Token claims set first, {@code false} if
	 *         {@link #get()} can be invoked directly.
	 */
	default boolean requiresIDTokenClaimsSet() {

		// By default get() can be called directly, without resolving from an ID token claims set
		// first.
		return false;
	}


	/**
	 * Resolves the client information based on the claims in the
	 * specified ID Token claims set.
	 *
	 * @param idTokenClaimsSet The claims set of an ID Token. Must not be
	 *                         {@code null}.
	 * @param tenantCtx        The tenant context. Must not be
	 *                         {@code null}.
	 *
	 * @throws BadJWTException If the client information resolution
	 *                         failed.
	 */
	default void resolveWithIDTokenClaimsSet(final IDTokenClaimsSet idTokenClaimsSet,
						 final TenantContext tenantCtx)
		throws BadJWTException {

		// Suppliers that return true from requiresIDTokenClaimsSet must override this; the default
		// fails loudly with an error instead of returning with no client resolved.
		throw new AssertionError("Method not implemented");
	}
}
