package com.nimbusds.openid.connect.provider.federation.reg;

import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.federation.reg.store.FederationClientIndex;
import com.nimbusds.openid.connect.provider.federation.trust.TrustedFederationClient;
import com.nimbusds.openid.connect.provider.reg.InternalClientRegistration;
import com.nimbusds.openid.connect.provider.reg.PreferredClientIDInUseException;
import com.nimbusds.openid.connect.provider.reg.access.Authorization;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * OpenID Connect Federation automatic client registry.
 */
@ThreadSafe
public class FederationAutomaticClientRegistry extends FederationClientRegistry {
	
	
	/**
	 * Default authorisation for automatically registered Federation RPs.
	 */
	public static final Authorization REG_AUTHORIZATION = new Authorization(
		Set.of(GrantType.AUTHORIZATION_CODE, GrantType.REFRESH_TOKEN, GrantType.IMPLICIT),
		null,
		false,
		false,
		true,
		false,
		false
	);
	
	
	/**
	 * Creates a new OpenID Connect Federation automatic client
	 * registry.
	 *
	 * @param clientReg   The internal client registration. Must not be
	 *                    {@code null}.
	 * @param clientIndex The federation client index. Must not be
	 *                    {@code null}.
	 */
	public FederationAutomaticClientRegistry(final InternalClientRegistration clientReg,
						 final FederationClientIndex clientIndex) {
		super(ClientRegistrationType.AUTOMATIC, clientReg, clientIndex);
	}
	
	
	/**
	 * Registers the specified trusted client metadata as an automatic
	 * registered client.
	 *
	 * @param trustedClient The trusted federation client metadata. Must
	 *                      not be {@code null}.
	 * @param tenantCtx     The tenant context. Must not be {@code null}.
	 *
	 * @return The registered client info.
	 *
	 * @throws FederationClientAlreadyRegisteredException If the client
	 *                                                    is already
	 *                                                    registered.
	 * @throws GeneralException                           If the client
	 *                                                    couldn't be
	 *                                                    registered for
	 *                                                    an internal
	 *                                                    server error
	 *                                                    or invalid
	 *                                                    client
	 *                                                    metadata.
	 */
	public OIDCClientInformation registerAutomatic(final TrustedFederationClient trustedClient,
						       final TenantContext tenantCtx)
		throws FederationClientAlreadyRegisteredException, GeneralException {
		
		// The leaf configuration of the trust chain is the RP's own entity statement, so its
		// entity ID identifies the client.
		EntityID rpEID = trustedClient.getTrustChain().getLeafConfiguration().getEntityID();
		
		ProviderLoggers.FED_REGISTRATION.info(
			"[OP8018]{} Received automatic registration request from {} with authorities {}",
			LogUtils.log(tenantCtx),
			rpEID,
			trustedClient.getTrustChain().getLeafConfiguration().getClaimsSet().getAuthorityHints());
		
		
		// Apply (effective) metadata RP policy
		OIDCClientMetadata clientMetadata = EffectiveRPMetadataPolicy.resolve(trustedClient, tenantCtx);
		
		
		// The preferred client ID being the RP entity ID
		clientMetadata.setCustomField("preferred_client_id", rpEID.getValue());
		
		// Try to register metadata
		OIDCClientInformation clientInfo;
		
		try {
			// Registration is under REG_AUTHORIZATION, which permits only the code, refresh token
			// and implicit grants.
			clientInfo = clientReg.registerClient(clientMetadata, REG_AUTHORIZATION, false, tenantCtx);
			
		} catch (PreferredClientIDInUseException e) {
			
			// The preferred client ID equals the entity ID, so this exception means the entity was
			// already registered automatically.
			ProviderLoggers.FED_REGISTRATION.info(
				"[OP8024]{} Automatic client already registered: {}",
				LogUtils.log(tenantCtx),
				trustedClient);
			// Callers receive a dedicated exception here, not a GeneralException, so they can
			// treat a repeat registration apart from invalid metadata.
			throw new FederationClientAlreadyRegisteredException(rpEID);
			
		} catch (InvalidRegistrationException e) {
			
			ProviderLoggers.FED_REGISTRATION.info(
				"[OP8015]{} Couldn't register {} as automatic client: {}",
				LogUtils.log(tenantCtx),
				trustedClient,
				e.getMessage());
			
			throw new GeneralException(OAuth2Error.INVALID_REQUEST.setDescription("Invalid client metadata: " + e.getMessage()));
		}
		
		// The registered client ID must be the entity ID requested above as preferred_client_id.
		// This is checked only when assertions are on.
		assert rpEID.toClientID().equals(clientInfo.getID());
		
		// Registration success, index and log
		indexFederationClient(trustedClient.getTrustChain(), clientInfo, tenantCtx);
		
		return clientInfo;
	}
}
