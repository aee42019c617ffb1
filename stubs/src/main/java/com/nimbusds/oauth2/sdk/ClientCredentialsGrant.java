/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;


/**
 * Client credentials grant (RFC 6749, section 4.4.2).
 */
@Immutable
public class ClientCredentialsGrant extends AuthorizationGrant {


	/**
	 * Creates a new client credentials grant.
	 */
	public ClientCredentialsGrant() {
		super(GrantType.CLIENT_CREDENTIALS);
	}


	@Override
	public Map<String,List<String>> toParameters() {
		Map<String,List<String>> params = new LinkedHashMap<>();
		params.put("grant_type", Collections.singletonList(getType().getValue()));
		return params;
	}


	/**
	 * Parses the grant from the token request parameters.
	 *
	 * @param params The parameters. Must not be {@code null}.
	 *
	 * @return The grant.
	 */
	public static ClientCredentialsGrant parse(final Map<String,List<String>> params) {
		// Unlike the library, this ignores params; the library throws ParseException for a missing
		// or other grant_type.
		return new ClientCredentialsGrant();
	}
}
