package com.nimbusds.openid.connect.provider.reg.validation;

import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ResponseType;

import java.util.HashSet;
import java.util.Set;

/**
 * Adjusts the response types of a client to its grant types: response
 * types that need a grant type the client doesn't have are removed, and a
 * client with the {@code authorization_code} or {@code implicit} grant but
 * no response type for it gets the default one ({@code code}, respectively
 * {@code id_token} and {@code id_token token}).
 */
final class ResponseTypeValidator {
	
	
	/**
	 * Adjusts the specified response types to the grant types.
	 *
	 * @param grantTypes    The grant types. Must not be {@code null}.
	 * @param responseTypes The response types. Must not be {@code null}.
	 *
	 * @return The adjusted response types, a new mutable set.
	 */
	static Set<ResponseType> adjust(final Set<GrantType> grantTypes, final Set<ResponseType> responseTypes) {
		
		// Builds a new set, so the caller's response types are left unchanged.
		Set<ResponseType> out = new HashSet<>();
		
		boolean hasCodeRT = false;
		boolean hasImplicitRT = false;
		
		for (ResponseType rt: responseTypes) {
			Set<GrantType> needed = GrantTypeValidator.neededGrantTypes(rt);
			// A response type is kept only if the client has every grant it needs, e.g. "code
			// id_token" needs both grants.
			if (grantTypes.containsAll(needed)) {
				out.add(rt);
				// Records whether the kept response types already cover each grant, so defaults
				// are added only when a grant has none.
				hasCodeRT = hasCodeRT || needed.contains(GrantType.AUTHORIZATION_CODE);
				hasImplicitRT = hasImplicitRT || needed.contains(GrantType.IMPLICIT);
			}
		}
		
		// A client with the code grant but no kept code-based response type gets "code".
		if (grantTypes.contains(GrantType.AUTHORIZATION_CODE) && ! hasCodeRT) {
			out.add(ResponseType.CODE);
		}
		
		// A client with the implicit grant but no kept implicit response type gets both "id_token"
		// and "id_token token".
		if (grantTypes.contains(GrantType.IMPLICIT) && ! hasImplicitRT) {
			out.add(ResponseType.IDTOKEN);
			out.add(ResponseType.IDTOKEN_TOKEN);
		}
		
		return out;
	}
	
	
	/**
	 * Prevents instantiation.
	 */
	private ResponseTypeValidator() { }
}
