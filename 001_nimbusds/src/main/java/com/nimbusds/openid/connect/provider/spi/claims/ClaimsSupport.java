package com.nimbusds.openid.connect.provider.spi.claims;

import java.util.Set;

/**
 * Support for a set of OpenID Connect claims.
 */
public interface ClaimsSupport {


	/**
	 * Returns the names of the supported claims. A name may end with a
	 * {@code *} wildcard, for example {@code https://claims.example.com/*}
	 * to support all claims with that prefix.
	 *
	 * @return The supported claim names, empty set if none.
	 */
	Set<String> supportedClaims();
}
