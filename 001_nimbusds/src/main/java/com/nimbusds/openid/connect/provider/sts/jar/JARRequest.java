package com.nimbusds.openid.connect.provider.sts.jar;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.sts.AlgorithmSupport;
import com.nimbusds.openid.connect.provider.sts.Template;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.op.AuthenticationRequestDetector;

import java.net.URI;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Client STS JAR creation request.
 */
public record JARRequest(JWSAlgorithm alg,
                         Issuer iss,
                         Audience aud,
                         @Nullable AuthorizationRequest request,
                         @Nullable JSONObject parameters) {
	
	
	/**
	 * The template JSON structure.
	 */
	public static final Template TEMPLATE = new Template("JAR");
	
	
	/**
	 * Parses a JAR request.
	 *
	 * @param jsonObject The JSON object to parse. Must not be
	 *               {@code null}.
	 *
	 * @return The JAR request.
	 *
	 * @throws ParseException On a parse error.
	 */
	public static JARRequest parse(final JSONObject jsonObject)
		throws ParseException {
		
		// The template check runs first, so the field reads below operate only on a JSON object of
		// the expected shape.
		Template.ensureMatch(jsonObject, TEMPLATE);
		
		// Extract the JWT signing alg
		JWSAlgorithm jwtAlg = JWSAlgorithm.parse(JSONObjectUtils.getString(jsonObject, "alg"));
		
		// Only algorithms in the supported set are accepted. Any other parsed algorithm name is
		// refused before any other field is read.
		if (! AlgorithmSupport.JWS_ALGS.contains(jwtAlg)) {
			throw new ParseException("Unsupported private_key_jwt algorithm: " + jwtAlg);
		}
		
		Audience jwtAud = new Audience(JSONObjectUtils.getURI(jsonObject, "aud"));
		
		AuthorizationRequest authzRequest = null;
		JSONObject parameters = null;
		Issuer jwtIss;
		
		// When "request" is present, "parameters" is never read, even if it is also supplied.
		if (jsonObject.containsKey("request")) {
			URI requestURI = JSONObjectUtils.getURI(jsonObject, "request");
			try {
				// Detect and parse OpenID requests
				authzRequest = AuthorizationRequest.parse(requestURI);
				// A request that looks like OpenID is parsed a second time as an authentication
				// request, so that downstream code receives the more specific type.
				if (AuthenticationRequestDetector.isLikelyOpenID(authzRequest)) {
					authzRequest = AuthenticationRequest.parse(requestURI);
				}
			} catch (ParseException e) {
				throw new ParseException("Invalid authorization request: " + e.getMessage());
			}
			// The JWT iss is the same as the client_id
			jwtIss = new Issuer(authzRequest.getClientID());
		} else {
			parameters = JSONObjectUtils.getJSONObject(jsonObject, "parameters");
			try {
				// A missing or non-string client_id in the parameters is reported as invalid
				// parameters.
				jwtIss = new Issuer(JSONObjectUtils.getString(parameters, "client_id"));
			} catch (ParseException e) {
				throw new ParseException("Invalid parameters: " + e.getMessage());
			}
		}
		
		return new JARRequest(jwtAlg, jwtIss, jwtAud, authzRequest, parameters);
	}
}
