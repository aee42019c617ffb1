package com.nimbusds.openid.connect.provider.token.introspection;

import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.common.json.JSON;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.TokenIntrospectionSuccessResponse;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * JWT token introspection response utilities.
 */
public class JWTResponseUtils {

	
	/**
	 * The content type when requesting JWT response.
	 */
	static final ContentType CONTENT_TYPE = new ContentType("application", "token-introspection+jwt", ContentType.Parameter.CHARSET_UTF_8);


	/**
	 * The legacy content type when requesting JWT response.
	 */
	static final ContentType CONTENT_TYPE_LEGACY = new ContentType("application", "jwt", ContentType.Parameter.CHARSET_UTF_8);


	/**
	 * Checks if the specified HTTP request matches the content type in
	 * its 'Accept' header.
	 *
	 * @param contentType The content type. Must not be {@code null}.
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 *
	 * @return {@code true} if the content type matches, else 
	 *         {@code false}.
	 */
	static boolean matchesAcceptHeader(final ContentType contentType, final HTTPRequest httpRequest) {

		// A missing or blank Accept header never selects the JWT response.
		if (StringUtils.isBlank(httpRequest.getAccept())) {
			return false;
		}

		ContentType accept;
		try {
			// Only a single media type is parsed; a list of several types fails to parse and gives
			// false.
			accept = ContentType.parse(httpRequest.getAccept().trim());

		} catch (ParseException e) {
			return false;
		}

		return contentType.matches(accept);
	}


	/**
	 * Returns a JWT response for the specified HTTP request.
	 *
	 * @param issuer       The issuer. Must not be {@code null}.
	 * @param audience     The audience. Must not be {@code null}.
	 * @param response     The token introspection response. Must not be 
	 *                     {@code null}.
	 * @param jwtType      The type of the JWT.
	 * @param jwtSigner    The JWT signer. Must not be {@code null}.
	 *
	 * @return The HTTP response.
	 */
	static HTTPResponse toHTTPResponseWithJWT(final Issuer issuer,
					   final Audience audience,
					   final TokenIntrospectionSuccessResponse response,
					   final JOSEObjectType jwtType,
					   final JWTSigner jwtSigner) {

		// Only enforced when assertions are enabled; a null issuer or audience would otherwise
		// fail inside the claims builder.
		assert issuer != null;
		assert audience != null;

		// Create the JWT claims set
		JWTClaimsSet jwtClaimsSet = new JWTClaimsSet.Builder()
			.issuer(issuer.getValue())
			.audience(audience.getValue())
			.issueTime(new Date())
			.claim("token_introspection", response.toJSONObject())
			.build();

		// Sign the JWT
		SignedJWT jwt = jwtSigner.sign(jwtType, jwtClaimsSet);

		// Create the HTTP 200 OK response
		HTTPResponse httpResponse = new HTTPResponse(HTTPResponse.SC_OK);

		// The response type always matches this variant, whatever the request's Accept header
		// held.
		httpResponse.setEntityContentType(CONTENT_TYPE);
		httpResponse.setBody(jwt.serialize());

		return httpResponse;
	}


	/**
	 * Returns a JWT response for the specified HTTP request (legacy
	 * variant).
	 *
	 * @param issuer       The issuer. Must not be {@code null}.
	 * @param audience     The audience. Must not be {@code null}.
	 * @param response     The token introspection response. Must not be 
	 *                     {@code null}.
	 * @param jwtType      The type of the JWT.
	 * @param jwtSigner    The JWT signer. Must not be {@code null}.
	 *
	 * @return The HTTP response.
	 */
	static HTTPResponse toLegacyHTTPResponseWithJWT(final Issuer issuer,
							final Audience audience,
							final TokenIntrospectionSuccessResponse response,
							final JOSEObjectType jwtType,
							final JWTSigner jwtSigner) {

		assert issuer != null;
		assert audience != null;

		// Generate the JWT claims set
		JWTClaimsSet jwtClaimsSet;
		try {
			// In the legacy form the introspection members become top-level JWT claims; a member
			// that is not a valid JWT claim type aborts the response.
			jwtClaimsSet = JWTClaimsSet.parse(JSON.toJSON(response.toJSONObject()));

		} catch (ParseException e) {

			throw new ProviderException(e.getMessage(), e);
		}
		// Issuer, audience and issue time are set after the merge, so they replace any same-named
		// members from the introspection result.
		jwtClaimsSet = new JWTClaimsSet.Builder(jwtClaimsSet)
			.issuer(issuer.getValue())
			.audience(audience.getValue())
			.issueTime(new Date())
			.build();

		// Sign the JWT
		SignedJWT jwt = jwtSigner.sign(jwtType, jwtClaimsSet);

		// Create the HTTP 200 OK response
		HTTPResponse httpResponse = new HTTPResponse(HTTPResponse.SC_OK);

		// The legacy variant answers with plain application/jwt so older clients asking for it
		// still match.
		httpResponse.setEntityContentType(CONTENT_TYPE_LEGACY);
		httpResponse.setBody(jwt.serialize());

		return httpResponse;
	}
}
