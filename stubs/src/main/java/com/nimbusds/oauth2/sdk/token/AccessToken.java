/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.token;


import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;


/**
 * The base class of OAuth 2.0 access tokens (RFC 6749, section 1.4): value,
 * type, optional lifetime, scope and issued token type. Two access tokens
 * are equal if their values are.
 */
public abstract class AccessToken extends Token {


	private static final long serialVersionUID = 1L;


	/**
	 * The token type.
	 */
	private final AccessTokenType type;


	/**
	 * The lifetime in seconds, zero if not specified.
	 */
	private final long lifetime;


	/**
	 * The scope, {@code null} if not specified.
	 */
	private final Scope scope;


	/**
	 * The issued token type (RFC 8693), {@code null} if not specified.
	 */
	private final TokenTypeURI issuedTokenType;


	/**
	 * Creates a new access token.
	 *
	 * @param type            The token type. Must not be {@code null}.
	 * @param value           The value. Must not be {@code null} or blank.
	 * @param lifetime        The lifetime in seconds, zero if not
	 *                        specified.
	 * @param scope           The scope, {@code null} if not specified.
	 * @param issuedTokenType The issued token type, {@code null} if not
	 *                        specified.
	 */
	protected AccessToken(final AccessTokenType type,
			      final String value,
			      final long lifetime,
			      final Scope scope,
			      final TokenTypeURI issuedTokenType) {
		super(value);
		if (type == null) {
			throw new IllegalArgumentException("The access token type must not be null");
		}
		this.type = type;
		this.lifetime = lifetime;
		this.scope = scope;
		this.issuedTokenType = issuedTokenType;
	}


	/**
	 * Returns the token type.
	 *
	 * @return The token type.
	 */
	public AccessTokenType getType() {
		return type;
	}


	/**
	 * Returns the lifetime.
	 *
	 * @return The lifetime in seconds, zero if not specified.
	 */
	public long getLifetime() {
		return lifetime;
	}


	/**
	 * Returns the scope.
	 *
	 * @return The scope, {@code null} if not specified.
	 */
	public Scope getScope() {
		return scope;
	}


	/**
	 * Returns the token response members: {@code access_token},
	 * {@code token_type}, {@code expires_in}, {@code scope} and
	 * {@code issued_token_type} where specified.
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		o.put("access_token", getValue());
		o.put("token_type", type.getValue());
		if (lifetime > 0) {
			o.put("expires_in", lifetime);
		}
		if (scope != null) {
			o.put("scope", scope.toString());
		}
		if (issuedTokenType != null) {
			o.put("issued_token_type", issuedTokenType.toString());
		}
		return o;
	}


	/**
	 * Returns the {@code Authorization} header value for the token.
	 *
	 * @return The header value.
	 */
	public abstract String toAuthorizationHeader();


	/**
	 * Two access tokens are equal if their values are.
	 */
	@Override
	public boolean equals(final Object o) {
		// Any two access tokens with the same value are equal in this stub, so a bearer and a DPoP
		// token can be equal. The SDK's bearer and DPoP tokens also require the same class.
		return o instanceof AccessToken && getValue().equals(((AccessToken) o).getValue());
	}


	@Override
	public int hashCode() {
		return getValue().hashCode();
	}


	/**
	 * Parses a bearer or DPoP access token from an {@code Authorization}
	 * header value, by its scheme.
	 *
	 * @param header The header value, {@code null} if none.
	 * @param type   The token type to assume when the header has neither
	 *               scheme, {@link AccessTokenType#BEARER} or
	 *               {@link AccessTokenType#DPOP}.
	 *
	 * @return The access token.
	 *
	 * @throws ParseException If the header is missing or invalid.
	 */
	public static AccessToken parse(final String header, final AccessTokenType type)
		throws ParseException {
		if (header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)) {
			return BearerAccessToken.parse(header);
		}
		if (header != null && header.regionMatches(true, 0, "DPoP ", 0, 5)) {
			return DPoPAccessToken.parse(header);
		}
		if (AccessTokenType.BEARER.equals(type)) {
			return BearerAccessToken.parse(header);
		}
		if (AccessTokenType.DPOP.equals(type)) {
			return DPoPAccessToken.parse(header);
		}
		throw new ParseException("Unsupported access token type: " + type);
	}


	/**
	 * Extracts the token value of an {@code Authorization} header with the
	 * specified scheme (RFC 6750, section 2.1; RFC 9449, section 7.1).
	 *
	 * @param header      The header value, {@code null} if none.
	 * @param scheme      The scheme, matched ignoring case.
	 * @param missingErr  The error for a missing token.
	 * @param invalidErr  The error for a malformed header.
	 *
	 * @return The token value.
	 *
	 * @throws ParseException If missing or malformed.
	 */
	static String parseAuthorizationHeader(final String header,
					       final String scheme,
					       final com.nimbusds.oauth2.sdk.ErrorObject missingErr,
					       final com.nimbusds.oauth2.sdk.ErrorObject invalidErr)
		throws ParseException {
		if (header == null || header.isBlank()) {
			throw new ParseException("Missing HTTP Authorization header", missingErr);
		}
		String[] parts = header.trim().split("\\s+");
		if (! parts[0].equalsIgnoreCase(scheme)) {
			throw new ParseException("Token type must be " + scheme, missingErr);
		}
		if (parts.length != 2 || parts[1].isBlank()) {
			throw new ParseException("Invalid HTTP Authorization header value", invalidErr);
		}
		return parts[1];
	}
}
