package com.nimbusds.authzstore.codecs.crypto;


import com.nimbusds.authzstore.Configuration;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.Ed25519Signer;
import com.nimbusds.jose.crypto.Ed25519Verifier;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.openid.connect.provider.jwkset.CommonSigningSpec;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import java.util.List;
import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Signs JWTs with the current signing key of the OpenID provider of a
 * tenant, for the JWS algorithm set in the authorisation store
 * configuration ({@code authzStore.accessToken.jwsAlgorithm}) or given
 * explicitly. The key is the first one for the algorithm in the OP JWK set
 * (the rotated keys put the current one first); its ID is put into the
 * {@code kid} header.
 */
@ThreadSafe
public class ConfiguredJWTSigner implements JWTSigner {


	/**
	 * The tenant context.
	 */
	private final TenantContext tenantCtx;


	/**
	 * The JWS algorithm, {@code null} for the configured one.
	 */
	private final @Nullable JWSAlgorithm jwsAlg;


	/**
	 * Creates a new signer with the configured JWS algorithm.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public ConfiguredJWTSigner(final TenantContext tenantCtx) {
		this(tenantCtx, null);
	}


	/**
	 * Creates a new signer.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 * @param jwsAlg    The JWS algorithm, {@code null} for the
	 *                  configured one.
	 */
	public ConfiguredJWTSigner(final TenantContext tenantCtx, final @Nullable JWSAlgorithm jwsAlg) {
		this.tenantCtx = Objects.requireNonNull(tenantCtx);
		this.jwsAlg = jwsAlg;
	}


	/**
	 * Returns the JWS algorithm the signer uses.
	 *
	 * @return The JWS algorithm.
	 */
	public JWSAlgorithm getJWSAlgorithm() {
		// An explicit algorithm takes precedence. Otherwise the configuration is looked up on
		// every call rather than fixed at construction.
		return jwsAlg != null ? jwsAlg : Configuration.from(tenantCtx).jwsAlgorithm;
	}


	/**
	 * {@inheritDoc}
	 *
	 * @throws IllegalStateException If the OP JWK set has no signing key
	 *                               for the algorithm or signing
	 *                               failed.
	 */
	@Override
	public SignedJWT sign(final @Nullable JOSEObjectType jwtType, final JWTClaimsSet jwtClaims) {

		JWSAlgorithm alg = getJWSAlgorithm();
		// The JWK set is fetched through the caching loader on every sign call, so the key chosen
		// follows the set currently loaded.
		JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);

		try {
			JWK key = selectSigningKey(jwkSet, alg);
			// A missing key surfaces as IllegalStateException, the same as a signing failure,
			// since sign declares no checked exception.
			if (key == null) {
				throw new IllegalStateException("No OpenID provider signing key for " + alg);
			}

			// The kid header is what verify() uses to find the key, so a token stays verifiable
			// after the key is rotated out of first place.
			SignedJWT jwt = new SignedJWT(
				new JWSHeader.Builder(alg)
					.type(jwtType)
					.keyID(key.getKeyID())
					.build(),
				jwtClaims);
			// The signer is created for the key's own type. An algorithm whose family doesn't
			// match the key fails here with a JOSEException.
			jwt.sign(createSigner(key));
			return jwt;

		} catch (JOSEException e) {
			throw new IllegalStateException("Couldn't sign JWT: " + e.getMessage(), e);
		}
	}


	/**
	 * Returns the current signing key for the specified JWS algorithm.
	 *
	 * @param jwkSet The OP JWK set. Must not be {@code null}.
	 * @param alg    The JWS algorithm. Must not be {@code null}.
	 *
	 * @return The key, {@code null} if none.
	 *
	 * @throws JOSEException On an invalid key.
	 */
	static @Nullable JWK selectSigningKey(final JWKSet jwkSet, final JWSAlgorithm alg)
		throws JOSEException {

		List<? extends JWK> keys;

		if (JWSAlgorithm.Family.RSA.contains(alg)) {
			keys = CommonSigningSpec.RotatedRSASigning.loadKeys(jwkSet, alg);
		} else if (JWSAlgorithm.Family.EC.contains(alg)) {
			keys = CommonSigningSpec.RotatedECSigning.loadKeys(jwkSet, alg);
		} else if (JWSAlgorithm.EdDSA.equals(alg)) {
			keys = CommonSigningSpec.RotatedEdDSASigning.loadKeys(jwkSet);
		} else {
			// Any other algorithm, such as an HMAC one, is refused here. sign turns this into an
			// IllegalStateException.
			throw new JOSEException("Unsupported JWS algorithm: " + alg);
		}

		// The first key in the rotated list is the current one. An empty list means no key, not an
		// error.
		return keys.isEmpty() ? null : keys.get(0);
	}


	/**
	 * Creates a signer for the specified private JWK.
	 */
	private static JWSSigner createSigner(final JWK key)
		throws JOSEException {

		if (key instanceof RSAKey) {
			return new RSASSASigner((RSAKey) key);
		} else if (key instanceof ECKey) {
			return new ECDSASigner((ECKey) key);
		} else if (key instanceof OctetKeyPair) {
			return new Ed25519Signer((OctetKeyPair) key);
		}
		throw new JOSEException("Unsupported signing key type: " + key.getKeyType());
	}


	/**
	 * Verifies the signature of the specified JWT with the OP key that its
	 * {@code kid} header names. Superseded (rotated) keys still verify.
	 *
	 * @param jwt       The signed JWT. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return {@code true} if the signature is valid, {@code false} if
	 *         not or the key is unknown.
	 */
	public static boolean verify(final SignedJWT jwt, final TenantContext tenantCtx) {

		String kid = jwt.getHeader().getKeyID();
		// Without a kid no key is searched for and the JWT doesn't verify.
		if (kid == null) {
			return false;
		}

		// The lookup is over the whole OP set, so superseded keys still verify while they remain
		// in it.
		JWK key = CachingJWKSetLoader.loadForOP(tenantCtx).getKeyByKeyId(kid);
		if (key == null) {
			return false;
		}

		JWSAlgorithm alg = jwt.getHeader().getAlgorithm();

		try {
			JWSVerifier verifier;
			// The key type must match the algorithm family of the header. A kid naming an RSA key
			// with an EC algorithm, for example, gives false rather than an exception.
			if (key instanceof RSAKey && JWSAlgorithm.Family.RSA.contains(alg)) {
				verifier = new RSASSAVerifier((RSAKey) key);
			} else if (key instanceof ECKey && JWSAlgorithm.Family.EC.contains(alg)) {
				verifier = new ECDSAVerifier((ECKey) key);
			} else if (key instanceof OctetKeyPair && JWSAlgorithm.EdDSA.equals(alg)) {
				// The verifier is given only the public part of the key pair.
				verifier = new Ed25519Verifier(((OctetKeyPair) key).toPublicJWK());
			} else {
				return false;
			}
			return jwt.verify(verifier);
		} catch (JOSEException | RuntimeException e) {
			return false;
		}
	}
}
