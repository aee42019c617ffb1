/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jwt.proc;


import java.text.ParseException;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;


/**
 * Configurable processor of signed JWTs: a JWS key selector for the
 * signature and a claims verifier for the claims.
 *
 * @param <C> The security context type.
 */
public interface ConfigurableJWTProcessor<C extends SecurityContext> {


	/**
	 * Gets the JWS key selector.
	 *
	 * @return The JWS key selector, {@code null} if not set.
	 */
	JWSKeySelector<C> getJWSKeySelector();


	/**
	 * Sets the JWS key selector.
	 *
	 * @param jwsKeySelector The JWS key selector, {@code null} if none.
	 */
	void setJWSKeySelector(final JWSKeySelector<C> jwsKeySelector);


	/**
	 * Gets the JWT claims set verifier.
	 *
	 * @return The claims verifier, {@code null} if not set.
	 */
	JWTClaimsSetVerifier<C> getJWTClaimsSetVerifier();


	/**
	 * Sets the JWT claims set verifier.
	 *
	 * @param claimsVerifier The claims verifier, {@code null} if none.
	 */
	void setJWTClaimsSetVerifier(final JWTClaimsSetVerifier<C> claimsVerifier);


	/**
	 * Processes a compact serialised signed JWT.
	 *
	 * @param jwtString The JWT string. Must not be {@code null}.
	 * @param context   The security context, {@code null} if not used.
	 *
	 * @return The verified claims set.
	 *
	 * @throws ParseException   If the JWT couldn't be parsed.
	 * @throws BadJOSEException If the JWT was rejected.
	 * @throws JOSEException    If an internal processing error occurred.
	 */
	JWTClaimsSet process(final String jwtString, final C context)
		throws ParseException, BadJOSEException, JOSEException;


	/**
	 * Processes a signed JWT: verifies its signature with the selected
	 * keys and then its claims.
	 *
	 * @param signedJWT The signed JWT. Must not be {@code null}.
	 * @param context   The security context, {@code null} if not used.
	 *
	 * @return The verified claims set.
	 *
	 * @throws BadJOSEException If the JWT was rejected.
	 * @throws JOSEException    If an internal processing error occurred.
	 */
	JWTClaimsSet process(final SignedJWT signedJWT, final C context)
		throws BadJOSEException, JOSEException;
}
