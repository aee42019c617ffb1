package com.nimbusds.openid.connect.provider;

import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.tenants.manager.TenantContext;

import net.minidev.json.JSONObject;

/**
 * Factory for providing Nimbus OpenID Connect provider (OP) metadata.
 */
public interface ProviderMetadataFactory {
	
	
	/**
	 * The custom OpenID Provider metadata parameter for the request URI
	 * quota.
	 */
	String REQUEST_URI_QUOTA_PARAMETER = "request_uri_quota";
	
	
	/**
	 * Returns the Nimbus OpenID Provider metadata.
	 *
	 * @param tenantContext The current tenant context.
	 *
	 * @return The Nimbus OpenID Provider metadata, including custom
	 *         parameters.
	 */
	OIDCProviderMetadata compose(final TenantContext tenantContext);
	
	
	/**
	 * Returns the OpenID Provider metadata JSON object with any optional
	 * overlay included. The default implementation returns the composed
	 * metadata as is.
	 *
	 * @param tenantCtx The current tenant context.
	 *
	 * @return The OpenID Provider metadata JSON object.
	 */
	default JSONObject composeWithOptionalOverlay(final TenantContext tenantCtx) {
		
		// The default adds no overlay, so this returns exactly the compose() result as JSON for
		// the same tenant.
		return compose(tenantCtx).toJSONObject();
	}
}
