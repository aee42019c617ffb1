package com.nimbusds.openid.connect.provider.authz.resolvers.jar.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.KeySourceException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.client.ClientMetadata;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.authz.resolvers.jar.InvalidRequestObjectException;
import com.nimbusds.openid.connect.provider.common.JWKUtils;
import com.nimbusds.openid.connect.provider.reg.resources.jwks.RemoteClientJWKSetSource;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;

import java.io.IOException;
import java.net.URI;
import java.security.Key;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.crypto.spec.SecretKeySpec;

import net.jcip.annotations.ThreadSafe;

/**
 * Selector of the client keys for verifying a signed JWT-secured
 * authorisation request (JAR, RFC 9101):
 *
 * <ul>
 *     <li>HMAC: the client secret.
 *     <li>RSA / EC: the matching public keys from the client's registered
 *         JWK set, by value ({@code jwks}) or by reference
 *         ({@code jwks_uri}). A remote JWK set without a match is
 *         retrieved once more, in case the client rotated its keys.
 * </ul>
 *
 * <p>The JWS algorithm must match the client's registered
 * {@code request_object_signing_alg}, if any. The claims set is consulted
 * before any key lookup: a JWT whose {@code client_id} or {@code iss}
 * names another client is rejected without retrieving keys.
 */
@ThreadSafe
public class SignedJARKeySelector {
	
	
	/**
	 * The client JWK set source, for JWK sets by reference.
	 */
	private final RemoteClientJWKSetSource clientJWKSetSource;
	
	
	/**
	 * Creates a new signed JAR key selector.
	 *
	 * @param clientJWKSetSource The client JWK set source. Must not be
	 *                           {@code null}.
	 */
	public SignedJARKeySelector(final RemoteClientJWKSetSource clientJWKSetSource) {
		this.clientJWKSetSource = Objects.requireNonNull(clientJWKSetSource);
	}
	
	
	/**
	 * Selects the candidate keys for verifying the signature of a request
	 * JWT.
	 *
	 * @param header    The JWS header. Must not be {@code null}.
	 * @param claimsSet The (not yet verified) JWT claims set. Must not be
	 *                  {@code null}.
	 * @param context   The JAR context. Must not be {@code null}.
	 *
	 * @return The candidate keys, empty list if none.
	 *
	 * @throws KeySourceException      If the client secret or JWK set
	 *                                 couldn't be sourced.
	 * @throws WrappedOAuth2Exception With an
	 *                                 {@link InvalidRequestObjectException}
	 *                                 if the JWS algorithm isn't the
	 *                                 registered one, or the JWT claims
	 *                                 name another client.
	 */
	public List<? extends Key> selectJWSKeys(final JWSHeader header,
						 final JWTClaimsSet claimsSet,
						 final JARContext context)
		throws KeySourceException {
		
		final OIDCClientInformation clientInfo = context.getClientContext().getOIDCClientInformation();
		final ClientID clientID = context.getClientContext().getClientID();
		final ClientMetadata metadata = clientInfo.getMetadata();
		final JWSAlgorithm alg = header.getAlgorithm();
		
		// Registered JWS alg must be used (OpenID Connect Dynamic Client
		// Registration 1.0, section 2)
		if (metadata.getRequestObjectJWSAlg() != null && ! metadata.getRequestObjectJWSAlg().equals(alg)) {
			// The claims set is attached to the error although it isn't verified yet.
			throw new WrappedOAuth2Exception(new InvalidRequestObjectException(
				"The client is registered for " + metadata.getRequestObjectJWSAlg() + " request objects, found " + alg,
				claimsSet));
		}
		
		// The claims aren't verified yet, so these checks only screen. They run before any key
		// lookup so that a JWT naming another client triggers no remote JWK set retrieval.
		ensureIntendedClient(claimsSet, "client_id", clientID);
		ensureIntendedClient(claimsSet, "iss", clientID);
		
		if (JWSAlgorithm.Family.HMAC_SHA.contains(alg)) {
			
			Secret secret = clientInfo.getSecret();
			
			if (secret == null) {
				throw new KeySourceException("No registered client secret for " + alg + " request objects: client_id=" + clientID);
			}
			
			if (secret.expired()) {
				throw new KeySourceException("Expired client secret: client_id=" + clientID);
			}
			
			// Unlike the dir encryption key, the secret octets are used as is, without hashing.
			return Collections.singletonList(new SecretKeySpec(secret.getValueBytes(), "MAC"));
		}
		
		// Other families get no key, so verification of such JWTs fails for lack of a candidate.
		if (! JWSAlgorithm.Family.RSA.contains(alg) && ! JWSAlgorithm.Family.EC.contains(alg)) {
			// Not supported for JAR, no key
			return Collections.emptyList();
		}
		
		// Candidate keys are matched to the JWS header, so the header's alg and kid narrow the
		// client keys.
		return selectPublicKeys(
			JWKMatcher.forJWSHeader(header),
			clientID,
			metadata.getJWKSetURI(),
			metadata.getJWKSet(),
			context.getTenantContext());
	}
	
	
	/**
	 * Ensures the specified claim, if present, names the client.
	 *
	 * @param claimsSet The JWT claims set. Must not be {@code null}.
	 * @param claimName The claim name. Must not be {@code null}.
	 * @param clientID  The client ID. Must not be {@code null}.
	 *
	 * @throws WrappedOAuth2Exception With an
	 *                                 {@link InvalidRequestObjectException}
	 *                                 if the claim names another client
	 *                                 or isn't a string.
	 */
	private static void ensureIntendedClient(final JWTClaimsSet claimsSet,
						 final String claimName,
						 final ClientID clientID) {
		
		Object value = claimsSet.getClaim(claimName);
		
		// Object equality against a string means a non-string claim value, such as an array, never
		// matches and is rejected.
		if (value != null && ! clientID.getValue().equals(value)) {
			throw new WrappedOAuth2Exception(new InvalidRequestObjectException(
				"The JWT " + claimName + " claim doesn't match the client_id",
				claimsSet));
		}
	}
	
	
	/**
	 * Selects the public keys matching the specified JWK matcher from
	 * the client's registered JWK set.
	 *
	 * @param jwkMatcher The JWK matcher. Must not be {@code null}.
	 * @param clientID   The client ID. Must not be {@code null}.
	 * @param jwkSetURI  The registered client JWK set URI, {@code null}
	 *                   if none.
	 * @param jwkSet     The registered client JWK set, {@code null} if
	 *                   none.
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 *
	 * @return The matching public keys, empty list if none.
	 *
	 * @throws KeySourceException If no JWK set is registered, or the
	 *                            remote JWK set couldn't be retrieved.
	 */
	private List<? extends Key> selectPublicKeys(final JWKMatcher jwkMatcher,
						     final ClientID clientID,
						     final URI jwkSetURI,
						     final JWKSet jwkSet,
						     final TenantContext tenantCtx)
		throws KeySourceException {
		
		List<JWK> matches;
		
		// The jwks_uri takes precedence over the jwks
		if (jwkSetURI != null) {
			
			// The first attempt may use a cached copy. A forced refresh follows only when nothing
			// matches, so there are at most two retrievals per call.
			matches = new JWKSelector(jwkMatcher).select(retrieveJWKSet(clientID, jwkSetURI, false, tenantCtx));
			
			if (matches.isEmpty()) {
				// The client may have rotated its keys
				matches = new JWKSelector(jwkMatcher).select(retrieveJWKSet(clientID, jwkSetURI, true, tenantCtx));
			}
			
		} else if (jwkSet != null) {
			
			// An inline JWK set gets no refresh attempt; no match yields an empty list.
			matches = new JWKSelector(jwkMatcher).select(jwkSet);
			
		} else {
			// A client with neither jwks_uri nor jwks can't use RSA or EC signed request objects.
			throw new KeySourceException("No registered client JWK set: client_id=" + clientID);
		}
		
		try {
			// A single unconvertible JWK fails the whole selection.
			return JWKUtils.convertPublicKeys(matches);
		} catch (JOSEException e) {
			throw new KeySourceException("Couldn't convert client JWK: " + e.getMessage(), e);
		}
	}
	
	
	/**
	 * Retrieves the remote JWK set of the client.
	 *
	 * @param clientID     The client ID. Must not be {@code null}.
	 * @param jwkSetURI    The client JWK set URI. Must not be
	 *                     {@code null}.
	 * @param forceRefresh {@code true} to bypass any cached copy.
	 * @param tenantCtx    The tenant context. Must not be {@code null}.
	 *
	 * @return The JWK set.
	 *
	 * @throws KeySourceException If retrieval failed.
	 */
	private JWKSet retrieveJWKSet(final ClientID clientID,
				      final URI jwkSetURI,
				      final boolean forceRefresh,
				      final TenantContext tenantCtx)
		throws KeySourceException {
		
		final JWKSet jwkSet;
		try {
			jwkSet = clientJWKSetSource.getRemoteJWKSet(clientID, jwkSetURI, forceRefresh, tenantCtx);
		} catch (IOException e) {
			throw new KeySourceException("Couldn't retrieve client JWK set: client_id=" + clientID + " jwks_uri=" + jwkSetURI + ": " + e.getMessage(), e);
		}
		
		// A null result is reported like a failed retrieval rather than as an empty key list.
		if (jwkSet == null) {
			throw new KeySourceException("No client JWK set at " + jwkSetURI + ": client_id=" + clientID);
		}
		
		return jwkSet;
	}
}
