/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;


/**
 * Authorisation code grant (RFC 6749, section 4.1.3), with the optional
 * PKCE code verifier (RFC 7636, section 4.5).
 */
@Immutable
public class AuthorizationCodeGrant extends AuthorizationGrant {


	/**
	 * The authorisation code.
	 */
	private final AuthorizationCode code;


	/**
	 * The redirection URI, {@code null} if not specified.
	 */
	private final URI redirectURI;


	/**
	 * The code verifier, {@code null} if not specified.
	 */
	private final CodeVerifier codeVerifier;


	/**
	 * Creates a new authorisation code grant.
	 *
	 * @param code         The code. Must not be {@code null}.
	 * @param redirectURI  The redirection URI, {@code null} if not
	 *                     specified.
	 * @param codeVerifier The PKCE code verifier, {@code null} if not
	 *                     specified.
	 */
	public AuthorizationCodeGrant(final AuthorizationCode code, final URI redirectURI, final CodeVerifier codeVerifier) {
		super(GrantType.AUTHORIZATION_CODE);
		if (code == null) {
			throw new IllegalArgumentException("The authorization code must not be null");
		}
		this.code = code;
		this.redirectURI = redirectURI;
		this.codeVerifier = codeVerifier;
	}


	/**
	 * Returns the authorisation code.
	 *
	 * @return The code.
	 */
	public AuthorizationCode getAuthorizationCode() {
		return code;
	}


	/**
	 * Returns the redirection URI.
	 *
	 * @return The redirection URI, {@code null} if not specified.
	 */
	public URI getRedirectionURI() {
		return redirectURI;
	}


	/**
	 * Returns the PKCE code verifier.
	 *
	 * @return The code verifier, {@code null} if not specified.
	 */
	public CodeVerifier getCodeVerifier() {
		return codeVerifier;
	}


	@Override
	public Map<String,List<String>> toParameters() {
		Map<String,List<String>> params = new LinkedHashMap<>();
		params.put("grant_type", Collections.singletonList(getType().getValue()));
		params.put("code", Collections.singletonList(code.getValue()));
		if (redirectURI != null) {
			params.put("redirect_uri", Collections.singletonList(redirectURI.toString()));
		}
		if (codeVerifier != null) {
			params.put("code_verifier", Collections.singletonList(codeVerifier.getValue()));
		}
		return params;
	}


	/**
	 * Parses an authorisation code grant from the token request
	 * parameters.
	 *
	 * @param params The parameters. Must not be {@code null}.
	 *
	 * @return The grant.
	 *
	 * @throws ParseException If a parameter is missing or invalid.
	 */
	public static AuthorizationCodeGrant parse(final Map<String,List<String>> params)
		throws ParseException {

		// Unlike the SDK, which first checks that grant_type is authorization_code and otherwise
		// throws with unsupported_grant_type, this stub ignores grant_type.
		AuthorizationCode code = new AuthorizationCode(required(params, "code"));
		URI redirectURI = null;
		String v = first(params, "redirect_uri");
		if (v != null) {
			try {
				redirectURI = new URI(v);
			} catch (URISyntaxException e) {
				String msg = "Invalid redirect_uri parameter: " + e.getMessage();
				throw new ParseException(msg, OAuth2Error.INVALID_REQUEST.appendDescription(": " + msg), e);
			}
		}
		CodeVerifier codeVerifier = null;
		v = first(params, "code_verifier");
		if (v != null) {
			try {
				codeVerifier = new CodeVerifier(v);
			} catch (IllegalArgumentException e) {
				// Reported as a grant that fails verification
				String msg = "Illegal code verifier";
				throw new ParseException(msg, OAuth2Error.INVALID_GRANT.appendDescription(": " + msg), e);
			}
		}
		return new AuthorizationCodeGrant(code, redirectURI, codeVerifier);
	}
}
