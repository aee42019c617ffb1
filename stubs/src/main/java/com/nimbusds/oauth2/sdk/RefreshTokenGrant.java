/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

import com.nimbusds.oauth2.sdk.token.RefreshToken;


/**
 * Refresh token grant (RFC 6749, section 6).
 */
@Immutable
public class RefreshTokenGrant extends AuthorizationGrant {


	/**
	 * The refresh token.
	 */
	private final RefreshToken refreshToken;


	/**
	 * Creates a new grant.
	 *
	 * @param refreshToken The refresh token. Must not be {@code null}.
	 */
	public RefreshTokenGrant(final RefreshToken refreshToken) {
		super(GrantType.REFRESH_TOKEN);
		if (refreshToken == null) {
			throw new IllegalArgumentException("The refresh token must not be null");
		}
		this.refreshToken = refreshToken;
	}


	/**
	 * Returns the refresh token.
	 *
	 * @return The refresh token.
	 */
	public RefreshToken getRefreshToken() {
		return refreshToken;
	}


	@Override
	public Map<String,List<String>> toParameters() {
		Map<String,List<String>> params = new LinkedHashMap<>();
		params.put("grant_type", Collections.singletonList(getType().getValue()));
		params.put("refresh_token", Collections.singletonList(refreshToken.getValue()));
		return params;
	}


	/**
	 * Parses the grant from the token request parameters.
	 *
	 * @param params The parameters. Must not be {@code null}.
	 *
	 * @return The grant.
	 *
	 * @throws ParseException If a parameter is missing or invalid.
	 */
	public static RefreshTokenGrant parse(final Map<String,List<String>> params)
		throws ParseException {
		String value = required(params, "refresh_token");
		return new RefreshTokenGrant(new RefreshToken(value));
	}
}
