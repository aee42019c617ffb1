/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.token;


import net.jcip.annotations.Immutable;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;


/**
 * Bearer access token (RFC 6750).
 */
@Immutable
public class BearerAccessToken extends AccessToken {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new Bearer access token with a random value of 32 bytes.
	 */
	public BearerAccessToken() {
		this(new com.nimbusds.oauth2.sdk.id.Identifier().getValue(), 0L, null);
	}


	/**
	 * Creates a new Bearer access token.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public BearerAccessToken(final String value) {
		this(value, 0L, null);
	}


	/**
	 * Creates a new Bearer access token.
	 *
	 * @param value    The value. Must not be {@code null} or blank.
	 * @param lifetime The lifetime in seconds, zero if not specified.
	 * @param scope    The scope, {@code null} if not specified.
	 */
	public BearerAccessToken(final String value, final long lifetime, final Scope scope) {
		this(value, lifetime, scope, null);
	}


	/**
	 * Creates a new Bearer access token.
	 *
	 * @param value           The value. Must not be {@code null} or blank.
	 * @param lifetime        The lifetime in seconds, zero if not
	 *                        specified.
	 * @param scope           The scope, {@code null} if not specified.
	 * @param issuedTokenType The issued token type, {@code null} if not
	 *                        specified.
	 */
	public BearerAccessToken(final String value, final long lifetime, final Scope scope, final TokenTypeURI issuedTokenType) {
		super(AccessTokenType.BEARER, value, lifetime, scope, issuedTokenType);
	}


	/**
	 * Returns the {@code Authorization} header value:
	 * {@code Bearer <token>}.
	 */
	@Override
	public String toAuthorizationHeader() {
		return "Bearer " + getValue();
	}


	/**
	 * Parses a Bearer access token from an {@code Authorization} header
	 * value.
	 *
	 * @param header The header value, {@code null} if none.
	 *
	 * @return The access token.
	 *
	 * @throws ParseException If missing or invalid, with a
	 *                        {@link BearerTokenError}.
	 */
	public static BearerAccessToken parse(final String header)
		throws ParseException {
		return new BearerAccessToken(parseAuthorizationHeader(header, "Bearer", BearerTokenError.MISSING_TOKEN, BearerTokenError.INVALID_REQUEST));
	}
}
