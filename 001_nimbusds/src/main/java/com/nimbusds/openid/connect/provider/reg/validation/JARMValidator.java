package com.nimbusds.openid.connect.provider.reg.validation;

import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.util.List;
import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Validator of the JWT-secured authorisation response mode (JARM)
 * parameters in client metadata: {@code authorization_signed_response_alg},
 * {@code authorization_encrypted_response_alg} and
 * {@code authorization_encrypted_response_enc}.
 */
@ThreadSafe
final class JARMValidator {
	
	
	/**
	 * The default JARM JWS algorithm.
	 */
	static final JWSAlgorithm DEFAULT_JWS_ALG = JWSAlgorithm.RS256;
	
	
	/**
	 * The OpenID Provider metadata.
	 */
	private final OIDCProviderMetadata opMetadata;
	
	
	/**
	 * Creates a new JARM validator.
	 *
	 * @param opMetadata The OpenID Provider metadata. Must not be
	 *                   {@code null}.
	 */
	JARMValidator(final OIDCProviderMetadata opMetadata) {
		this.opMetadata = Objects.requireNonNull(opMetadata);
	}
	
	
	/**
	 * Validates the JARM parameters of the specified client metadata.
	 * An encrypted response is always signed first, so a requested JWE
	 * algorithm without a JWS algorithm gets the default {@code RS256},
	 * or the first JWS algorithm of the provider if it doesn't support
	 * {@code RS256}. A JWE algorithm without an encryption method gets
	 * {@code A128CBC-HS256}.
	 *
	 * @param clientMetadata The client metadata. Must not be
	 *                       {@code null}.
	 *
	 * @throws InvalidRegistrationException If a parameter is invalid or
	 *                                      not supported.
	 */
	void validateAndAdjust(final OIDCClientMetadata clientMetadata)
		throws InvalidRegistrationException {
		
		JWEAlgorithm jweAlg = clientMetadata.getAuthorizationJWEAlg();
		
		// Rejected before any defaults are applied, so an encryption method without an algorithm
		// can never be kept.
		if (jweAlg == null && clientMetadata.getAuthorizationJWEEnc() != null) {
			throw new InvalidRegistrationException("authorization_encrypted_response_enc", "The JARM JWE encryption method requires authorization_encrypted_response_alg");
		}
		
		// A JWS default is applied only when encryption is requested. A signing-only request is
		// left as the client sent it.
		if (jweAlg != null && clientMetadata.getAuthorizationJWSAlg() == null) {
			List<JWSAlgorithm> opJWSAlgs = opMetadata.getAuthorizationJWSAlgs();
			if (CollectionUtils.contains(opJWSAlgs, DEFAULT_JWS_ALG)) {
				clientMetadata.setAuthorizationJWSAlg(DEFAULT_JWS_ALG);
			} else if (CollectionUtils.isNotEmpty(opJWSAlgs)) {
				clientMetadata.setAuthorizationJWSAlg(opJWSAlgs.get(0));
			}
		}
		
		// Read again after defaulting, so a defaulted algorithm goes through the same support
		// check as a requested one.
		JWSAlgorithm jwsAlg = clientMetadata.getAuthorizationJWSAlg();
		
		if (jwsAlg != null && ! CollectionUtils.contains(opMetadata.getAuthorizationJWSAlgs(), jwsAlg)) {
			throw new InvalidRegistrationException("authorization_signed_response_alg", "Unsupported JARM JWS algorithm: " + jwsAlg);
		}
		
		// Without encryption, the encryption parameters have nothing more to check.
		if (jweAlg == null) {
			return;
		}
		
		if (! CollectionUtils.contains(opMetadata.getAuthorizationJWEAlgs(), jweAlg)) {
			throw new InvalidRegistrationException("authorization_encrypted_response_alg", "Unsupported JARM JWE algorithm: " + jweAlg);
		}
		
		// This default is the constant shared with request object encryption, so changing it
		// affects both.
		if (clientMetadata.getAuthorizationJWEEnc() == null) {
			clientMetadata.setAuthorizationJWEEnc(RequestJWTValidator.DEFAULT_JWE_ENC);
		}
		
		// The defaulted method is checked too, so a provider without A128CBC-HS256 rejects
		// registrations that omit the method.
		if (! CollectionUtils.contains(opMetadata.getAuthorizationJWEEncs(), clientMetadata.getAuthorizationJWEEnc())) {
			throw new InvalidRegistrationException("authorization_encrypted_response_enc", "Unsupported JARM JWE encryption method: " + clientMetadata.getAuthorizationJWEEnc());
		}
	}
	
	
	/**
	 * Ensures the specified client JWK set has a public encryption key for
	 * the requested JARM JWE algorithm, if it is an asymmetric algorithm.
	 *
	 * @param jwkSet The client JWK set, {@code null} if none.
	 * @param jweAlg The JARM JWE algorithm, {@code null} if none.
	 *
	 * @throws InvalidRegistrationException If no suitable key is found.
	 */
	static void ensureJWKSetCompliance(final @Nullable JWKSet jwkSet, final @Nullable JWEAlgorithm jweAlg)
		throws InvalidRegistrationException {
		
		// Only asymmetric JWE algorithms encrypt to a client public key. Other algorithms need no
		// key in the client's set.
		if (jweAlg == null || ! JWEAlgorithm.Family.ASYMMETRIC.contains(jweAlg)) {
			return;
		}
		
		// E.g. RSA-OAEP-256 needs an RSA key and ECDH-ES needs an EC key.
		KeyType keyType = KeyType.forAlgorithm(jweAlg);
		
		// Keys with no "use" also match, alongside keys marked for encryption.
		List<JWK> matches = new JWKSelector(new JWKMatcher.Builder()
			.keyType(keyType)
			.keyUses(KeyUse.ENCRYPTION, null)
			.build())
			.select(jwkSet);
		
		if (matches.isEmpty()) {
			throw new InvalidRegistrationException(
				"authorization_encrypted_response_alg / jwks / jwks_uri",
				"No client public " + keyType + " JWK found for " + jweAlg + " JARM encryption");
		}
	}
}
