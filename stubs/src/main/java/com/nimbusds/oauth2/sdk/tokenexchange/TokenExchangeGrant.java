/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.tokenexchange;


import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Token;
import com.nimbusds.oauth2.sdk.token.TokenTypeURI;
import com.nimbusds.oauth2.sdk.token.TypelessAccessToken;
import com.nimbusds.oauth2.sdk.token.TypelessToken;


/**
 * Token exchange grant (RFC 8693, section 2.1): a subject token with its
 * type, an optional actor token with its type, an optional requested token
 * type and optional audiences.
 */
@Immutable
public class TokenExchangeGrant extends AuthorizationGrant {


	/**
	 * The subject token.
	 */
	private final Token subjectToken;


	/**
	 * The subject token type.
	 */
	private final TokenTypeURI subjectTokenType;


	/**
	 * The actor token, {@code null} if none.
	 */
	private final Token actorToken;


	/**
	 * The actor token type, {@code null} if none.
	 */
	private final TokenTypeURI actorTokenType;


	/**
	 * The requested token type, {@code null} if not specified.
	 */
	private final TokenTypeURI requestedTokenType;


	/**
	 * The audiences, {@code null} if not specified.
	 */
	private final List<Audience> audience;


	/**
	 * Creates a new token exchange grant.
	 *
	 * @param subjectToken       The subject token. Must not be
	 *                           {@code null}.
	 * @param subjectTokenType   The subject token type. Must not be
	 *                           {@code null}.
	 * @param actorToken         The actor token, {@code null} if none.
	 * @param actorTokenType     The actor token type, {@code null} if
	 *                           none.
	 * @param requestedTokenType The requested token type, {@code null}
	 *                           if not specified.
	 * @param audience           The audiences, {@code null} if not
	 *                           specified.
	 */
	public TokenExchangeGrant(final Token subjectToken,
				  final TokenTypeURI subjectTokenType,
				  final Token actorToken,
				  final TokenTypeURI actorTokenType,
				  final TokenTypeURI requestedTokenType,
				  final List<Audience> audience) {
		super(GrantType.TOKEN_EXCHANGE);
		if (subjectToken == null || subjectTokenType == null) {
			throw new IllegalArgumentException("The subject token and its type must not be null");
		}
		if (actorToken != null && actorTokenType == null) {
			throw new IllegalArgumentException("The actor token type must be specified with an actor token");
		}
		this.subjectToken = subjectToken;
		this.subjectTokenType = subjectTokenType;
		this.actorToken = actorToken;
		this.actorTokenType = actorTokenType;
		this.requestedTokenType = requestedTokenType;
		this.audience = audience;
	}


	/**
	 * Returns the subject token.
	 *
	 * @return The subject token.
	 */
	public Token getSubjectToken() {
		return subjectToken;
	}


	/**
	 * Returns the subject token type.
	 *
	 * @return The subject token type.
	 */
	public TokenTypeURI getSubjectTokenType() {
		return subjectTokenType;
	}


	/**
	 * Returns the actor token.
	 *
	 * @return The actor token, {@code null} if none.
	 */
	public Token getActorToken() {
		return actorToken;
	}


	/**
	 * Returns the actor token type.
	 *
	 * @return The actor token type, {@code null} if none.
	 */
	public TokenTypeURI getActorTokenType() {
		return actorTokenType;
	}


	/**
	 * Returns the audiences.
	 *
	 * @return The audiences, {@code null} if not specified.
	 */
	public List<Audience> getAudience() {
		return audience;
	}


	@Override
	public Map<String,List<String>> toParameters() {
		Map<String,List<String>> params = new LinkedHashMap<>();
		params.put("grant_type", Collections.singletonList(getType().getValue()));
		params.put("subject_token", Collections.singletonList(subjectToken.getValue()));
		params.put("subject_token_type", Collections.singletonList(subjectTokenType.toString()));
		if (actorToken != null) {
			params.put("actor_token", Collections.singletonList(actorToken.getValue()));
			params.put("actor_token_type", Collections.singletonList(actorTokenType.toString()));
		}
		if (requestedTokenType != null) {
			params.put("requested_token_type", Collections.singletonList(requestedTokenType.toString()));
		}
		if (audience != null) {
			params.put("audience", Audience.toStringList(audience));
		}
		return params;
	}


	/**
	 * Returns the single non-blank value of a parameter.
	 */
	private static String first(final Map<String,List<String>> params, final String name) {
		List<String> values = params.get(name);
		if (values == null || values.isEmpty()) {
			return null;
		}
		String v = values.get(0);
		return v == null || v.isBlank() ? null : v;
	}


	/**
	 * Creates a token of the specified type.
	 */
	private static Token createToken(final String value, final TokenTypeURI type) {
		if (TokenTypeURI.ACCESS_TOKEN.equals(type)) {
			return new TypelessAccessToken(value);
		}
		if (TokenTypeURI.REFRESH_TOKEN.equals(type)) {
			return new RefreshToken(value);
		}
		return new TypelessToken(value);
	}


	/**
	 * Returns an invalid request parse exception.
	 */
	private static ParseException invalidRequest(final String msg) {
		return new ParseException(msg, OAuth2Error.INVALID_REQUEST.appendDescription(": " + msg));
	}


	/**
	 * Parses a token exchange grant from the token request parameters.
	 *
	 * @param params The parameters. Must not be {@code null}.
	 *
	 * @return The grant.
	 *
	 * @throws ParseException If a parameter is missing or invalid.
	 */
	public static TokenExchangeGrant parse(final Map<String,List<String>> params)
		throws ParseException {

		String subjectTokenString = first(params, "subject_token");
		if (subjectTokenString == null) {
			throw invalidRequest("Missing or empty subject_token parameter");
		}
		String s = first(params, "subject_token_type");
		if (s == null) {
			throw invalidRequest("Missing or empty subject_token_type parameter");
		}
		TokenTypeURI subjectTokenType = TokenTypeURI.parse(s);

		Token actorToken = null;
		TokenTypeURI actorTokenType = null;
		String actorTokenString = first(params, "actor_token");
		s = first(params, "actor_token_type");
		if (actorTokenString != null) {
			if (s == null) {
				throw invalidRequest("Missing actor_token_type parameter");
			}
			actorTokenType = TokenTypeURI.parse(s);
			actorToken = createToken(actorTokenString, actorTokenType);
		} else if (s != null) {
			throw invalidRequest("The actor_token_type parameter must not be present without actor_token");
		}

		TokenTypeURI requestedTokenType = null;
		s = first(params, "requested_token_type");
		if (s != null) {
			requestedTokenType = TokenTypeURI.parse(s);
		}

		List<Audience> audience = null;
		List<String> values = params.get("audience");
		if (values != null && ! values.isEmpty()) {
			audience = new ArrayList<>();
			for (String v: values) {
				if (v != null && ! v.isBlank()) {
					audience.add(new Audience(v));
				}
			}
		}

		return new TokenExchangeGrant(createToken(subjectTokenString, subjectTokenType), subjectTokenType,
			actorToken, actorTokenType, requestedTokenType, audience);
	}
}
