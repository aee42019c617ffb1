/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose;


import java.util.Set;

import com.nimbusds.jose.util.Base64URL;


/**
 * JSON Web Signature (JWS) verifier.
 */
public interface JWSVerifier {


	/**
	 * Verifies the specified signature of a JWS object.
	 *
	 * @param header       The JWS header. Must not be {@code null}.
	 * @param signedContent The signing input. Must not be {@code null}.
	 * @param signature    The signature. Must not be {@code null}.
	 *
	 * @return {@code true} if the signature is valid, else
	 *         {@code false}.
	 *
	 * @throws JOSEException If verification couldn't be done.
	 */
	boolean verify(final JWSHeader header, final byte[] signedContent, final Base64URL signature)
		throws JOSEException;


	/**
	 * Returns the JWS algorithms that this verifier supports.
	 *
	 * @return The supported JWS algorithms.
	 */
	Set<JWSAlgorithm> supportedJWSAlgorithms();


	/**
	 * Returns the JCA context of this verifier.
	 *
	 * @return The JCA context.
	 */
	JCAContext getJCAContext();
}
