package com.nimbusds.openid.connect.provider.jwt;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.loader.PKCS11Utils;

import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base of the JWS signing and verification with the keys of the OpenID
 * Provider of a key type.
 */
public abstract class JWSSigning {


	/**
	 * Returns a signer for the specified JWS algorithm, with the
	 * current signing key.
	 *
	 * @param alg The JWS algorithm. Must not be {@code null}.
	 *
	 * @return The signing JWK and the signer, {@code null} if there is
	 *         no key for the algorithm.
	 */
	public abstract @Nullable Pair<JWK, JWSSigner> getJWSSigner(final JWSAlgorithm alg);


	/**
	 * Returns a verifier for the key with the specified ID.
	 *
	 * @param kid The key ID, {@code null} if not specified.
	 *
	 * @return The verifier, {@code null} if there is no key with the ID.
	 */
	public abstract @Nullable JWSVerifier getJWSVerifier(final @Nullable String kid);


	/**
	 * Sets the JCA provider of the key store of the specified JWK in the
	 * signer if the private key is held in a PKCS#11 store (such as an
	 * HSM), which the default providers can't use.
	 *
	 * @param signer The signer. Must not be {@code null}.
	 * @param jwk    The signing JWK. Must not be {@code null}.
	 */
	protected static void enablePKCS11ProviderIfRequired(final JWSSigner signer, final JWK jwk) {

		// Only PKCS#11 keys get their key store provider. The default providers can't use a
		// private key held in the token, while other keys keep the default JCA context.
		if (PKCS11Utils.isPKCS11Key(jwk)) {
			signer.getJCAContext().setProvider(jwk.getKeyStore().getProvider());
		}
	}
}
