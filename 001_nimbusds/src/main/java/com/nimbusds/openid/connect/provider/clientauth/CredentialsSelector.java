package com.nimbusds.openid.connect.provider.clientauth;

import static com.nimbusds.openid.connect.provider.ProviderLoggers.MAIN;
import static com.nimbusds.tenants.manager.utils.LogUtils.log;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.auth.verifier.ClientCredentialsSelector;
import com.nimbusds.oauth2.sdk.auth.verifier.Context;
import com.nimbusds.oauth2.sdk.auth.verifier.InvalidClientException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.openid.connect.provider.common.JWKUtils;
import com.nimbusds.openid.connect.provider.reg.resources.jwks.RemoteClientJWKSetSource;
import com.nimbusds.openid.connect.provider.spi.clientauth.CertificateLocation;
import com.nimbusds.openid.connect.provider.spi.clientauth.CertificateVerification;
import com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationID;
import com.nimbusds.openid.connect.provider.spi.clientauth.PrivateKeyJWTCertificateVerifier;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;

import java.io.IOException;
import java.net.URI;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Credentials selector for confidential OpenID Connect clients.
 */
@ThreadSafe
public class CredentialsSelector implements ClientCredentialsSelector<ClientAuthenticationContext> {
	
	
	/**
	 * JWK matcher which includes all public keys, regardless of algorithm
	 * (RSA, EC) or key ID.
	 */
	private static final JWKMatcher JWK_MATCHER_ALL_PUBLIC_KEYS = new JWKMatcher.Builder()
		.keyTypes(KeyType.RSA, KeyType.EC)
		.build();
	
	
	/**
	 * The client remote JWK set source.
	 */
	private final RemoteClientJWKSetSource remoteClientJWKSetSource;
	
	
	/**
	 * The certificate verifier for X.509 certificates used for public
	 * key encryption/verification. Optional.
	 */
	private final @Nullable PrivateKeyJWTCertificateVerifier certVerifier;
	
	
	/**
	 * Creates a new credentials selector.
	 *
	 * @param remoteClientJWKSetSource The client remote JWK set source.
	 *                                 Must not be {@code null}.
	 * @param certVerifier             The certificate verifier for
	 *                                 X.509 certificates used for
	 *                                 public key
	 *                                 encryption/verification.
	 *                                 Optional.
	 */
	public CredentialsSelector(final RemoteClientJWKSetSource remoteClientJWKSetSource,
				   final @Nullable PrivateKeyJWTCertificateVerifier certVerifier) {
	
		this.remoteClientJWKSetSource = Objects.requireNonNull(remoteClientJWKSetSource);
		
		this.certVerifier = certVerifier;
	}
	
	
	/**
	 * Retrieves the client active secret.
	 *
	 * @param clientInfo     The client registration information.
	 * @param clientAuthID   The client authentication ID for logs and
	 *                       monitoring.
	 * @param behaviorTenant The behavior tenant ID, {@code null} if
	 *                       not multi-tenant.
	 *
	 * @return The active client secret.
	 *
	 * @throws InvalidClientException On inconsistent client metadata
	 *                                or an expired secret.
	 */
	static Secret getActiveSecret(final OIDCClientInformation clientInfo,
				      final ClientAuthenticationID clientAuthID,
				      final @Nullable TID behaviorTenant)
		throws InvalidClientException {
		
		Secret registeredSecret = clientInfo.getSecret();
		
		// A confidential client without a secret is an inconsistent registration, so it is logged
		// as an error rather than as a client fault.
		if (registeredSecret == null) {
			
			MAIN.error("[OP6010]{} Inconsistent client registration: No client_secret for client: client_id={} client_auth_id={}", log(behaviorTenant), clientInfo.getID(), clientAuthID);
			throw InvalidClientException.NO_REGISTERED_SECRET;
		}
		
		if (registeredSecret.expired()) {
		
			MAIN.info("[OP6011]{} Expired client_secret: client_id={} client_auth_id={}", log(behaviorTenant), clientInfo.getID(), clientAuthID);
			throw InvalidClientException.EXPIRED_SECRET;
		}
		
		return registeredSecret;
	}
	
	
	@Override
	public List<Secret> selectClientSecrets(final ClientID claimedClientID,
						final ClientAuthenticationMethod authMethod,
						final Context<ClientAuthenticationContext> context)
		throws InvalidClientException {
		
		final OIDCClientInformation clientInfo = context.get().getOIDCClientInformation();
		assert clientInfo != null;
		
		// Exactly one secret is returned, the registered one, and only if it exists and hasn't
		// expired.
		final Secret secret = getActiveSecret(clientInfo, context.get().getID(), context.get().getTenantContext().getTenantID());
		
		return Collections.singletonList(secret);
	}
	
	
	@Override
	public List<PublicKey> selectPublicKeys(final ClientID claimedClientID,
						final ClientAuthenticationMethod authMethod,
						final @Nullable JWSHeader jwsHeader,
						final boolean forceJWKSetRefresh,
						final Context<ClientAuthenticationContext> context) 
		throws InvalidClientException {
		
		// With private_key_jwt the JWS header is present, with
		// self_signed_tls_client_auth it isn't
		assert ClientAuthenticationMethod.PRIVATE_KEY_JWT.equals(authMethod) && jwsHeader != null || ClientAuthenticationMethod.SELF_SIGNED_TLS_CLIENT_AUTH.equals(authMethod) && jwsHeader == null;
		
		final TenantContext tenantCtx = context.get().getTenantContext();
		assert tenantCtx != null;
		
		final OIDCClientInformation clientInfo = context.get().getOIDCClientInformation();
		assert clientInfo != null;
		
		Optional<CertificateVerification> privateKeyJWTCertVerification = Optional.empty();
		
		// The algorithm check runs before any key lookup, so a JWT signed with an unregistered alg
		// is rejected without fetching a remote JWK set.
		if (ClientAuthenticationMethod.PRIVATE_KEY_JWT.equals(authMethod)) {
			
			// Checks requested JWS algorithm
			PrivateKeyJWTUtils.ensureRegisteredJWSAlg(jwsHeader, clientInfo);
			
			// Checks whether the certificate is required and
			// extracts its description for X.509 certificate
			// checking
			if (certVerifier != null && certVerifier.isEnabled()) {
				
				privateKeyJWTCertVerification = certVerifier.checkCertificateRequirement(
					ClientAuthenticationSPIUtils.createCertificateVerifierContext(
						jwsHeader,
						clientInfo,
						context.get().getID(),
						tenantCtx.getIssuer()));
			}
		}
		
		// The x5c in the JWS header is used only when the certificate SPI requires verification;
		// otherwise the header chain is ignored and the registered JWK set decides.
		if (privateKeyJWTCertVerification.isPresent() && CollectionUtils.isNotEmpty(jwsHeader.getX509CertChain())) {
			
			// Backed by X.509 certificate verification SPI
			// Extract public key from header cert chain
			// Throws InvalidClientException on invalid x5c or cert not trusted
			final List<X509Certificate> x5c = PrivateKeyJWTUtils.parseX5C(jwsHeader);
			
			privateKeyJWTCertVerification.get().verify(x5c, () -> Collections.singleton(CertificateLocation.JWS_HEADER));
			
			// The first certificate in x5c is the signer's; parseX5C guarantees the chain has at
			// least one certificate.
			return Collections.singletonList(x5c.get(0).getPublicKey());
		}
		
		final JWKMatcher jwkMatcher;
		
		// A null header means self_signed_tls_client_auth, which has no kid or alg to narrow the
		// match.
		if (jwsHeader != null) {
			// private_key_jwt
			jwkMatcher = PrivateKeyJWTUtils.createJWKMatcher(jwsHeader, privateKeyJWTCertVerification.isPresent());
		} else {
			// self_signed_tls_client_auth, must have public key, filter out MACs
			jwkMatcher = JWK_MATCHER_ALL_PUBLIC_KEYS;
		}
		
		return selectPublicKeys(
			jwkMatcher,
			privateKeyJWTCertVerification.map(JWKListCertificateFilter::new).orElse(null),
			clientInfo.getMetadata().getJWKSetURI(),
			clientInfo.getMetadata().getJWKSet(),
			forceJWKSetRefresh,
			claimedClientID,
			context.get().getID(),
			tenantCtx
		);
	}
	
	
	/**
	 * Selects public keys from a JWK set matched the specified JWK
	 * matcher, with optional selection based on X.509 certificates.
	 *
	 * @param jwkMatcher          The JWK matcher. Must not be
	 *                            {@code null}.
	 * @param jwkListFilter       A filter which selects only the
	 *                            matched public keys with associated
	 *                            X.509 cert chains which are trusted.
	 *                            Optional, {@code null} if not
	 *                            applied.
	 * @param clientJWKSetURI     The client registered JWK Set URI (if
	 *                            remote), {@code null} if not
	 *                            available.
	 * @param clientJWKSet        The client registered JWK set (if
	 *                            embedded), {@code null} if not
	 *                            available.
	 * @param forceJWKSetRefresh  {@code true} to force a refresh of a
	 *                            remote JWK set.
	 * @param clientID            The client ID for error logs.
	 * @param clientAuthID        The client authentication ID for logs
	 *                            and monitoring.
	 * @param tenantCtx           The tenant context of the behavior
	 *                            tenant.
	 *
	 * @return The matched public keys. If none the list is empty.
	 *
	 * @throws InvalidClientException If a client JWK set URI is
	 *                                specified but the JWK set
	 *                                couldn't be retrieved, or if the
	 *                                client registration didn't contain
	 *                                a JWK set.
	 */
	public List<PublicKey> selectPublicKeys(
		final JWKMatcher jwkMatcher,
		final @Nullable JWKListFilter jwkListFilter,
		final @Nullable URI clientJWKSetURI,
		final @Nullable JWKSet clientJWKSet,
		final boolean forceJWKSetRefresh,
		final ClientID clientID,
		final ClientAuthenticationID clientAuthID,
		final TenantContext tenantCtx
		)
		throws InvalidClientException {
		
		// This is the list of matching public keys
		List<PublicKey> publicKeys;
		
		// The client jwks_uri overrides the jwks configuration parameter
		final boolean jwkSetIsRemote;
		
		// jwks_uri takes precedence when both a URI and an embedded JWK set are registered.
		if (clientJWKSetURI != null) {
			jwkSetIsRemote = true;
		} else if (clientJWKSet != null) {
			jwkSetIsRemote = false;
		} else {
			// Reject client authentication, no registered JWK set
			MAIN.error("[OP6013] Inconsistent client registration: No registered JWK set for client {}", clientID);
			throw InvalidClientException.NO_REGISTERED_JWK_SET;
		}
		
		final JWKSet jwkSet;
		
		if (jwkSetIsRemote) {
			
			try {
				jwkSet = remoteClientJWKSetSource.getRemoteJWKSet(clientID, clientJWKSetURI, forceJWKSetRefresh, tenantCtx);
				
			} catch (IOException e) {
				
				throw new InvalidClientException("Couldn't retrieve client JWK set: client_id=" + clientID + " jwks_uri=" + clientJWKSetURI + " message=" + e.getMessage());
			}
			
		} else {
			jwkSet = clientJWKSet;
		}
		
		// An empty set returns no keys rather than failing, and leaves rejection to the caller.
		if (jwkSet.getKeys().isEmpty()) {
			return Collections.emptyList();
		}
		
		// Filter JWK set
		List<JWK> jwkMatches = new JWKSelector(jwkMatcher).select(jwkSet);
		
		// No match in a cached remote set may mean the client rotated its keys, so the set is
		// refetched once; an embedded set cannot change, so it gives up straight away.
		if (jwkMatches.isEmpty()) {
			
			if (! jwkSetIsRemote) {
				return Collections.emptyList();
			}
			
			// If the caller already forced a refresh, the set is fresh and fetching again would
			// only repeat the same network call.
			if (! forceJWKSetRefresh) {
				
				JWKSet updatedJWKSet;
				
				try {
					updatedJWKSet = remoteClientJWKSetSource.getRemoteJWKSet(clientID, clientJWKSetURI, true, tenantCtx);
					
				} catch (IOException e) {
					
					throw new InvalidClientException("Couldn't retrieve client JWK set: client_id=" + clientID + " jwks_uri=" + clientJWKSetURI + " message=" + e.getMessage());
				}
				
				jwkMatches = new JWKSelector(jwkMatcher).select(updatedJWKSet);
				
				if (jwkMatches.isEmpty()) {
					return Collections.emptyList();
				}
			}
		}
		
		// The filter runs after matching and may throw if none of the candidate keys carry a
		// trusted chain.
		if (jwkListFilter != null) {
			jwkMatches = jwkListFilter.filter(jwkMatches);
		}
		
		// Convert to public keys
		try {
			publicKeys = JWKUtils.convertPublicKeys(jwkMatches);
		} catch (JOSEException e) {
			
			MAIN.error("[OP6014]{} Bad registered public JWK: {}: client_id={} client_auth_id={}", log(tenantCtx), e.getMessage(), clientID, clientAuthID);
			
			throw new InvalidClientException("Couldn't convert client JWK: " + e.getMessage());
		}
		
		return publicKeys;
	}
}
