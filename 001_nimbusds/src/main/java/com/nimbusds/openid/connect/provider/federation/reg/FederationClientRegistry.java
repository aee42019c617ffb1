package com.nimbusds.openid.connect.provider.federation.reg;

import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.jwt.util.DateUtils;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.federation.FederationConfiguration;
import com.nimbusds.openid.connect.provider.federation.reg.store.FederationClientIndex;
import com.nimbusds.openid.connect.provider.reg.InternalClientRegistration;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;
import com.nimbusds.openid.connect.sdk.federation.trust.TrustChain;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.time.Instant;

/**
 * Shared base for explicit and automatic registries. It indexes each registered client with an
 * expiry that depends on the registration type.
 */
abstract class FederationClientRegistry {
	
	/**
	 * The registration type (explicit / automatic).
	 */
	protected final ClientRegistrationType type;
	
	
	/**
	 * The internal client registration.
	 */
	protected final InternalClientRegistration clientReg;
	
	
	/**
	 * The federation client index.
	 */
	protected final FederationClientIndex clientIndex;
	
	
	/**
	 * Creates a new OpenID Connect Federation client registry.
	 *
	 * @param type        The registration type. Must not be
	 *                    {@code null}.
	 * @param clientReg   The internal client registration. Must not be
	 *                    {@code null}.
	 * @param clientIndex The federation client index. Must not be
	 *                    {@code null}.
	 */
	FederationClientRegistry(final ClientRegistrationType type,
				 final InternalClientRegistration clientReg,
				 final FederationClientIndex clientIndex) {
		
		// Only EXPLICIT and AUTOMATIC are accepted, and this is checked only when assertions are
		// enabled.
		assert ClientRegistrationType.EXPLICIT.equals(type) || ClientRegistrationType.AUTOMATIC.equals(type);
		this.type = type;
		
		assert clientReg != null;
		this.clientReg = clientReg;
		
		assert clientIndex != null;
		this.clientIndex = clientIndex;
	}
	
	
	/**
	 * Returns the dynamically registered clients index.
	 *
	 * @return The client index.
	 */
	public FederationClientIndex getFederationClientIndex() {
		return clientIndex;
	}
	
	
	/**
	 * Adds the registered client to the federation client index and
	 * logs the registration.
	 */
	void indexFederationClient(final TrustChain trustChain,
				   final OIDCClientInformation clientInfo,
				   final TenantContext tenantCtx) {
		
		Instant exp;
		
		if (ClientRegistrationType.AUTOMATIC.equals(type)) {
			FederationConfiguration config = FederationConfiguration.from(tenantCtx);
			
			// A positive configured lifetime overrides the trust chain expiry for automatic
			// clients. For example, 3600 gives an expiry one hour from now. Zero or less falls
			// back to the chain expiry.
			if (config.autoClientLifetime > 0L) {
				exp = Instant.now().plusSeconds(config.autoClientLifetime);
			} else {
				exp = trustChain.resolveExpirationTime().toInstant();
			}
			
		} else {
			exp = trustChain.resolveExpirationTime().toInstant();
		}
		
		EntityID entityID = trustChain.getLeafConfiguration().getEntityID();
		
		clientIndex.add(new FederationClient(
				entityID,
				trustChain.getTrustAnchorEntityID(),
				type,
				(entityID.toClientID().equals(clientInfo.getID())) ? null : clientInfo.getID(),
				clientInfo.getIDIssueDate().toInstant(),
				exp,
				null),
			tenantCtx.getTenantID());
		
		// The logged exp is always the trust chain expiry, even when the indexed exp came from
		// autoClientLifetime.
		ProviderLoggers.FED_REGISTRATION.info(
			"[OP8014]{} Registered entity {} as {} client with client_id={} exp={}",
			LogUtils.log(tenantCtx),
			trustChain.getLeafConfiguration().getEntityID(),
			type,
			LogSanitizer.sanitize(clientInfo.getID(), 100),
			DateUtils.toSecondsSinceEpoch(trustChain.resolveExpirationTime()));
	}
}
