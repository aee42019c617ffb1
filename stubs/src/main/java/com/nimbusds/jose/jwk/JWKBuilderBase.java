/* Stand-in helper for the JWK builders of the maker's library: the parameters common to all key types. */
package com.nimbusds.jose.jwk;


import java.net.URI;
import java.security.KeyStore;
import java.util.Date;
import java.util.List;
import java.util.Set;

import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;


/**
 * The base of the JWK builders, with the parameters common to all key
 * types.
 *
 * @param <B> The builder type.
 */
abstract class JWKBuilderBase<B extends JWKBuilderBase<B>> {


	KeyUse use;


	Set<String> ops;


	Algorithm alg;


	String kid;


	URI x5u;


	Base64URL x5t;


	Base64URL x5t256;


	List<Base64> x5c;


	Date exp;


	Date nbf;


	Date iat;


	KeyRevocation revocation;


	KeyStore keyStore;


	@SuppressWarnings("unchecked")
	private B self() {
		return (B) this;
	}


	/**
	 * Copies the common parameters of the specified JWK.
	 *
	 * @param jwk The JWK. Must not be {@code null}.
	 */
	void copyFrom(final JWK jwk) {
		use = jwk.getKeyUse();
		ops = jwk.getKeyOperations();
		alg = jwk.getAlgorithm();
		kid = jwk.getKeyID();
		x5u = jwk.getX509CertURL();
		x5t = jwk.getX509CertThumbprint();
		x5t256 = jwk.getX509CertSHA256Thumbprint();
		x5c = jwk.getX509CertChain();
		exp = jwk.getExpirationTime();
		nbf = jwk.getNotBeforeTime();
		iat = jwk.getIssueTime();
		revocation = jwk.getKeyRevocation();
		keyStore = jwk.getKeyStore();
	}


	/**
	 * Sets the key use ({@code use}).
	 *
	 * @param use The key use, {@code null} if not specified.
	 *
	 * @return This builder.
	 */
	public B keyUse(final KeyUse use) {
		this.use = use;
		return self();
	}


	/**
	 * Sets the key operations ({@code key_ops}).
	 *
	 * @param ops The key operations, {@code null} if not specified.
	 *
	 * @return This builder.
	 */
	public B keyOperations(final Set<String> ops) {
		this.ops = ops;
		return self();
	}


	/**
	 * Sets the intended algorithm ({@code alg}).
	 *
	 * @param alg The algorithm, {@code null} if not specified.
	 *
	 * @return This builder.
	 */
	public B algorithm(final Algorithm alg) {
		this.alg = alg;
		return self();
	}


	/**
	 * Sets the key ID ({@code kid}).
	 *
	 * @param kid The key ID, {@code null} if not specified.
	 *
	 * @return This builder.
	 */
	public B keyID(final String kid) {
		this.kid = kid;
		return self();
	}


	/**
	 * Sets the key ID ({@code kid}) to the SHA-256 thumbprint of the key
	 * (RFC 7638).
	 *
	 * @return This builder.
	 *
	 * @throws JOSEException If the thumbprint couldn't be computed.
	 */
	public B keyIDFromThumbprint()
		throws JOSEException {

		this.kid = null;
		this.kid = build().computeThumbprint().toString();
		return self();
	}


	/**
	 * Sets the X.509 certificate URL ({@code x5u}).
	 *
	 * @param x5u The URL, {@code null} if not specified.
	 *
	 * @return This builder.
	 */
	public B x509CertURL(final URI x5u) {
		this.x5u = x5u;
		return self();
	}


	/**
	 * Sets the X.509 certificate SHA-1 thumbprint ({@code x5t}).
	 *
	 * @param x5t The thumbprint, {@code null} if not specified.
	 *
	 * @return This builder.
	 */
	public B x509CertThumbprint(final Base64URL x5t) {
		this.x5t = x5t;
		return self();
	}


	/**
	 * Sets the X.509 certificate SHA-256 thumbprint ({@code x5t#S256}).
	 *
	 * @param x5t256 The thumbprint, {@code null} if not specified.
	 *
	 * @return This builder.
	 */
	public B x509CertSHA256Thumbprint(final Base64URL x5t256) {
		this.x5t256 = x5t256;
		return self();
	}


	/**
	 * Sets the X.509 certificate chain ({@code x5c}).
	 *
	 * @param x5c The chain, {@code null} if not specified.
	 *
	 * @return This builder.
	 */
	public B x509CertChain(final List<Base64> x5c) {
		this.x5c = x5c;
		return self();
	}


	/**
	 * Sets the expiration time ({@code exp}).
	 *
	 * @param exp The expiration time, {@code null} if not specified.
	 *
	 * @return This builder.
	 */
	public B expirationTime(final Date exp) {
		this.exp = exp;
		return self();
	}


	/**
	 * Sets the not-before time ({@code nbf}).
	 *
	 * @param nbf The not-before time, {@code null} if not specified.
	 *
	 * @return This builder.
	 */
	public B notBeforeTime(final Date nbf) {
		this.nbf = nbf;
		return self();
	}


	/**
	 * Sets the issue time ({@code iat}).
	 *
	 * @param iat The issue time, {@code null} if not specified.
	 *
	 * @return This builder.
	 */
	public B issueTime(final Date iat) {
		this.iat = iat;
		return self();
	}


	/**
	 * Sets the key revocation ({@code revoked}).
	 *
	 * @param revocation The key revocation, {@code null} if not
	 *                   revoked.
	 *
	 * @return This builder.
	 */
	public B keyRevocation(final KeyRevocation revocation) {
		this.revocation = revocation;
		return self();
	}


	/**
	 * Sets the JCA key store where the private key is held.
	 *
	 * @param keyStore The key store, {@code null} if none.
	 *
	 * @return This builder.
	 */
	public B keyStore(final KeyStore keyStore) {
		this.keyStore = keyStore;
		return self();
	}


	/**
	 * Builds the JWK.
	 *
	 * @return The JWK.
	 */
	public abstract JWK build();
}
