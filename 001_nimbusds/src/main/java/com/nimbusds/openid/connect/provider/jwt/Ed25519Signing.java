/*
 * Builds Ed25519 signers and verifiers from the OP JWK set. The constructor selects the matching
 * octet key pairs once. It places them in a feeder for signing and stores their public halves by
 * key ID for verifying. Both are written only in the constructor and only read afterwards. Each
 * accessor returns null when no usable key exists.
 */
package com.nimbusds.openid.connect.provider.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.Ed25519Signer;
import com.nimbusds.jose.crypto.Ed25519Verifier;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.jwk.loader.SigningJWKFeeder;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.jwkset.CommonSigningSpec;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Ed25519 JWS signing and verification for the OpenID Provider. Supports the
 * Ed25519 curve.
 */
@ThreadSafe
public final class Ed25519Signing extends JWSSigning {


	/**
	 * The Ed25519 JWK feeder, {@code null} if none.
	 */
	private final @Nullable SigningJWKFeeder<OctetKeyPair> jwkFeeder;


	/**
	 * The Ed25519 public keys. Keyed by key ID.
	 */
	private final Map<String,OctetKeyPair> publicKeys = new HashMap<>();


	/**
	 * Creates a new OP Ed25519 JWS signer and verifier.
	 *
	 * @param opJWKSet The OP JWK set, it will parsed for public and
	 *                 private keys. Must not be {@code null}.
	 */
	Ed25519Signing(final JWKSet opJWKSet) {

		final JWKMatcher jwkMatcher = CommonSigningSpec.RotatedEdDSASigning.KEY_MATCHER;

		final List<JWK> selectedJWKs = new JWKSelector(jwkMatcher).select(opJWKSet);

		final List<OctetKeyPair> okpJWKMatches = new LinkedList<>();

		for (JWK jwk: selectedJWKs) {

			final OctetKeyPair okp = (OctetKeyPair) jwk;
			okpJWKMatches.add(okp);

			// Only the public part is kept for verification, keyed by key ID, so a later key with
			// the same ID replaces an earlier one.
			publicKeys.put(okp.getKeyID(), okp.toPublicJWK());
		}

		// The feeder is left null when nothing matched, and getJWSSigner turns that into a null
		// result.
		if (! okpJWKMatches.isEmpty()) {
			jwkFeeder = new SigningJWKFeeder<>(okpJWKMatches);
			ProviderLoggers.MAIN.debug("[OP4006] Found public / private EdDSA keys with IDs {}", publicKeys.keySet());
		} else {
			jwkFeeder = null;
			ProviderLoggers.MAIN.debug("[OP4006] No public / private EdDSA keys found");
		}
	}


	@Override
	public Pair<JWK, JWSSigner> getJWSSigner(final JWSAlgorithm alg) {

		if (jwkFeeder == null) {
			return null;
		}

		// The feeder decides which matched key signs; a fresh signer is built around it on every
		// call.
		final OctetKeyPair okp = jwkFeeder.getJWK();

		Ed25519Signer signer;
		try {
			signer = new Ed25519Signer(okp);
		} catch (JOSEException e) {
			throw new ProviderException(e.getMessage(), e);
		}

		// The key is returned with the signer so the caller has the JWK that did the signing.
		return new ImmutablePair<>(okp, signer);
	}


	@Override
	public JWSVerifier getJWSVerifier(final String kid) {

		// Without a key ID there is nothing to look up, so no verifier is given rather than trying
		// each key.
		if (kid == null) {
			return null;
		}

		final OctetKeyPair okpCandidate = publicKeys.get(kid);

		if (okpCandidate == null) {
			return null;
		}

		// A failure to build the verifier is rethrown as a ProviderException, as in signing.
		try {
			return new Ed25519Verifier(okpCandidate);
		} catch (JOSEException e) {
			throw new ProviderException(e.getMessage(), e);
		}
	}
}
