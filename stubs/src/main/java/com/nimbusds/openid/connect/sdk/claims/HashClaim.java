/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.claims;


import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Base of the hash claims ({@code at_hash}, {@code c_hash},
 * {@code s_hash}, {@code ds_hash}): the base64url encoding of the left-most
 * half of the hash of the ASCII octets of a value, with the SHA-2 hash
 * that matches the JWS algorithm of the ID token (OpenID Connect Core 1.0,
 * section 3.1.3.6).
 */
public abstract class HashClaim extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new hash claim with the specified value.
	 *
	 * @param value The hash value. Must not be {@code null}.
	 */
	protected HashClaim(final String value) {

		super(value);
	}


	/**
	 * Returns the JCA name of the hash algorithm for the specified JWS
	 * algorithm: SHA-256, SHA-384 or SHA-512 for the algorithms ending in
	 * 256, 384 or 512, SHA-512 for EdDSA over Ed25519.
	 *
	 * @param alg The JWS algorithm. Must not be {@code null}.
	 * @param crv The curve for EdDSA, {@code null} if not specified.
	 *
	 * @return The JCA hash algorithm name, {@code null} if not supported.
	 */
	static String getHashAlgorithmName(final JWSAlgorithm alg, final Curve crv) {

		String name = alg.getName();

		if (JWSAlgorithm.EdDSA.getName().equals(name) || "Ed25519".equals(name)) {
			if (crv == null || Curve.Ed25519.getName().equals(crv.getName())) {
				return "SHA-512";
			}
			return null; // Ed448 needs SHAKE256
		}

		if (name.equals("ES256K") || name.endsWith("256")) {
			return "SHA-256";
		}
		if (name.endsWith("384")) {
			return "SHA-384";
		}
		if (name.endsWith("512")) {
			return "SHA-512";
		}
		return null;
	}


	/**
	 * Computes the hash value for the specified identifier.
	 *
	 * @param identifier The identifier (access token, code, state...).
	 *                   Must not be {@code null}.
	 * @param alg        The JWS algorithm of the ID token. Must not be
	 *                   {@code null}.
	 * @param crv        The curve for EdDSA, {@code null} if not
	 *                   specified.
	 *
	 * @return The base64url encoded left half of the hash, {@code null}
	 *         if the JWS algorithm is not supported.
	 */
	public static String computeValue(final Identifier identifier,
					  final JWSAlgorithm alg,
					  final Curve crv) {

		String hashAlg = getHashAlgorithmName(alg, crv);
		if (hashAlg == null) {
			return null;
		}

		MessageDigest md;
		try {
			md = MessageDigest.getInstance(hashAlg);
		} catch (NoSuchAlgorithmException e) {
			return null;
		}

		byte[] hash = md.digest(identifier.getValue().getBytes(StandardCharsets.US_ASCII));
		byte[] leftHalf = Arrays.copyOf(hash, hash.length / 2);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(leftHalf);
	}
}
