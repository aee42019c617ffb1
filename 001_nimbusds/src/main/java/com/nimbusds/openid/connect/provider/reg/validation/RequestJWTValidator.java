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
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.openid.connect.provider.ProviderMetadataFactory;
import com.nimbusds.openid.connect.provider.reg.ClientRegistryConfiguration;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.net.URI;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Validator of the JWT-secured authorisation request (JAR) parameters in
 * client metadata: {@code request_object_signing_alg},
 * {@code request_object_encryption_alg},
 * {@code request_object_encryption_enc} and {@code request_uris}.
 */
@ThreadSafe
final class RequestJWTValidator {
	
	
	/**
	 * The default JWE encryption method when only the JWE algorithm is
	 * requested.
	 */
	static final EncryptionMethod DEFAULT_JWE_ENC = EncryptionMethod.A128CBC_HS256;
	
	
	/**
	 * The OpenID Provider metadata.
	 */
	private final OIDCProviderMetadata opMetadata;
	
	
	/**
	 * Creates a new request JWT validator.
	 *
	 * @param opMetadata The OpenID Provider metadata. Must not be
	 *                   {@code null}.
	 */
	RequestJWTValidator(final OIDCProviderMetadata opMetadata) {
		this.opMetadata = Objects.requireNonNull(opMetadata);
	}
	
	
	/**
	 * Returns the request URI quota of the OpenID Provider.
	 *
	 * @return The request URI quota.
	 */
	private int getRequestURIQuota() {
		
		// Read from a custom provider metadata parameter. Only a numeric value is used.
		Object quota = opMetadata.getCustomParameter(ProviderMetadataFactory.REQUEST_URI_QUOTA_PARAMETER);
		
		if (quota instanceof Number) {
			// A fractional value is truncated, e.g. 10.7 gives a quota of 10.
			return ((Number) quota).intValue();
		}
		
		// The default applies when the parameter is absent or not a number.
		return ClientRegistryConfiguration.DEFAULT_REQUEST_URI_QUOTA;
	}
	
	
	/**
	 * Validates the request JWT parameters of the specified client
	 * metadata, setting the default encryption method if only the
	 * encryption algorithm is requested.
	 *
	 * @param clientMetadata The client metadata. Must not be
	 *                       {@code null}.
	 *
	 * @throws InvalidRegistrationException If a parameter is invalid or
	 *                                      not supported.
	 */
	void validateAndAdjust(final OIDCClientMetadata clientMetadata)
		throws InvalidRegistrationException {
		
		JWSAlgorithm jwsAlg = clientMetadata.getRequestObjectJWSAlg();
		
		// The signing algorithm is optional, but if one is given the provider must list it.
		if (jwsAlg != null && ! CollectionUtils.contains(opMetadata.getRequestObjectJWSAlgs(), jwsAlg)) {
			throw new InvalidRegistrationException("request_object_signing_alg", "Unsupported request object JWS algorithm: " + jwsAlg);
		}
		
		JWEAlgorithm jweAlg = clientMetadata.getRequestObjectJWEAlg();
		
		if (jweAlg == null) {
			// An encryption method without an encryption algorithm is rejected.
			if (clientMetadata.getRequestObjectJWEEnc() != null) {
				throw new InvalidRegistrationException("request_object_encryption_enc", "The request object JWE encryption method requires request_object_encryption_alg");
			}
		} else {
			if (! CollectionUtils.contains(opMetadata.getRequestObjectJWEAlgs(), jweAlg)) {
				throw new InvalidRegistrationException("request_object_encryption_alg", "Unsupported request object JWE algorithm: " + jweAlg);
			}
			
			if (clientMetadata.getRequestObjectJWEEnc() == null) {
				// This sets the method on the caller's metadata. It happens before the support
				// check below, so the default is validated too.
				clientMetadata.setRequestObjectJWEEnc(DEFAULT_JWE_ENC);
			}
			
			if (! CollectionUtils.contains(opMetadata.getRequestObjectJWEEncs(), clientMetadata.getRequestObjectJWEEnc())) {
				throw new InvalidRegistrationException("request_object_encryption_enc", "Unsupported request object JWE encryption method: " + clientMetadata.getRequestObjectJWEEnc());
			}
		}
		
		// With a null or empty request_uris, the support, quota and scheme checks below are
		// skipped.
		if (CollectionUtils.isEmpty(clientMetadata.getRequestObjectURIs())) {
			return;
		}
		
		// Clients may register request URIs only if the provider supports the request_uri
		// parameter.
		if (! opMetadata.supportsRequestURIParam()) {
			throw new InvalidRegistrationException("request_uris", "The request_uri parameter is not supported");
		}
		
		int quota = getRequestURIQuota();
		
		// E.g. a quota of 10 allows 10 URIs and rejects 11. A quota of 0 rejects any non-empty
		// list.
		if (clientMetadata.getRequestObjectURIs().size() > quota) {
			throw new InvalidRegistrationException("request_uris", "The number of request URIs must not exceed " + quota);
		}
		
		for (URI uri: clientMetadata.getRequestObjectURIs()) {
			// The scheme check ignores case. A URI without a host, such as an opaque one, is
			// rejected even with the https scheme.
			if (! "https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
				throw new InvalidRegistrationException("request_uris", "The request URI must be an https URL: " + uri);
			}
		}
	}
	
	
	/**
	 * Ensures the specified client JWK set has a public signature key for
	 * the requested request object JWS algorithm, if it is a public /
	 * private key algorithm.
	 *
	 * @param jwkSet The client JWK set, {@code null} if none.
	 * @param jwsAlg The request object JWS algorithm, {@code null} if
	 *               none.
	 *
	 * @throws InvalidRegistrationException If no suitable key is found.
	 */
	static void ensureJWKSetCompliance(final @Nullable JWKSet jwkSet, final @Nullable JWSAlgorithm jwsAlg)
		throws InvalidRegistrationException {
		
		// Only RSA, EC and EdDSA signatures are verified with a client public key. HMAC and other
		// algorithms return without a check.
		if (jwsAlg == null ||
			! (JWSAlgorithm.Family.RSA.contains(jwsAlg) || JWSAlgorithm.Family.EC.contains(jwsAlg) || JWSAlgorithm.Family.ED.contains(jwsAlg))) {
			return;
		}
		
		// E.g. RS256 needs an RSA key, ES256 an EC key and EdDSA an OKP key.
		KeyType keyType = KeyType.forAlgorithm(jwsAlg);
		
		// Keys with no "use" also match, alongside keys marked for signing.
		List<JWK> matches = new JWKSelector(new JWKMatcher.Builder()
			.keyType(keyType)
			.keyUses(KeyUse.SIGNATURE, null)
			.build())
			.select(jwkSet);
		
		if (matches.isEmpty()) {
			throw new InvalidRegistrationException(
				"request_object_signing_alg / jwks / jwks_uri",
				"No client public " + keyType + " JWK found for " + jwsAlg + " signed request objects");
		}
	}
}
