/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.token;


import net.jcip.annotations.Immutable;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;


/**
 * DPoP access token (RFC 9449).
 */
@Immutable
public class DPoPAccessToken extends AccessToken {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new DPoP access token with a random value of 32 bytes.
	 */
	public DPoPAccessToken() {
		this(new com.nimbusds.oauth2.sdk.id.Identifier().getValue(), 0L, null);
	}


	/**
	 * Creates a new DPoP access token.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public DPoPAccessToken(final String value) {
		this(value, 0L, null);
	}


	/**
	 * Creates a new DPoP access token.
	 *
	 * @param value    The value. Must not be {@code null} or blank.
	 * @param lifetime The lifetime in seconds, zero if not specified.
	 * @param scope    The scope, {@code null} if not specified.
	 */
	public DPoPAccessToken(final String value, final long lifetime, final Scope scope) {
		this(value, lifetime, scope, null);
	}


	/**
	 * Creates a new DPoP access token.
	 *
	 * @param value           The value. Must not be {@code null} or blank.
	 * @param lifetime        The lifetime in seconds, zero if not
	 *                        specified.
	 * @param scope           The scope, {@code null} if not specified.
	 * @param issuedTokenType The issued token type, {@code null} if not
	 *                        specified.
	 */
	public DPoPAccessToken(final String value, final long lifetime, final Scope scope, final TokenTypeURI issuedTokenType) {
		super(AccessTokenType.DPOP, value, lifetime, scope, issuedTokenType);
	}


	/**
	 * Returns the {@code Authorization} header value:
	 * {@code DPoP <token>}.
	 */
	@Override
	public String toAuthorizationHeader() {
		return "DPoP " + getValue();
	}


	/**
	 * Parses a DPoP access token from an {@code Authorization} header
	 * value.
	 *
	 * @param header The header value, {@code null} if none.
	 *
	 * @return The access token.
	 *
	 * @throws ParseException If missing or invalid, with a
	 *                        {@link DPoPTokenError}.
	 */
	public static DPoPAccessToken parse(final String header)
		throws ParseException {
		return new DPoPAccessToken(parseAuthorizationHeader(header, "DPoP", DPoPTokenError.MISSING_TOKEN, DPoPTokenError.INVALID_REQUEST));
	}
}
