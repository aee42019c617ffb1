package com.nimbusds.openid.connect.provider.reg.validation;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.util.List;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Validates JOSE algorithms requests for an OpenID Connect dynamic client
 * registration.
 */
@ThreadSafe
public class JOSEAlgorithmValidator {


	/**
	 * The OpenID Provider metadata.
	 */
	private final OIDCProviderMetadata opMetadata;


	/**
	 * Creates a new JOSE algorithm validator.
	 *
	 * @param opMetadata The OpenID Provider metadata. Must not be
	 *                   {@code null}.
	 */
	public JOSEAlgorithmValidator(final OIDCProviderMetadata opMetadata) {

		// Only checked when assertions are enabled; otherwise a null metadata fails later on first
		// use.
		assert opMetadata != null;
		this.opMetadata = opMetadata;
	}


	/**
	 * Rewrites the client's ID token algorithms in place so every one is supported by the
	 * provider. Unsupported choices fall back to the first entry of the provider's list, so list
	 * order sets the default.
	 */
	private void conformIDTokenParameters(final OIDCClientMetadata clientMetadata) {

		// id_token_signed_response_alg
		if (! opMetadata.getIDTokenJWSAlgs().contains(clientMetadata.getIDTokenJWSAlg())) {

			// Use first supported JWS algorithm
			clientMetadata.setIDTokenJWSAlg(opMetadata.getIDTokenJWSAlgs().get(0));
		}

		// id_token_encrypted_response_alg
		if (clientMetadata.getIDTokenJWEAlg() == null && clientMetadata.getIDTokenJWEEnc() == null) {
			// NOOP
		} else {
			// With no provider JWE algorithms, encryption is dropped entirely rather than
			// rejected, and alg and enc are cleared together so neither is left alone.
			if (CollectionUtils.isEmpty(opMetadata.getIDTokenJWEAlgs())) {
				clientMetadata.setIDTokenJWEAlg(null);
				clientMetadata.setIDTokenJWEEnc(null);
			} else {
				// A requested enc without an alg still turns on encryption, with the provider's
				// first JWE algorithm filled in.
				if (clientMetadata.getIDTokenJWEAlg() == null) {
					clientMetadata.setIDTokenJWEAlg(opMetadata.getIDTokenJWEAlgs().get(0));
				} else {
					if (! opMetadata.getIDTokenJWEAlgs().contains(clientMetadata.getIDTokenJWEAlg())) {
						// Use first supported JWE algorithm
						clientMetadata.setIDTokenJWEAlg(opMetadata.getIDTokenJWEAlgs().get(0));
					}
				}

				// id_token_encrypted_response_enc
				if (clientMetadata.getIDTokenJWEEnc() == null) {
					// Assumes a non-empty enc list whenever the alg list is non-empty; an empty
					// enc list here throws IndexOutOfBoundsException.
					clientMetadata.setIDTokenJWEEnc(opMetadata.getIDTokenJWEEncs().get(0));
				} else {
					if (! opMetadata.getIDTokenJWEEncs().contains(clientMetadata.getIDTokenJWEEnc())) {
						// Use first supported JWE enc
						clientMetadata.setIDTokenJWEEnc(opMetadata.getIDTokenJWEEncs().get(0));
					}
				}
			}
		}
	}


	/**
	 * Same in-place fallback rules as for the ID token, except that signing stays off unless the
	 * client asked for it.
	 */
	private void conformUserInfoParameters(final OIDCClientMetadata clientMetadata) {

		// userinfo_signed_response_alg
		if (clientMetadata.getUserInfoJWSAlg() == null) {
			// NOOP
		} else {
			// An empty or absent provider list clears the requested signing alg instead of
			// substituting one.
			if (CollectionUtils.isEmpty(opMetadata.getUserInfoJWSAlgs())) {
				clientMetadata.setUserInfoJWSAlg(null);

			} else if (! opMetadata.getUserInfoJWSAlgs().contains(clientMetadata.getUserInfoJWSAlg())) {
				// Use first supported JWS algorithm
				clientMetadata.setUserInfoJWSAlg(opMetadata.getUserInfoJWSAlgs().get(0));
			}
		}

		// userinfo_encrypted_response_alg
		if (clientMetadata.getUserInfoJWEAlg() == null && clientMetadata.getUserInfoJWEEnc() == null) {
			// NOOP
		} else {
			// Alg and enc are cleared as a pair so neither is kept without the other.
			if (CollectionUtils.isEmpty(opMetadata.getUserInfoJWEAlgs())) {
				clientMetadata.setUserInfoJWEAlg(null);
				clientMetadata.setUserInfoJWEEnc(null);
			} else {
				if (clientMetadata.getUserInfoJWEAlg() == null) {
					clientMetadata.setUserInfoJWEAlg(opMetadata.getUserInfoJWEAlgs().get(0));
				} else {
					if (! opMetadata.getUserInfoJWEAlgs().contains(clientMetadata.getUserInfoJWEAlg())) {
						// Use first supported JWE algorithm
						clientMetadata.setUserInfoJWEAlg(opMetadata.getUserInfoJWEAlgs().get(0));
					}
				}

				// userinfo_encrypted_response_enc
				if (clientMetadata.getUserInfoJWEEnc() == null) {
					// Throws IndexOutOfBoundsException if the provider lists JWE algorithms but no
					// enc methods.
					clientMetadata.setUserInfoJWEEnc(opMetadata.getUserInfoJWEEncs().get(0));
				} else {
					if (! opMetadata.getUserInfoJWEEncs().contains(clientMetadata.getUserInfoJWEEnc())) {
						// Use first supported JWE enc
						clientMetadata.setUserInfoJWEEnc(opMetadata.getUserInfoJWEEncs().get(0));
					}
				}
			}
		}
	}


	/**
	 * Adjusts and conforms the specified client metadata to the OpenID
	 * Provider supported JWS and JWE algorithms.
	 *
	 * @param clientMetadata The client metadata to conform. Must not be
	 *                       {@code null}.
	 */
	public void conformOIDCMetadataParameters(final OIDCClientMetadata clientMetadata) {
		// Each step touches only its own fields, so the order of the two calls makes no difference
		// to the result.
		conformIDTokenParameters(clientMetadata);
		conformUserInfoParameters(clientMetadata);
	}


	/**
	 * Ensures the specified OIDC client metadata is compliant with a given
	 * public JWK set for any asymmetric key JWE (ID token and / or UserInfo
	 * encryption).
	 *
	 * @param clientMetadata     The OIDC client metadata to check. Must not
	 *                           be {@code null}.
	 * @param clientJWKSet       The public client JWK set to check. May be
	 *                           {@code null}.
	 *
	 * @throws InvalidRegistrationException If the metadata is not
	 *                                      compliant.
	 */
	public static void ensureClientJWKSetCompliance(final OIDCClientMetadata clientMetadata,
							final JWKSet clientJWKSet)
		throws InvalidRegistrationException {

		// Symmetric and direct algorithms fall outside this family and need no client key; a null
		// alg also fails this test, so unencrypted clients pass.
		if (JWEAlgorithm.Family.ASYMMETRIC.contains(clientMetadata.getIDTokenJWEAlg())) {

			if (clientJWKSet == null) {
				throw new InvalidRegistrationException("id_token_encrypted_response_alg / jwks / jwks_uri", "A client JWK set is required for asymmetric ID token encryption");
			}

			// For example RSA-OAEP-256 maps to an RSA key type and ECDH-ES to EC.
			KeyType soughtKeyType = KeyType.forAlgorithm(clientMetadata.getIDTokenJWEAlg());

			// Keys with no "use" set count as well as "enc" keys, so a key set with no "use"
			// values still matches.
			List<JWK> keys = new JWKSelector(new JWKMatcher.Builder()
				.keyType(soughtKeyType)
				.keyUses(KeyUse.ENCRYPTION, null)
				.build())
				.select(clientJWKSet);

			if (keys.isEmpty()) {
				throw new InvalidRegistrationException("id_token_encrypted_response_alg / jwks / jwks_uri", "No suitable client public " + soughtKeyType + " JWK found for " + clientMetadata.getIDTokenJWEAlg() + " ID token encryption");
			}
		}

		// Checked separately because the UserInfo alg may differ from the ID token alg and need
		// another key type.
		if (JWEAlgorithm.Family.ASYMMETRIC.contains(clientMetadata.getUserInfoJWEAlg())) {

			if (clientJWKSet == null) {
				throw new InvalidRegistrationException("userinfo_encrypted_response_alg / jwks / jwks_uri", "A client JWK set is required for asymmetric UserInfo encryption");
			}

			KeyType soughtKeyType = KeyType.forAlgorithm(clientMetadata.getUserInfoJWEAlg());

			List<JWK> keys = new JWKSelector(new JWKMatcher.Builder()
				.keyType(soughtKeyType)
				.keyUses(KeyUse.ENCRYPTION, null)
				.build())
				.select(clientJWKSet);

			if (keys.isEmpty()) {
				throw new InvalidRegistrationException("userinfo_encrypted_response_alg / jwks / jwks_uri", "No suitable client public " + soughtKeyType + " JWK found for " + clientMetadata.getUserInfoJWEAlg() + " UserInfo encryption");
			}
		}
	}
}
