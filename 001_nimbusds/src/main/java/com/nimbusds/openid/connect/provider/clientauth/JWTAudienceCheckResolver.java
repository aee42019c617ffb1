package com.nimbusds.openid.connect.provider.clientauth;

import static com.nimbusds.openid.connect.provider.ProviderLoggers.TOKEN;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.oauth2.sdk.auth.verifier.JWTAudienceCheck;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.token.TokenEndpointConfiguration;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TID;

import net.minidev.json.JSONObject;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Utility class that resolves a client's JWT audience check.
 */
class JWTAudienceCheckResolver {
	
	
	/**
	 * Determines the configured client-specific or global JWT audience
	 * check for the specified client registration.
	 *
	 * @param clientInfo       The client registration. Must not be
	 *                         {@code null}.
	 * @param config           The token endpoint configuration, must
	 *                         not be {@code null}.
	 * @param behaviorTenant   The behavior tenant ID, {@code null} if
	 *                         not multi-tenant.
	 *
	 * @return The configured JWT audience check, {@code null} if none
	 *         is specified.
	 */
	static JWTAudienceCheck resolve(final OIDCClientInformation clientInfo,
					final TokenEndpointConfiguration config,
					final @Nullable TID behaviorTenant) {
		
		// The audience check can be overridden per client through a query on the custom "data"
		// metadata field; without data, the global setting applies.
		JSONObject data = (JSONObject) clientInfo.getOIDCMetadata().getCustomField("data");
		
		if (MapUtils.isEmpty(data)) {
			// Data not present, use fall-back
			return config.authJWTAudience;
		}
		
		String match;
		
		try {
			// A query failure is treated as a provider fault, not a client error.
			match = config.authJWTAudienceQuery.getString(data::toJSONString);
		} catch (JsonProcessingException e) {
			throw new ProviderException(e.getMessage(), e);
		}
		
		if (StringUtils.isBlank(match)) {
			// No match found, use fall-back
			return config.authJWTAudience;
		}
		
		try {
			// The match is case-insensitive: "strict" resolves to STRICT. An unknown value fails
			// loudly instead of silently falling back to the global setting.
			return JWTAudienceCheck.valueOf(match.toUpperCase());
			
		} catch (IllegalArgumentException e) {
			
			final String msg = "Illegal authentication JWT audience check value in client data: client_id=" + LogSanitizer.sanitize(clientInfo.getID()) + " query=" + config.authJWTAudienceQuery + " value=" + match;
			
			TOKEN.error("[OP6240]{} {}", behaviorTenant, msg);
			throw new ProviderException(msg);
		}
	}
	
	
	/**
	 * Prevents public instantiation.
	 */
	private JWTAudienceCheckResolver() { }
}
