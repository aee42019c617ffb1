/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.token;


import java.net.URI;

import net.jcip.annotations.Immutable;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.Scope;


/**
 * Bearer token error of a protected resource (RFC 6750, section 3), with
 * its {@code WWW-Authenticate} header.
 */
@Immutable
public class BearerTokenError extends ErrorObject {


	private static final long serialVersionUID = 1L;


	/**
	 * The request has no access token: no error code (RFC 6750, section
	 * 3.1).
	 */
	public static final BearerTokenError MISSING_TOKEN = new BearerTokenError(null, null, 401, null, null, null);


	/**
	 * Malformed request.
	 */
	public static final BearerTokenError INVALID_REQUEST = new BearerTokenError("invalid_request", "Invalid request", 400, null, null, null);


	/**
	 * Expired, revoked, malformed or otherwise invalid access token.
	 */
	public static final BearerTokenError INVALID_TOKEN = new BearerTokenError("invalid_token", "Invalid access token", 401, null, null, null);


	/**
	 * The request requires a higher scope than the token has.
	 */
	public static final BearerTokenError INSUFFICIENT_SCOPE = new BearerTokenError("insufficient_scope", "Insufficient scope", 403, null, null, null);


	/**
	 * The realm, {@code null} if not specified.
	 */
	private final String realm;


	/**
	 * The required scope, {@code null} if not specified.
	 */
	private final Scope scope;


	/**
	 * Creates a new bearer token error.
	 *
	 * @param code           The error code, {@code null} if not specified.
	 * @param description    The description, {@code null} if not
	 *                       specified.
	 * @param httpStatusCode The HTTP status code.
	 * @param uri            The error page URI, {@code null} if not
	 *                       specified.
	 * @param realm          The realm, {@code null} if not specified.
	 * @param scope          The required scope, {@code null} if not
	 *                       specified.
	 */
	public BearerTokenError(final String code,
				final String description,
				final int httpStatusCode,
				final URI uri,
				final String realm,
				final Scope scope) {
		super(code, description, httpStatusCode, uri);
		this.realm = realm;
		this.scope = scope;
	}


	/**
	 * Returns the required scope.
	 *
	 * @return The scope, {@code null} if not specified.
	 */
	public Scope getScope() {
		return scope;
	}


	@Override
	public BearerTokenError setDescription(final String description) {
		return new BearerTokenError(getCode(), description, getHTTPStatusCode(), getURI(), realm, scope);
	}


	@Override
	public BearerTokenError appendDescription(final String text) {
		String d = getDescription() != null ? getDescription() + text : text;
		return new BearerTokenError(getCode(), d, getHTTPStatusCode(), getURI(), realm, scope);
	}


	@Override
	public BearerTokenError setHTTPStatusCode(final int httpStatusCode) {
		return new BearerTokenError(getCode(), getDescription(), httpStatusCode, getURI(), realm, scope);
	}


	@Override
	public BearerTokenError setURI(final URI uri) {
		return new BearerTokenError(getCode(), getDescription(), getHTTPStatusCode(), uri, realm, scope);
	}


	/**
	 * Returns the {@code WWW-Authenticate} header value, e.g.
	 * {@code Bearer realm="example", error="invalid_token"}.
	 *
	 * @return The header value.
	 */
	public String toWWWAuthenticateHeader() {
		return composeWWWAuthenticateHeader(this, "Bearer", realm, scope, null);
	}


	/**
	 * Composes a {@code WWW-Authenticate} header value with the
	 * parameters of an error.
	 *
	 * @param error  The error.
	 * @param scheme The authentication scheme.
	 * @param realm  The realm, {@code null} if none.
	 * @param scope  The scope, {@code null} if none.
	 * @param algs   The space-delimited algorithms, {@code null} if none.
	 *
	 * @return The header value.
	 */
	static String composeWWWAuthenticateHeader(final ErrorObject error, final String scheme, final String realm, final Scope scope, final String algs) {
		StringBuilder sb = new StringBuilder(scheme);
		int n = 0;
		n = appendParam(sb, n, "realm", realm);
		n = appendParam(sb, n, "error", error.getCode());
		if (error.getCode() != null) {
			n = appendParam(sb, n, "error_description", sanitize(error.getDescription()));
			n = appendParam(sb, n, "error_uri", error.getURI() != null ? error.getURI().toString() : null);
		}
		n = appendParam(sb, n, "scope", scope != null ? scope.toString() : null);
		appendParam(sb, n, "algs", algs);
		return sb.toString();
	}


	/**
	 * Appends an auth-param.
	 */
	private static int appendParam(final StringBuilder sb, final int n, final String name, final String value) {
		if (value == null) {
			return n;
		}
		sb.append(n == 0 ? " " : ", ").append(name).append("=\"").append(value).append('"');
		return n + 1;
	}


	/**
	 * Leaves out the characters illegal in an error description.
	 */
	private static String sanitize(final String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c: s.toCharArray()) {
			if (isLegal(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
