/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.ciba;


import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import net.jcip.annotations.Immutable;


/**
 * CIBA grant, {@code urn:openid:params:grant-type:ciba} with the
 * {@code auth_req_id} (OpenID CIBA Core, section 10.1).
 */
@Immutable
public class CIBAGrant extends AuthorizationGrant {


	/**
	 * The authentication request ID.
	 */
	private final AuthRequestID authRequestID;


	/**
	 * Creates a new CIBA grant.
	 *
	 * @param authRequestID The authentication request ID. Must not be
	 *                      {@code null}.
	 */
	public CIBAGrant(final AuthRequestID authRequestID) {

		super(GrantType.CIBA);
		if (authRequestID == null) {
			throw new IllegalArgumentException("The auth_req_id must not be null");
		}
		this.authRequestID = authRequestID;
	}


	/**
	 * Returns the authentication request ID.
	 *
	 * @return The {@code auth_req_id}.
	 */
	public AuthRequestID getAuthRequestID() {

		return authRequestID;
	}


	@Override
	public Map<String,List<String>> toParameters() {

		Map<String,List<String>> params = new LinkedHashMap<>();
		params.put("grant_type", List.of(GrantType.CIBA.getValue()));
		params.put("auth_req_id", List.of(authRequestID.getValue()));
		return params;
	}


	/**
	 * Parses a CIBA grant from the token request form parameters.
	 *
	 * @param params The parameters. Must not be {@code null}.
	 *
	 * @return The grant.
	 *
	 * @throws ParseException If the grant type or the
	 *                        {@code auth_req_id} is missing or invalid.
	 */
	public static CIBAGrant parse(final Map<String,List<String>> params)
		throws ParseException {

		List<String> grantType = params.get("grant_type");
		if (grantType == null || grantType.size() != 1 || ! GrantType.CIBA.getValue().equals(grantType.get(0))) {
			throw new ParseException("The grant_type must be " + GrantType.CIBA.getValue(), OAuth2Error.UNSUPPORTED_GRANT_TYPE);
		}

		List<String> id = params.get("auth_req_id");
		if (id == null || id.isEmpty() || id.get(0) == null || id.get(0).isBlank()) {
			throw new ParseException("Missing or empty auth_req_id parameter", OAuth2Error.INVALID_REQUEST);
		}
		if (id.size() > 1) {
			throw new ParseException("Multiple auth_req_id parameters", OAuth2Error.INVALID_REQUEST);
		}

		return new CIBAGrant(new AuthRequestID(id.get(0)));
	}


	@Override
	public boolean equals(final Object o) {

		return o instanceof CIBAGrant && authRequestID.equals(((CIBAGrant) o).authRequestID);
	}


	@Override
	public int hashCode() {

		return authRequestID.hashCode();
	}
}
