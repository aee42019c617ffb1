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
import com.nimbusds.oauth2.sdk.ciba.BackChannelTokenDeliveryMode;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.sdk.op.ReadOnlyOIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Validator for CIBA metadata.
 */
@ThreadSafe
public class CIBAValidator {


	/**
	 * The OP metadata.
	 */
	private final ReadOnlyOIDCProviderMetadata opMetadata;


	/**
	 * Creates a new CIBA validator.
	 *
	 * @param opMetadata The OP metadata. Must not be {@code null}.
	 */
	CIBAValidator(final ReadOnlyOIDCProviderMetadata opMetadata) {

		this.opMetadata = Objects.requireNonNull(opMetadata);
	}
	
	
	/**
	 * Removes any CIBA parameters.
	 *
	 * @param clientMetadata The client metadata.
	 */
	static void clearAllCIBAParameters(final OIDCClientMetadata clientMetadata) {
		
		// The grant types are copied, so the existing set is never modified in place. When the
		// client has none, an empty unmodifiable set is stored instead of null.
		Set<GrantType> grantTypes = new HashSet<>();
		if (clientMetadata.getGrantTypes() != null) {
			grantTypes.addAll(clientMetadata.getGrantTypes());
			grantTypes.remove(GrantType.CIBA);
		}
		clientMetadata.setGrantTypes(Collections.unmodifiableSet(grantTypes));
		
		clientMetadata.setBackChannelTokenDeliveryMode(null);
		clientMetadata.setBackChannelClientNotificationEndpoint(null);
		clientMetadata.setBackChannelAuthRequestJWSAlg(null);
		clientMetadata.setSupportsBackChannelUserCodeParam(false);
	}
	
	
	/**
	 * Ensures the CIBA grant type is present.
	 *
	 * @param clientMetadata The client metadata.
	 */
	private static void addCIBAGrantType(final OIDCClientMetadata clientMetadata) {
		
		Set<GrantType> grantTypes = new HashSet<>();
		if (clientMetadata.getGrantTypes() != null) {
			grantTypes.addAll(clientMetadata.getGrantTypes());
		}
		grantTypes.add(GrantType.CIBA);
		// This set stays mutable, unlike the one stored by clearAllCIBAParameters.
		clientMetadata.setGrantTypes(grantTypes);
	}
	
	
	/**
	 * Validates the OIDC CIBA parameters.
	 *
	 * @param clientMetadata The client metadata to validate.
	 *
	 * @throws InvalidRegistrationException If validation failed.
	 */
	void validateAndAdjust(final OIDCClientMetadata clientMetadata)
		throws InvalidRegistrationException {
		
		BackChannelTokenDeliveryMode mode = clientMetadata.getBackChannelTokenDeliveryMode();
		
		// A null delivery mode disables CIBA and also strips any CIBA grant type or stray CIBA
		// parameters the client sent.
		if (mode == null) {
			// CIBA disabled, all parameters must be cleared
			clearAllCIBAParameters(clientMetadata);
			return;
		}
		
		// CIBA clients must authenticate, so a missing method or "none" is rejected before the OP
		// delivery modes are checked.
		if (clientMetadata.getTokenEndpointAuthMethod() == null ||
			ClientAuthenticationMethod.NONE.equals(clientMetadata.getTokenEndpointAuthMethod())) {
			throw new InvalidRegistrationException(
				"token_endpoint_auth_method",
				"CIBA requires client authentication");
		}
		
		if (CollectionUtils.isEmpty(opMetadata.getBackChannelTokenDeliveryModes())) {
			throw new InvalidRegistrationException("backchannel_token_delivery_mode", "CIBA is not supported");
		}
		
		if (! CollectionUtils.contains(opMetadata.getBackChannelTokenDeliveryModes(), mode)) {
			throw new InvalidRegistrationException(
				"backchannel_token_delivery_mode",
				"The CIBA " + mode + " mode is not supported, choose another one");
		}
		
		// The CIBA grant type is added automatically once the mode is accepted, so clients need
		// not list it.
		addCIBAGrantType(clientMetadata);
		
		if (BackChannelTokenDeliveryMode.POLL.equals(mode)) {
			// Poll mode has no callback, so any notification endpoint is dropped rather than
			// rejected.
			clientMetadata.setBackChannelClientNotificationEndpoint(null);
		} else if (BackChannelTokenDeliveryMode.PING.equals(mode)) {
			if (clientMetadata.getBackChannelClientNotificationEndpoint() == null) {
				throw new InvalidRegistrationException(
					"backchannel_client_notification_endpoint",
					"A CIBA client notification endpoint is required for the ping token delivery mode");
			}
		} else if (BackChannelTokenDeliveryMode.PUSH.equals(mode)) {
			if (clientMetadata.getBackChannelClientNotificationEndpoint() == null) {
				throw new InvalidRegistrationException(
					"backchannel_client_notification_endpoint",
					"A CIBA client notification endpoint is required for the push token delivery mode");
			}
			
		} else {
			// Reached only by a delivery mode other than poll, ping or push. With assertions
			// disabled, validation continues.
			assert false;
		}
		
		JWSAlgorithm requestAlg = clientMetadata.getBackChannelAuthRequestJWSAlg();
		if (requestAlg != null) {
		
			// When the OP lists no request JWS algorithms, any requested algorithm fails this
			// check.
			if (! CollectionUtils.contains(opMetadata.getBackChannelAuthenticationRequestJWSAlgs(), requestAlg)) {
				throw new InvalidRegistrationException(
					"backchannel_authentication_request_signing_alg",
					"The CIBA request JWS algorithm " + clientMetadata.getBackChannelAuthRequestJWSAlg() + " is not supported, choose another one");
			}
		}
		
		// The user code flag is quietly turned off when the OP does not support it, rather than
		// causing an error.
		if (! opMetadata.supportsBackChannelUserCodeParam() && clientMetadata.supportsBackChannelUserCodeParam()) {
			clientMetadata.setSupportsBackChannelUserCodeParam(false);
		}
	}


	/**
	 * Ensures the specified JWK set (from {@code jwks} or
	 * {@code jwks_uri}) has at least one public signature key
	 * that matches the requested {@code backchannel_authentication_request_signing_alg}.
	 *
	 * @param jwkSet      The JWK set, {@code null} if not specified.
	 * @param jwsAlgorithm The requested JWS algorithm, {@code null} if not
	 *                    specified.
	 * @throws InvalidRegistrationException If the JWK set has no suitable
	 *                                      key.
	 */
	static void ensureJWKSetCompliance(final @Nullable JWKSet jwkSet,
					   final @Nullable JWSAlgorithm jwsAlgorithm)
		throws InvalidRegistrationException {

		// No signed CIBA requests are expected, so no key is required.
		if (jwsAlgorithm == null) {
			return;
		}

		KeyType soughtKeyType = KeyType.forAlgorithm(jwsAlgorithm);

		// EC keys must be on one of the accepted curves
		Set<Curve> soughtKeyCurves = null;
		if (KeyType.EC.equals(soughtKeyType)) {
			// Only these EC curves are accepted, so a key on another curve does not count as a
			// match.
			soughtKeyCurves = Set.of(Curve.P_256, Curve.SECP256K1, Curve.P_384, Curve.P_521);
		}

		// Keys with no "use" are accepted along with signature keys. Other key properties, such as
		// the algorithm, are not matched.
		JWKMatcher matcher = new JWKMatcher.Builder()
			.keyType(soughtKeyType)
			.keyUses(KeyUse.SIGNATURE, null)
			.curves(soughtKeyCurves)
			.build();

		// A null JWK set yields no matches, so a signing algorithm with no keys fails.
		List<JWK> matches = new JWKSelector(matcher).select(jwkSet);

		if (matches.isEmpty()) {
			throw new InvalidRegistrationException(
				"backchannel_authentication_request_signing_alg / jwks / jwks_uri",
				"No suitable client public " + soughtKeyType + " JWK found for " + jwsAlgorithm + " signed CIBA requests");
		}
	}
}
