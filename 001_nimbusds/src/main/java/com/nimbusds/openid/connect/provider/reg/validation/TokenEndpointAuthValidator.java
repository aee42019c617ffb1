package com.nimbusds.openid.connect.provider.reg.validation;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.common.JOSEConstants;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Token endpoint authentication validator for an OpenID Provider.
 */
@ThreadSafe
final class TokenEndpointAuthValidator {


	/**
	 * The supported token endpoint authentication methods.
	 */
	private final List<ClientAuthenticationMethod> supportedMethods;


	/**
	 * The default authenticating method to be used, the first supported
	 * method other than {@code none}.
	 */
	private ClientAuthenticationMethod defaultAuthenticatingMethod;


	/**
	 * The supported token endpoint authentication JWS algorithms.
	 */
	private final List<JWSAlgorithm> supportedJWSAlgs;


	/**
	 * Creates a new token endpoint authentication validator.
	 *
	 * @param supportedMethods  The supported token endpoint
	 *                          authentication methods. Must not be
	 *                          {@code null} or empty list.
	 * @param supportedJWSAlgs  The supported JWS algorithms for
	 *                          token endpoint authentication with JWT
	 *                          assertion, {@code null} if none.
	 */
	public TokenEndpointAuthValidator(final List<ClientAuthenticationMethod> supportedMethods,
					  final @Nullable List<JWSAlgorithm> supportedJWSAlgs) {

		// A null list fails here with a NullPointerException before the emptiness check.
		if (supportedMethods.isEmpty()) {
			throw new IllegalArgumentException("At least one client authentication method (token_endpoint_auth_method) must be configured, e.g. client_secret_basic");
		}

		this.supportedMethods = supportedMethods;

		// The first non-none method in list order becomes the default, e.g. [none,
		// private_key_jwt, client_secret_basic] gives private_key_jwt.
		for (ClientAuthenticationMethod m: supportedMethods) {
			if (m != ClientAuthenticationMethod.NONE) {
				defaultAuthenticatingMethod = m;
				break;
			}
		}

		if (defaultAuthenticatingMethod == null) {
			throw new IllegalArgumentException("At least one client authentication method (token_endpoint_auth_method) other than none must be configured, e.g. client_secret_basic");
		}

		// Check CLIENT_SECRET_JWT compliance:
		if (supportedMethods.contains(ClientAuthenticationMethod.CLIENT_SECRET_JWT)) {

			// The JWS list is checked only when a JWT method is configured; without one it may
			// stay null, and adjust never reads it then.
			if (supportedJWSAlgs == null || supportedJWSAlgs.isEmpty()) {
				throw new IllegalArgumentException("Token endpoint authentication method client_secret_jwt must specify JWS algorithm(s)");
			}

			boolean hmacFound = false;
			for (JWSAlgorithm alg: supportedJWSAlgs) {
				if (JWSAlgorithm.Family.HMAC_SHA.contains(alg)) {
					hmacFound = true;
					break;
				}
			}

			// One HMAC algorithm is enough, so adjust can always fall back to an HMAC alg for
			// client_secret_jwt.
			if (! hmacFound) {
				throw new IllegalArgumentException("Token endpoint authentication method client_secret_jwt must specify HMAC JWS algorithm(s)");
			}
		}

		// Check PRIVATE_KEY_JWT compliance:
		if (supportedMethods.contains(ClientAuthenticationMethod.PRIVATE_KEY_JWT)) {

			if (supportedJWSAlgs == null || supportedJWSAlgs.isEmpty()) {
				throw new IllegalArgumentException("Token endpoint authentication method private_key_jwt must specify JWS algorithm(s)");
			}

			boolean pubPrivJWSFound = false;
			for (JWSAlgorithm alg: supportedJWSAlgs) {
				if (JOSEConstants.PUB_PRIV_JWS_ALG_FAMILY.contains(alg)) {
					pubPrivJWSFound = true;
					break;
				}
			}

			if (! pubPrivJWSFound) {
				throw new IllegalArgumentException("Token endpoint authentication method private_key_jwt must specify pub/priv JWS algorithm(s)");
			}
		}

		this.supportedJWSAlgs = supportedJWSAlgs;
	}


	/**
	 * Returns the default authenticating method to be used.
	 *
	 * @return The default authenticating method.
	 */
	public ClientAuthenticationMethod getDefaultAuthenticatingMethod() {
		return defaultAuthenticatingMethod;
	}


	/**
	 * Adjusts the optionally specified token endpoint authentication
	 * method to be compliant.
	 *
	 * <p>Prepares a replacement for the specified
	 * {@code token_endpoint_auth_method} in case it doesn't comply with
	 * the requested grant types and supported authentication methods.
	 *
	 * <ul>
	 *     <li>A pure {@code implicit} grant type gets {@code none} for
	 *         the authentication method.
	 *     <li>The {@code client_credentials} grant type with {@code none}
	 *         gets the default authenticating method.
	 * </ul>
	 *
	 * @param method     The client authentication method. May be
	 *                   {@code null}.
	 * @param jwsAlg     The JWS algorithm for token endpoint
	 *                   authentication with private key JWT or
	 *                   client secret JWT, {@code null} if not
	 *                   specified.
	 * @param grantTypes The requested client grant types. Must not be
	 *                   {@code null}.
	 *
	 * @return The compliant client authentication method, and / or JWS
	 *         algorithm for token endpoint authentication with JWT
	 *         assertion.
	 */
	public Pair<ClientAuthenticationMethod, JWSAlgorithm> adjust(final ClientAuthenticationMethod method,
								     final @Nullable JWSAlgorithm jwsAlg,
								     final Set<GrantType> grantTypes) {

		ClientAuthenticationMethod adjustedMethod;

		// Enforce token_endpoint_auth_method = "none" for a pure implicit flow
		if (grantTypes.equals(Collections.singleton(GrantType.IMPLICIT))) {
			adjustedMethod = ClientAuthenticationMethod.NONE;
		} else if (grantTypes.contains(GrantType.CLIENT_CREDENTIALS) && ClientAuthenticationMethod.NONE.equals(method)) {
			adjustedMethod = getDefaultAuthenticatingMethod();
		} else if (supportedMethods.contains(method)) {
			adjustedMethod = method;
		} else {
			adjustedMethod = getDefaultAuthenticatingMethod();
		}

		JWSAlgorithm adjustedJWSAlg = null;

		if (adjustedMethod.equals(ClientAuthenticationMethod.CLIENT_SECRET_JWT) ||
			adjustedMethod.equals(ClientAuthenticationMethod.PRIVATE_KEY_JWT)) {

			// A null alg stays null, so the decision is left until the token request.
			if (jwsAlg == null) {
				adjustedJWSAlg = null; // no change
			} else if (supportedJWSAlgs.contains(jwsAlg) &&
				(! adjustedMethod.equals(ClientAuthenticationMethod.CLIENT_SECRET_JWT) || JWSAlgorithm.Family.HMAC_SHA.contains(jwsAlg))) {
				adjustedJWSAlg = jwsAlg;
			} else if (adjustedMethod.equals(ClientAuthenticationMethod.CLIENT_SECRET_JWT)) {
				// The constructor guarantees an HMAC alg whenever client_secret_jwt is supported,
				// so this throw only triggers if the default method is client_secret_jwt while the
				// configuration changed.
				adjustedJWSAlg = JWASelectors.selectFirstHMAC(supportedJWSAlgs);
				if (adjustedJWSAlg == null) {
					throw new ProviderException("No supported HMAC JWS algorithm found");
				}
			} else {
				adjustedJWSAlg = JWASelectors.selectFirstPubPriv(supportedJWSAlgs);
				if (adjustedJWSAlg == null) {
					throw new ProviderException("No supported public / private JWS algorithm found");
				}
			}
		}

		return new ImmutablePair<>(adjustedMethod, adjustedJWSAlg);
	}


	/**
	 * Ensures the specified OAuth 2.0 client JWK set is compliant with
	 * the given client authentication method.
	 *
	 * @param clientJWKSet          The OAuth 2.0 client JWK set to check.
	 *                              May be {@code null}.
	 * @param method                The client authentication method
	 *                              required to authenticate with the
	 *                              OAuth 2.0 server during the token
	 *                              request. Must not be {@code null}.
	 * @param jwsAlg                The JWS algorithm for token endpoint
	 *                              authentication with private key JWT,
	 *                              or {@code null} if not specified
	 *                              (optional). Ignored if the
	 *                              authentication method is not
	 *                              {@link ClientAuthenticationMethod#PRIVATE_KEY_JWT
	 *                              private_key_jwt}.
	 * @param privateKeyJWTWithX5C  {@code true} if to use the {@code x5c}
	 *                              JOSE header claim as the OAuth 2.0
	 *                              client key.
	 *
	 * @throws InvalidRegistrationException If the client JWK set is not
	 *                                      compliant.
	 */
	public static void ensureJWKSetCompliance(final @Nullable JWKSet clientJWKSet,
						  final ClientAuthenticationMethod method,
						  final @Nullable JWSAlgorithm jwsAlg,
						  final boolean privateKeyJWTWithX5C)
		throws InvalidRegistrationException {

		// Other methods, such as client_secret_basic, make no demand on the key set.
		if (ClientAuthenticationMethod.PRIVATE_KEY_JWT.equals(method)) {
			ensureJWKSetComplianceForPrivateKeyJWTAuth(clientJWKSet, jwsAlg, privateKeyJWTWithX5C);

		} else if (ClientAuthenticationMethod.SELF_SIGNED_TLS_CLIENT_AUTH.equals(method)) {
			ensureJWKSetComplianceForSelfSignedTLSClientAuth(clientJWKSet);
		}
	}


	/**
	 * Ensures the specified OAuth 2.0 client JWK set is compliant with
	 * OpenID Connect private key JWT client authentication.
	 *
	 * @param clientJWKSet          The OAuth 2.0 client JWK set to check.
	 *                              May be {@code null}.
	 * @param jwsAlg                The JWS algorithm for token endpoint
	 *                              authentication with private key JWT,
	 *                              or {@code null} if not specified
	 *                              (optional).
	 * @param privateKeyJWTWithX5C  {@code true} if to use the {@code x5c}
	 *                              JOSE header claim as the OAuth 2.0
	 *                              client key.
	 *
	 * @throws InvalidRegistrationException If the client JWK set is not
	 *                                      compliant.
	 */
	public static void ensureJWKSetComplianceForPrivateKeyJWTAuth(final @Nullable JWKSet clientJWKSet,
								      final JWSAlgorithm jwsAlg,
								      final boolean privateKeyJWTWithX5C)
		throws InvalidRegistrationException {

		// With x5c the key comes from the assertion header's certificate, so no registered key set
		// is needed.
		if (privateKeyJWTWithX5C) {
			// OK
			return;
		}

		if (clientJWKSet == null) {
			throw new InvalidRegistrationException("token_endpoint_auth_signing_alg / jwks / jwks_uri", "A client JWK set is required for private key JWT authentication");
		}

		KeyType soughtKeyType = null;
		Curve soughtKeyCurve = null;

		// With no alg given, any RSA or EC signing key is accepted, since the alg is chosen later.
		if (jwsAlg == null) {
			List<JWK> matches = new JWKSelector(new JWKMatcher.Builder()
				.keyTypes(KeyType.RSA, KeyType.EC)
				.keyUses(KeyUse.SIGNATURE, null)
				.build())
				.select(clientJWKSet);
			if (matches.isEmpty()) {
				throw new InvalidRegistrationException("jwks / jwks_uri", "No client public RSA or EC JWK found for private key JWT authentication");
			}
			return;
		}

		if (JWSAlgorithm.Family.RSA.contains(jwsAlg)) {
			soughtKeyType = KeyType.RSA;
		} else if (JWSAlgorithm.Family.EC.contains(jwsAlg)) {
			soughtKeyType = KeyType.EC;
			// EdDSA algorithms and other unnamed EC algorithms leave the curve null, so any EC
			// curve matches.
			if (JWSAlgorithm.ES256.equals(jwsAlg)) {
				soughtKeyCurve = Curve.P_256;
			} else if (JWSAlgorithm.ES384.equals(jwsAlg)) {
				soughtKeyCurve = Curve.P_384;
			} else if (JWSAlgorithm.ES512.equals(jwsAlg)) {
				// ES512 uses the P-521 curve, not a 512-bit one.
				soughtKeyCurve = Curve.P_521;
			}
		} else {
			// Only RSA and EC families are accepted here; HMAC or EdDSA are rejected even if
			// configured as supported.
			throw new InvalidRegistrationException("token_endpoint_auth_signing_alg", "Unsupported JWS algorithm for private key JWT authentication: " + jwsAlg);
		}

		List<JWK> matches = new JWKSelector(new JWKMatcher.Builder()
			.keyType(soughtKeyType)
			.keyUses(KeyUse.SIGNATURE, null)
			.curve(soughtKeyCurve)
			.build())
			.select(clientJWKSet);

		if (matches.isEmpty()) {
			throw new InvalidRegistrationException("token_endpoint_auth_signing_alg / jwks / jwks_uri", "No client public " + soughtKeyType + " JWK found for " + jwsAlg + " private key JWT authentication");
		}
	}


	/**
	 * Ensures the specified OAuth 2.0 client JWK set is compliant with
	 * OAuth 2.0 self-signed TLS client authentication.
	 *
	 * @param clientJWKSet The OAuth 2.0 client JWK set to check. May be
	 *                     {@code null}.
	 *
	 * @throws InvalidRegistrationException If the client JWK set is not
	 *                                      compliant.
	 */
	public static void ensureJWKSetComplianceForSelfSignedTLSClientAuth(final @Nullable JWKSet clientJWKSet)
		throws InvalidRegistrationException {

		if (clientJWKSet == null) {
			throw new InvalidRegistrationException("jwks / jwks_uri", "A client JWK set is required for self-signed TLS client authentication");
		}

		// The self-signed certificate's public key must be matchable to an RSA or EC key in the
		// set; keys with no "use" count as signing keys.
		List<JWK> matches = new JWKSelector(new JWKMatcher.Builder()
			.keyTypes(KeyType.RSA, KeyType.EC)
			.keyUses(KeyUse.SIGNATURE, null)
			.build())
			.select(clientJWKSet);

		if (matches.isEmpty()) {
			throw new InvalidRegistrationException("jwks / jwks_uri", "No client public JWK found for self-signed TLS client authentication");
		}
	}
}
