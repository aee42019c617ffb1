package com.nimbusds.openid.connect.provider.authz;


import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.federation.reg.store.FederationClientIndex;
import com.nimbusds.openid.connect.provider.federation.trust.FederationClientTrustChainResolver;
import com.nimbusds.openid.connect.provider.federation.trust.TrustedFederationClient;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;
import com.nimbusds.openid.connect.sdk.op.EndpointName;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * The client of an authorisation request: a registered client, or an
 * OpenID Federation automatic client, resolved from its trust chain and
 * to be registered once its request passes validation.
 */
@Immutable
public final class ClientContext {
	
	
	/**
	 * The client ID.
	 */
	private final ClientID clientID;
	
	
	/**
	 * The client information.
	 */
	private final OIDCClientInformation clientInfo;
	
	
	/**
	 * {@code true} for a federation automatic client.
	 */
	private final boolean federationAutoClient;
	
	
	/**
	 * The resolved federation automatic client, to be registered,
	 * {@code null} if none.
	 */
	private final @Nullable TrustedFederationClient autoClientToRegister;
	
	
	/**
	 * Creates a new client context.
	 *
	 * @param clientID             The client ID.
	 * @param clientInfo           The client information.
	 * @param federationAutoClient {@code true} for a federation
	 *                             automatic client.
	 * @param autoClientToRegister The federation automatic client to
	 *                             register, {@code null} if none.
	 */
	private ClientContext(final ClientID clientID,
			      final OIDCClientInformation clientInfo,
			      final boolean federationAutoClient,
			      final @Nullable TrustedFederationClient autoClientToRegister) {
		this.clientID = clientID;
		this.clientInfo = clientInfo;
		this.federationAutoClient = federationAutoClient;
		this.autoClientToRegister = autoClientToRegister;
	}
	
	
	/**
	 * Returns the client ID.
	 *
	 * @return The client ID.
	 */
	public ClientID getClientID() {
		return clientID;
	}
	
	
	/**
	 * Returns the client information. For a federation automatic client
	 * not registered yet this is the metadata resolved from its trust
	 * chain.
	 *
	 * @return The client information.
	 */
	public OIDCClientInformation getOIDCClientInformation() {
		return clientInfo;
	}
	
	
	/**
	 * Returns {@code true} for a federation automatic client.
	 *
	 * @return {@code true} for a federation automatic client.
	 */
	public boolean isFederationAutoClient() {
		return federationAutoClient;
	}
	
	
	/**
	 * Returns the federation automatic client to register.
	 *
	 * @return The trusted federation client, {@code null} if none (not
	 *         a federation client or already registered).
	 */
	public @Nullable TrustedFederationClient getFederationAutomaticClientToRegister() {
		return autoClientToRegister;
	}
	
	
	/**
	 * Resolves the client of the specified authorisation request
	 * exception (from parsing or validation of the request).
	 *
	 * @param e              The exception. Must not be {@code null}.
	 * @param clientRegistry The client registry. Must not be
	 *                       {@code null}.
	 * @param tenantCtx      The tenant context. Must not be
	 *                       {@code null}.
	 *
	 * @return The client context.
	 *
	 * @throws GeneralException If the exception carries no client ID or
	 *                          the client isn't registered.
	 */
	public static ClientContext resolve(final GeneralException e,
					    final ReadOnlyClientRegistry clientRegistry,
					    final TenantContext tenantCtx)
		throws GeneralException {
		
		// The exception may carry no client ID when the request failed before one could be read;
		// that is reported as invalid_request, not invalid_client.
		if (e.getClientID() == null) {
			throw new GeneralException("Missing client_id", OAuth2Error.INVALID_REQUEST);
		}
		
		OIDCClientInformation clientInfo = clientRegistry.getClient(e.getClientID(), tenantCtx);
		
		if (clientInfo == null) {
			throw new GeneralException("Invalid client_id: " + e.getClientID(), OAuth2Error.INVALID_CLIENT);
		}
		
		// On this error path only registered clients are accepted; no trust chain is resolved, so
		// the context is never a federation automatic client.
		return new ClientContext(e.getClientID(), clientInfo, false, null);
	}
	
	
	/**
	 * Resolves the client with the specified ID. A client ID that isn't
	 * registered is tried as the entity ID of a federation automatic
	 * client if the request comes with a request object, which the
	 * automatic client authenticates with.
	 *
	 * @param clientID            The client ID. Must not be {@code null}.
	 * @param requestObjectPresent {@code true} if the request comes with
	 *                            a request object.
	 * @param clientRegistry      The client registry. Must not be
	 *                            {@code null}.
	 * @param fedClientIndex      The federation client index. Must not
	 *                            be {@code null}.
	 * @param tenantCtx           The tenant context. Must not be
	 *                            {@code null}.
	 *
	 * @return The client context.
	 *
	 * @throws GeneralException If the client couldn't be resolved.
	 */
	public static ClientContext resolve(final ClientID clientID,
					    final boolean requestObjectPresent,
					    final ReadOnlyClientRegistry clientRegistry,
					    final FederationClientIndex fedClientIndex,
					    final TenantContext tenantCtx)
		throws GeneralException {
		
		OIDCClientInformation clientInfo = clientRegistry.getClient(clientID, tenantCtx);
		
		EntityID entityID = null;
		try {
			// The ID is parsed as an entity ID up front because both branches need it: a
			// registered client may be an automatic client registered earlier, and an unregistered
			// one can only be resolved through federation if it is an entity ID.
			entityID = EntityID.parse(clientID.getValue());
		} catch (ParseException e) {
			// Not an entity ID
		}
		
		if (clientInfo != null) {
			// The federation index is consulted only for IDs that parse as entity IDs; any
			// registration type other than automatic leaves the flag false.
			boolean auto = entityID != null &&
				ClientRegistrationType.AUTOMATIC.equals(fedClientIndex.getFederationClientRegistrationType(entityID, tenantCtx.getTenantID()));
			// An automatic client already in the registry gets no client to register, so a passing
			// request never registers it a second time.
			return new ClientContext(clientID, clientInfo, auto, null);
		}
		
		// An unregistered ID is tried as a federation automatic client only when it is an entity
		// ID and a request object is present, since the trust chain is resolved for request object
		// authentication.
		if (entityID == null || ! requestObjectPresent) {
			throw new GeneralException("Invalid client_id: " + clientID, OAuth2Error.INVALID_CLIENT);
		}
		
		// Federation automatic client?
		TrustedFederationClient trustedClient;
		try {
			trustedClient = FederationClientTrustChainResolver.resolveForSuspectedAutomaticClient(
				clientID,
				EndpointName.AUTHORIZATION,
				ClientAuthenticationMethod.REQUEST_OBJECT,
				tenantCtx);
		} catch (GeneralException e) {
			ProviderLoggers.AUTHZ.info("[OP2140]{} Couldn't resolve federation automatic client {}: {}", LogUtils.log(tenantCtx), clientID, e.getMessage());
			// Whether the ID is unknown or its trust chain failed, the caller gets the same
			// invalid_client error; the resolver's detail goes only to the log.
			throw new GeneralException("Invalid client_id: " + clientID, OAuth2Error.INVALID_CLIENT);
		}
		
		// The metadata comes from the trust chain, not the registry; the trusted client is kept so
		// it can be registered once the request passes validation.
		return new ClientContext(
			clientID,
			new OIDCClientInformation(clientID, trustedClient.getOIDCClientMetadata()),
			true,
			trustedClient);
	}
}
