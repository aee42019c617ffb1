/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;


/**
 * JWT bearer assertion grant (RFC 7523, section 2.1).
 */
@Immutable
public class JWTBearerGrant extends AuthorizationGrant {


	/**
	 * The JWT assertion.
	 */
	private final JWT assertion;


	/**
	 * Creates a new grant.
	 *
	 * @param assertion The JWT assertion. Must not be {@code null}.
	 */
	public JWTBearerGrant(final JWT assertion) {
		super(GrantType.JWT_BEARER);
		if (assertion == null) {
			throw new IllegalArgumentException("The JWT assertion must not be null");
		}
		this.assertion = assertion;
	}


	/**
	 * Returns the JWT assertion.
	 *
	 * @return The JWT assertion.
	 */
	public JWT getJWTAssertion() {
		return assertion;
	}


	@Override
	public Map<String,List<String>> toParameters() {
		Map<String,List<String>> params = new LinkedHashMap<>();
		params.put("grant_type", Collections.singletonList(getType().getValue()));
		params.put("assertion", Collections.singletonList(assertion.serialize()));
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
	public static JWTBearerGrant parse(final Map<String,List<String>> params)
		throws ParseException {
		// Unlike the library, grant_type is not checked here; the library's parse rejects a
		// missing or other grant type.
		String value = required(params, "assertion");
		return new JWTBearerGrant(parseJWT(value));
	}


	/**
	 * Parses a JWT assertion.
	 */
	private static JWT parseJWT(final String value)
		throws ParseException {
		try {
			return JWTParser.parse(value);
		} catch (java.text.ParseException e) {
			String msg = "Illegal JWT assertion: " + e.getMessage();
			throw new ParseException(msg, OAuth2Error.INVALID_GRANT.appendDescription(": " + msg), e);
		}
	}
}
