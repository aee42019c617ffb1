/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose;


import java.util.Set;

import com.nimbusds.jose.util.Base64URL;


/**
 * JSON Web Signature (JWS) signer.
 */
public interface JWSSigner {


	/**
	 * Signs the specified signing input of a JWS object.
	 *
	 * @param header       The JWS header. Must not be {@code null}.
	 * @param signingInput The input to sign. Must not be {@code null}.
	 *
	 * @return The signature, Base64URL-encoded.
	 *
	 * @throws JOSEException If signing failed.
	 */
	Base64URL sign(final JWSHeader header, final byte[] signingInput)
		throws JOSEException;


	/**
	 * Returns the JWS algorithms that this signer supports.
	 *
	 * @return The supported JWS algorithms.
	 */
	Set<JWSAlgorithm> supportedJWSAlgorithms();


	/**
	 * Returns the JCA context of this signer.
	 *
	 * @return The JCA context.
	 */
	JCAContext getJCAContext();
}
