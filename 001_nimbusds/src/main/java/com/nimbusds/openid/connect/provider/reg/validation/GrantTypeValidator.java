package com.nimbusds.openid.connect.provider.reg.validation;

import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.openid.connect.sdk.OIDCResponseTypeValue;

import java.util.HashSet;
import java.util.Set;

/**
 * Adjusts the grant types of a client to its response types, as set out in
 * OpenID Connect Dynamic Client Registration 1.0, section 2: a response type
 * with {@code code} needs the {@code authorization_code} grant, a response
 * type with {@code token} or {@code id_token} needs the {@code implicit}
 * grant.
 */
final class GrantTypeValidator {
	
	
	/**
	 * Returns the grant types that the specified response type needs.
	 *
	 * @param rt The response type. Must not be {@code null}.
	 *
	 * @return The needed grant types.
	 */
	static Set<GrantType> neededGrantTypes(final ResponseType rt) {
		
		Set<GrantType> gts = new HashSet<>();
		
		// A response type is a set of values, so a combined one such as "code id_token" needs both
		// grants.
		for (ResponseType.Value v: rt) {
			if (ResponseType.Value.CODE.equals(v)) {
				gts.add(GrantType.AUTHORIZATION_CODE);
			} else if (ResponseType.Value.TOKEN.equals(v) || OIDCResponseTypeValue.ID_TOKEN.equals(v)) {
				gts.add(GrantType.IMPLICIT);
			}
		}
		
		return gts;
	}
	
	
	/**
	 * Adds the grant types needed by the specified response types.
	 *
	 * @param grantTypes    The grant types. Must not be {@code null}.
	 * @param responseTypes The response types. Must not be {@code null}.
	 *
	 * @return The adjusted grant types, a new mutable set.
	 */
	static Set<GrantType> adjust(final Set<GrantType> grantTypes, final Set<ResponseType> responseTypes) {
		
		// Works on a copy so the caller's set is left unchanged. Grant types are only ever added
		// here, never removed.
		Set<GrantType> out = new HashSet<>(grantTypes);
		
		for (ResponseType rt: responseTypes) {
			out.addAll(neededGrantTypes(rt));
		}
		
		return out;
	}
	
	
	/**
	 * Prevents instantiation.
	 */
	private GrantTypeValidator() { }
}
