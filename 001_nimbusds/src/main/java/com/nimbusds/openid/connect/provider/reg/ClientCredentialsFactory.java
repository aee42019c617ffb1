package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.jose.util.ByteUtils;
import com.nimbusds.jwt.util.DateUtils;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.client.RegistrationError;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.endpoints.RegistrationEndpointResolver;
import com.nimbusds.openid.connect.provider.reg.access.Authorization;
import com.nimbusds.openid.connect.provider.reg.util.ClientIDGenerator;
import com.nimbusds.openid.connect.provider.reg.util.ClientRegistrationURI;
import com.nimbusds.openid.connect.provider.reg.util.ClientSecretGenerator;
import com.nimbusds.openid.connect.provider.reg.util.ClientSecretLengthSpecs;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.provider.spi.secrets.DecodedSecret;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.net.URI;
import java.time.Instant;
import java.util.Date;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Manages the provisioning of client identifiers (without issued time), 
 * client secrets (including their expiration time), Client Registration 
 * Access Tokens (RATs) and Client Configuration Endpoint URIs.
 */
@ThreadSafe
public class ClientCredentialsFactory implements ClientRegistrationURIComposer {
	
	
	/**
	 * The maximum client identifier length.
	 */
	public static final int MAX_CLIENT_ID_LENGTH = 80;
	
	
	/**
	 * The registration endpoint / configuration endpoint resolver.
	 */
	private final RegistrationEndpointResolver regEndpointResolver;
	
	
	/**
	 * Creates a new client credentials factory.
	 *
	 * @param regEndpointResolver The registration endpoint resolver,
	 *                            must not be {@code null}.
	 */
	public ClientCredentialsFactory(final RegistrationEndpointResolver regEndpointResolver) {
		// Checked only when assertions are enabled; a null resolver otherwise fails later during
		// URI composition.
		assert regEndpointResolver != null;
		this.regEndpointResolver = regEndpointResolver;
	}
	
	
	/**
	 * Returns the registration endpoint / configuration endpoint resolver.
	 *
	 * @return The resolver.
	 */
	RegistrationEndpointResolver getRegistrationEndpointResolver() {
		return regEndpointResolver;
	}
	
	
	/**
	 * Provides a refreshed client secret for an existing client, 
	 * returns null if the secret must not be changed.
	 *
	 * <p>The current secret is retained as the rollover secret.
	 *
	 * @param clientInfo    The OpenID client information. Must not be
	 *                      {@code null}.
	 * @param config        The configuration parameters. Must not be
	 *                      {@code null}.
	 *
	 * @return The refreshed client secret, {@code null} if the secret
	 *         must not be updated.
	 */
	@Nullable Secret refreshClientSecret(final OIDCClientInformation clientInfo,
					       final ClientRegistryConfiguration config) {
		
		// A bit length of zero or less means the client authenticates without a secret, so nothing
		// is refreshed.
		int requiredSecretBitLength = ClientSecretLengthSpecs.bitLengthFor(clientInfo.getOIDCMetadata());
		
		if (requiredSecretBitLength <= 0) {
			return null;
		}
		
		// One instant drives both the new secret's issue time and the rollover time, so they match
		// exactly.
		Instant now = Instant.now();
		
		Secret newSecret = new ClientSecretGenerator(config.clientSecretLifetime).
			generate(requiredSecretBitLength, Date.from(now));
		
		ProviderLoggers.REGISTRATION.debug("[OP5303] Refreshed {} bit secret for client {}",
			requiredSecretBitLength, clientInfo.getID());
		
		// The old secret is kept as the rollover so the client can still authenticate with it
		// during the switch.
		return new SecretWithRollover(newSecret, clientInfo.getSecret(), now);
	}
	
	
	/**
	 * Provisions a client ID for a new client. Note, no ID issue date
	 * is set.
	 *
	 * @param preferredClientID Preferred client ID, {@code null} if to
	 *                          generate a new one.
	 * @param config            The configuration parameters. Must not be
	 *                          {@code null}.
	 *
	 * @return The client ID.
	 *
	 * @throws InvalidRegistrationException If the preferred client ID
	 *                                      is invalid.
	 */
	private ClientID provisionClientID(@Nullable final ClientID preferredClientID,
					   final ClientRegistryConfiguration config)
		throws InvalidRegistrationException {
		
		if (preferredClientID != null) {
			// The length limit applies only to a caller-supplied ID; generated IDs are sized by
			// clientIDByteLength.
			if (preferredClientID.getValue().length() > MAX_CLIENT_ID_LENGTH) {
				String msg = "The preferred client ID must not exceed " + MAX_CLIENT_ID_LENGTH + " characters";
				throw new InvalidRegistrationException(RegistrationError.INVALID_CLIENT_METADATA.appendDescription(": " + msg));
			}
			return preferredClientID;
		}
		
		// Generated IDs are not checked against existing clients here.
		ClientID clientID = new ClientIDGenerator(config.clientIDByteLength).generate();
		
		ProviderLoggers.REGISTRATION.debug("[OP5304] Generated new client ID: {}", clientID);
		
		return clientID;
	}
	
	
	/**
	 * Returns {@code true} if the specified client secret satisfies the
	 * minimum required length as per the client metadata.
	 *
	 * @param secret         The client secret. May be {@code null} if
	 *                       the client has no secret.
	 * @param clientMetadata The client metadata. Must not be
	 *                       {@code null}.
	 *
	 * @return {@code true} if the specified client secret satisfies the
	 *         minimum required length, else {@code false}.
	 */
	private boolean satisfiesMinRequiredLength(@Nullable final Secret secret,
						   final OIDCClientMetadata clientMetadata) {
		
		int requiredSecretBitLength = ClientSecretLengthSpecs.bitLengthFor(clientMetadata);
		
		// Client has no secret and requires none
		if (requiredSecretBitLength == 0 && secret == null) {
			return true;
		}
		
		// Decoded secret without available value bytes
		if (secret instanceof SecretWithRollover &&
			((SecretWithRollover)secret).getCurrent() instanceof DecodedSecret &&
			secret.getValueBytes() == null) {
			
			return true;
		}
		
		if (secret == null || secret.getValueBytes() == null) {
			return false;
		}
		
		// Length is counted in bits: a 32-byte secret gives 256 bits, passing a 256-bit
		// requirement.
		return (secret.getValueBytes().length * 8) >= requiredSecretBitLength;
	}
	
	
	/**
	 * Provisions a client secret for a new client or for an updated
	 * client.
	 *
	 * @param clientMetadata The client metadata. Must not be
	 *                       {@code null}.
	 * @param now            The date and time to take as reference.
	 * @param currentSecret  The current secret, {@code null} if the
	 *                       client is new.
	 * @param preferredSecret The preferred client secret, {@code null}
	 *                       if to generate a new secret.
	 * @param refreshSecret  If {@code true} a refreshed secret will be
	 *                       generated if the client is not a secret-less
	 *                       one and provided a (new) secret is not
	 *                       already supplied.
	 * @param config         The configuration parameters. Must not be
	 *                       {@code null}.
	 *
	 * @return The client secret, {@code null} if not required.
	 *
	 * @throws InvalidRegistrationException If the preferred client
	 *                                      secret is invalid.
	 */
	private @Nullable Secret provisionClientSecret(final OIDCClientMetadata clientMetadata,
						      final Date now,
						      @Nullable final Secret currentSecret,
						      @Nullable final PreferredClientSecret preferredSecret,
						      final RefreshClientSecretOnUpdate refreshSecret,
						      final ClientRegistryConfiguration config)
		throws InvalidRegistrationException {
		
		int requiredSecretBitLength = ClientSecretLengthSpecs.bitLengthFor(clientMetadata);
		
		// Secret-less clients get null even when a preferred secret or current secret is supplied.
		if (requiredSecretBitLength <= 0) {
			return null;
		}
		
		if (preferredSecret != null) {
			
			// A preferred secret shorter than the required bits is rejected rather than padded or
			// replaced.
			if (ByteUtils.bitLength(preferredSecret.getValueBytes()) < requiredSecretBitLength) {
				String msg = "The preferred secret must be at least " +
					requiredSecretBitLength + " bits";
				throw new InvalidRegistrationException(RegistrationError.INVALID_CLIENT_METADATA.appendDescription(": " + msg));
			}
			
			// Ensure the preferred secret has an expiration
			PreferredClientSecret preferredSecretWithExp = new ClientSecretGenerator(config.clientSecretLifetime).
				provisionWithExpiration(preferredSecret, now);
			
			// A new client has nothing to roll over, so the preferred secret is returned as is.
			if (currentSecret == null) {
				// New client
				return preferredSecretWithExp;
			}
			
			// Rolling an existing rollover replaces its previous secret, so only one prior secret
			// is carried.
			if (currentSecret instanceof SecretWithRollover) {
				SecretWithRollover secretWithRollover = (SecretWithRollover) currentSecret;
				return secretWithRollover.rollover(preferredSecretWithExp, now.toInstant());
			} else {
				return new SecretWithRollover(preferredSecretWithExp, currentSecret, now.toInstant());
			}
		}
		
		// The current secret is kept only if it is unexpired, no refresh is forced by config or
		// request, and it still meets the length rule for the possibly changed metadata.
		if (currentSecret != null && !currentSecret.expired() &&
			! config.alwaysRefreshClientSecretOnUpdate &&
			! refreshSecret.get() &&
			satisfiesMinRequiredLength(currentSecret, clientMetadata)) {
			// Keep the current secret
			return currentSecret;
		}
		
		Secret newSecret = new ClientSecretGenerator(config.clientSecretLifetime).
			generate(requiredSecretBitLength, now);
		
		ProviderLoggers.REGISTRATION.debug("[OP5302] Generated new {} bit secret", requiredSecretBitLength);
		
		// An expired current secret is dropped rather than kept as a rollover, so it stops working
		// at once.
		if (currentSecret != null && ! currentSecret.expired()) {
			// Update client but current secret has not expired yet
			
			if (currentSecret instanceof SecretWithRollover) {
				
				SecretWithRollover secretWithRollover = (SecretWithRollover) currentSecret;
				
				return secretWithRollover.rollover(newSecret, now.toInstant());
			}
			
			return new SecretWithRollover(newSecret, currentSecret, now.toInstant());
		}
		
		// Reached for new clients and for updates whose current secret has expired.
		return newSecret;
	}
	
	
	@Override
	public URI composeClientRegistrationURI(final Issuer issuer, final ClientID clientID) {
		try {
			// Any failure, checked or not, is logged and rethrown as a ProviderException so
			// callers get one exception type.
			return ClientRegistrationURI.compose(issuer, regEndpointResolver, clientID);
		} catch (Exception e) {
			String msg = "Couldn't compose registration URI for client " + clientID + ": " + e.getMessage();
			ProviderLoggers.REGISTRATION.error("[OP5301] {}", msg);
			throw new ProviderException(msg, e);
		}
	}
	
	
	/**
	 * Provisions the credentials for a new client.
	 *
	 * @param issuer            The OpenID Connect issuer. Must not be
	 *                          {@code null}.
	 * @param clientMetadata    The client metadata. Must not be
	 *                          {@code null}.
	 * @param regAuthz          The client registration authorization
	 *                          for encoding as a registration access
	 *                          token. Must not be {@code null}.
	 * @param preferredClientID Preferred client ID, {@code null} if to
	 *                          generate a new one.
	 * @param preferredSecret    The preferred client secret, {@code null}
	 *                          if to generate a new one.
	 * @param config            The configuration parameters. Must not be
	 *                          {@code null}.
	 *
	 * @return The provisioned client credentials.
	 *
	 * @throws InvalidRegistrationException If a preferred client ID or
	 *                                      secret is invalid.
	 */
	public ClientCredentials provisionForNewClient(final Issuer issuer,
						       final OIDCClientMetadata clientMetadata,
						       final Authorization regAuthz,
						       @Nullable final ClientID preferredClientID,
						       @Nullable final PreferredClientSecret preferredSecret,
						       final ClientRegistryConfiguration config)
		throws InvalidRegistrationException {
		
		ClientID clientID = provisionClientID(preferredClientID, config);
		
		// Seconds precision keeps the stored issue date equal to its serialized form; the same
		// instant is used for the secret.
		Date now = DateUtils.nowWithSecondsPrecision();
		
		// The URI is composed before the token and secret so a composition failure stops
		// provisioning early.
		URI regURI = composeClientRegistrationURI(issuer, clientID);
		
		BearerAccessToken regToken = regAuthz.encode(config.accessTokenByteLength);
		
		Secret clientSecret = provisionClientSecret(clientMetadata, now, null, preferredSecret,
			RefreshClientSecretOnUpdate.DEFAULT, // ignored
			config);
		
		return new ClientCredentials(clientID, now, regURI, regToken, clientSecret);
	}
	
	
	/**
	 * Provisions the credentials for an updated client.
	 *
	 * @param issuer         The OpenID Connect issuer. Must not be
	 *                       {@code null}.
	 * @param origCredentials Original credentials. Must not be
	 *                       {@code null}.
	 * @param clientMetadata The client metadata. Must not be
	 *                       {@code null}.
	 * @param regAuthz       The client registration authorization for
	 *                       encoding as a registration access token.
	 *                       Must not be {@code null}.
	 * @param preferredSecret The preferred client secret, {@code null}
	 *                       if to generate a new one.
	 * @param refreshSecret  If {@code true} a refreshed secret will be
	 *                       generated if the client is not a secret-less
	 *                       one and provided a (new) secret is not
	 *                       already supplied.
	 * @param config         The configuration parameters. Must not be
	 *                       {@code null}.
	 *
	 * @return The provisioned client credentials.
	 *
	 * @throws InvalidRegistrationException If the preferred client
	 *                                      secret is invalid.
	 */
	ClientCredentials provisionForUpdatedClient(final Issuer issuer,
						    final ClientCredentials origCredentials,
						    final OIDCClientMetadata clientMetadata,
						    final Authorization regAuthz,
						    @Nullable final PreferredClientSecret preferredSecret,
						    final RefreshClientSecretOnUpdate refreshSecret,
						    final ClientRegistryConfiguration config)
		throws InvalidRegistrationException {
		
		URI clientURI = composeClientRegistrationURI(issuer, origCredentials.getID());
		
		BearerAccessToken regAccessToken;
		
		// When not refreshing, the token from the original credentials is reused unchanged.
		if (config.refreshAccessTokenOnUpdate) {
			regAccessToken = regAuthz.encode(config.accessTokenByteLength);
		} else {
			regAccessToken = origCredentials.getRegistrationToken();
		}
		
		Secret clientSecret = provisionClientSecret(clientMetadata, DateUtils.nowWithSecondsPrecision(),
			origCredentials.getSecret(), preferredSecret, refreshSecret, config);
		
		// The ID and its issue date are kept from the original credentials; only URI, token and
		// secret may change.
		return new ClientCredentials(origCredentials.getID(), origCredentials.getIDIssueDate(), clientURI, regAccessToken, clientSecret);
	}
}
