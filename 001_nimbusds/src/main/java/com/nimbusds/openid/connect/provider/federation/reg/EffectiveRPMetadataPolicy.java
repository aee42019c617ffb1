/*
 * Builds a trusted federation relying party's effective client metadata. It first combines the
 * relying-party metadata policies along the RP's trust chain, then applies the combined policy to
 * the RP's own metadata. A failure at either step is logged with the tenant and the RP's entity
 * ID, then rethrown as a GeneralException carrying an invalid_request error.
 */
package com.nimbusds.openid.connect.provider.federation.reg;

import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.federation.trust.TrustedFederationClient;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityType;
import com.nimbusds.openid.connect.sdk.federation.policy.MetadataPolicy;
import com.nimbusds.openid.connect.sdk.federation.policy.language.PolicyViolationException;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

public class EffectiveRPMetadataPolicy {
	
	
	static OIDCClientMetadata resolve(final TrustedFederationClient trustedClient,
					  final TenantContext tenantCtx)
		throws GeneralException {
				
		EntityID rpEID = trustedClient.getTrustChain().getLeafConfiguration().getEntityID();
		
		MetadataPolicy effectiveMetadataRPPolicy;
		
		try {
			// Conflicting policies between statements in the chain surface here as
			// PolicyViolationException, before any metadata is touched.
			effectiveMetadataRPPolicy = trustedClient.getTrustChain().resolveCombinedMetadataPolicy(EntityType.OPENID_RELYING_PARTY);
		} catch (PolicyViolationException e) {
			
			ProviderLoggers.FED_REGISTRATION.info("[OP8050]{} Couldn't combine metadata RP policy for entity {}: {}", LogUtils.log(tenantCtx), rpEID, e.getMessage());
			throw new GeneralException(OAuth2Error.INVALID_REQUEST.setDescription("Federation metadata combination failed: " + e.getMessage()));
		}
		
		ProviderLoggers.FED_REGISTRATION.info("[OP8051]{} Effective metadata RP policy for entity {}: {}", LogUtils.log(tenantCtx), rpEID, effectiveMetadataRPPolicy.toJSONString());
		
		try {
			// The metadata goes through JSON: the policy is applied to its JSON object, which is
			// then reparsed. A result that breaks a policy or no longer parses as client metadata
			// is rejected below.
			return OIDCClientMetadata.parse(effectiveMetadataRPPolicy.apply(trustedClient.getOIDCClientMetadata().toJSONObject()));
			
		} catch (PolicyViolationException | com.nimbusds.oauth2.sdk.ParseException e) {
			
			ProviderLoggers.FED_REGISTRATION.info("[OP8052]{} Couldn't apply combined metadata RP policy for entity {}: {}", LogUtils.log(tenantCtx), rpEID, e.getMessage());
			throw new GeneralException(OAuth2Error.INVALID_REQUEST.setDescription("Federation metadata RP policy application failed: " + e.getMessage()));
		}
	}
}
