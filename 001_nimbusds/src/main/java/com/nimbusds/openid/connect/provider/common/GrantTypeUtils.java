package com.nimbusds.openid.connect.provider.common;

import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.openid.connect.sdk.OIDCResponseTypeValue;

import java.util.HashSet;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Grant types utilities.
 */
public final class GrantTypeUtils {


	/**
	 * Infers the grant types to associate with the specified response
	 * types.
	 *
	 * <p>Only the following response types and associated grant types
	 * are inferred:
	 *
	 * <ul>
	 *     <li>{@code code} -> {@code authorization_code}
	 *     <li>{@code token} -> {@code implicit}
	 *     <li>{@code id_token} -> {@code implicit}
	 * </ul>
	 *
	 * @param rts The response types. May be {@code null}.
	 *
	 * @return The grant types inferred from the response types.
	 */
	public static Set<GrantType> inferGrantTypes(final @Nullable Set<ResponseType> rts) {

		// A new mutable set is returned on every call, empty when rts is null.
		Set<GrantType> grantTypes = new HashSet<>();

		if (rts == null) {
			return grantTypes;
		}

		for (ResponseType responseType: rts) {

			// A combined type such as "code id_token" adds both authorization_code and implicit.
			if (responseType.contains(ResponseType.Value.CODE)) {
				grantTypes.add(GrantType.AUTHORIZATION_CODE);
			}

			if (responseType.contains(ResponseType.Value.TOKEN) ||
			    responseType.contains(OIDCResponseTypeValue.ID_TOKEN)) {
				grantTypes.add(GrantType.IMPLICIT);
			}
		}

		return grantTypes;
	}


	/**
	 * Private constructor.
	 */
	private GrantTypeUtils() {}
}
