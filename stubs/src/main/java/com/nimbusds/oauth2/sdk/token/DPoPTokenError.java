/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.token;


import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.Scope;


/**
 * DPoP token error of a protected resource (RFC 9449, section 7.1), with
 * its {@code WWW-Authenticate} header and the accepted DPoP proof
 * algorithms.
 */
@Immutable
public class DPoPTokenError extends ErrorObject {


	private static final long serialVersionUID = 1L;


	/**
	 * The request has no access token: no error code.
	 */
	public static final DPoPTokenError MISSING_TOKEN = new DPoPTokenError(null, null, 401, null, null);


	/**
	 * Malformed request.
	 */
	public static final DPoPTokenError INVALID_REQUEST = new DPoPTokenError("invalid_request", "Invalid request", 400, null, null);


	/**
	 * Expired, revoked, malformed or otherwise invalid access token.
	 */
	public static final DPoPTokenError INVALID_TOKEN = new DPoPTokenError("invalid_token", "Invalid access token", 401, null, null);


	/**
	 * Invalid DPoP proof.
	 */
	public static final DPoPTokenError INVALID_DPOP_PROOF = new DPoPTokenError("invalid_dpop_proof", "Invalid DPoP proof", 401, null, null);


	/**
	 * The accepted JWS algorithms, {@code null} if not specified.
	 */
	private final Set<JWSAlgorithm> jwsAlgs;


	/**
	 * Creates a new DPoP token error.
	 *
	 * @param code           The error code, {@code null} if not specified.
	 * @param description    The description, {@code null} if not
	 *                       specified.
	 * @param httpStatusCode The HTTP status code.
	 * @param uri            The error page URI, {@code null} if not
	 *                       specified.
	 * @param jwsAlgs        The accepted JWS algorithms, {@code null} if
	 *                       not specified.
	 */
	public DPoPTokenError(final String code,
			      final String description,
			      final int httpStatusCode,
			      final URI uri,
			      final Set<JWSAlgorithm> jwsAlgs) {
		super(code, description, httpStatusCode, uri);
		this.jwsAlgs = jwsAlgs != null ? Collections.unmodifiableSet(jwsAlgs) : null;
	}


	/**
	 * Returns a copy of this error with the specified accepted JWS
	 * algorithms.
	 *
	 * @param jwsAlgs The algorithms, {@code null} if not specified.
	 *
	 * @return The new error.
	 */
	public DPoPTokenError setJWSAlgorithms(final Set<JWSAlgorithm> jwsAlgs) {
		return new DPoPTokenError(getCode(), getDescription(), getHTTPStatusCode(), getURI(), jwsAlgs);
	}


	@Override
	public DPoPTokenError setDescription(final String description) {
		return new DPoPTokenError(getCode(), description, getHTTPStatusCode(), getURI(), jwsAlgs);
	}


	@Override
	public DPoPTokenError appendDescription(final String text) {
		String d = getDescription() != null ? getDescription() + text : text;
		return new DPoPTokenError(getCode(), d, getHTTPStatusCode(), getURI(), jwsAlgs);
	}


	@Override
	public DPoPTokenError setHTTPStatusCode(final int httpStatusCode) {
		return new DPoPTokenError(getCode(), getDescription(), httpStatusCode, getURI(), jwsAlgs);
	}


	@Override
	public DPoPTokenError setURI(final URI uri) {
		return new DPoPTokenError(getCode(), getDescription(), getHTTPStatusCode(), uri, jwsAlgs);
	}


	/**
	 * Returns the {@code WWW-Authenticate} header value, e.g.
	 * {@code DPoP error="invalid_token", algs="ES256 PS256"}.
	 *
	 * @return The header value.
	 */
	public String toWWWAuthenticateHeader() {
		String algs = null;
		if (jwsAlgs != null && ! jwsAlgs.isEmpty()) {
			List<String> names = new ArrayList<>();
			for (JWSAlgorithm alg: jwsAlgs) {
				names.add(alg.getName());
			}
			Collections.sort(names);
			algs = String.join(" ", names);
		}
		// This stub never puts a realm or scope in this header. The SDK's DPoP errors can hold
		// both and emit them.
		return BearerTokenError.composeWWWAuthenticateHeader(this, "DPoP", null, (Scope) null, algs);
	}
}
