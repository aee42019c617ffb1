/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jwt.proc;


import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;


/**
 * Verifier of the claims of a JWT, run after its signature was verified.
 *
 * @param <C> The security context type.
 */
public interface JWTClaimsSetVerifier<C extends SecurityContext> {


	/**
	 * Verifies the specified JWT claims set.
	 *
	 * @param claimsSet The claims set. Must not be {@code null}.
	 * @param context   The security context, {@code null} if not used.
	 *
	 * @throws BadJWTException If the claims are rejected.
	 */
	void verify(final JWTClaimsSet claimsSet, final C context)
		throws BadJWTException;
}
