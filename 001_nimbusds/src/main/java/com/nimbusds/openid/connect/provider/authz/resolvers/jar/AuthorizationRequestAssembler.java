package com.nimbusds.openid.connect.provider.authz.resolvers.jar;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.op.AuthenticationRequestDetector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONValue;

/**
 * Assembles the final authorisation request from a submitted request
 * carrying a request object (JAR, RFC 9101) and the verified claims of
 * that request object.
 *
 * <p>The request JWT claims become request parameters, except the JWT
 * registered claims {@code iss}, {@code aud}, {@code exp}, {@code nbf},
 * {@code iat}, {@code jti} and {@code sub}, which only secure the JWT,
 * and {@code request} / {@code request_uri}, which a request object must
 * not nest. String claims are taken as is, arrays of strings as
 * multi-valued parameters (e.g. {@code resource}), other values (e.g.
 * {@code claims}, {@code authorization_details}, {@code max_age}) as
 * their JSON.
 *
 * <p>The request is an OpenID authentication request if the resulting
 * parameters indicate so ({@code openid} scope value or {@code id_token}
 * response type), with the JWT parameters taking precedence; the policy
 * for OpenID or plain OAuth 2.0 requests then applies:
 *
 * <ul>
 *     <li>{@link JARPolicy#STRICT}: only the JWT parameters, plus the
 *         submitted {@code client_id}.
 *     <li>{@link JARPolicy#MERGE_UNSECURED}: the submitted parameters
 *         overridden and complemented by the JWT parameters.
 * </ul>
 */
public final class AuthorizationRequestAssembler {
	
	
	/**
	 * The JWT claims which aren't authorisation request parameters.
	 */
	private static final Set<String> NON_PARAMETER_CLAIMS = Set.of(
		"iss", "aud", "exp", "nbf", "iat", "jti", "sub", "request", "request_uri");
	
	
	/**
	 * Assembles the final authorisation request.
	 *
	 * @param authzRequest  The submitted authorisation request, with a
	 *                      request object or request URI. Must not be
	 *                      {@code null}.
	 * @param jwtClaimsSet  The verified claims of the request object.
	 *                      Must not be {@code null}.
	 * @param oauthPolicy   The policy for OAuth 2.0 requests. Must not be
	 *                      {@code null}.
	 * @param openidPolicy  The policy for OpenID authentication
	 *                      requests. Must not be {@code null}.
	 *
	 * @return The final authorisation request, an
	 *         {@link AuthenticationRequest} for OpenID.
	 *
	 * @throws GeneralException If the JWT {@code client_id} or
	 *                          {@code response_type} doesn't match the
	 *                          submitted one
	 *                          ({@code invalid_request_object}), or the
	 *                          assembled request is invalid, for an error
	 *                          redirect where possible.
	 */
	public static AuthorizationRequest assemble(final AuthorizationRequest authzRequest,
						    final JWTClaimsSet jwtClaimsSet,
						    final JARPolicy oauthPolicy,
						    final JARPolicy openidPolicy)
		throws GeneralException {
		
		// The client ID and response type checks come before any merging. A mismatch is reported
		// as invalid_request_object, using the submitted request's redirect details.
		try {
			JARCompliance.ensureClientIDMatches(authzRequest, jwtClaimsSet);
			JARCompliance.ensureResponseTypeMatches(authzRequest, jwtClaimsSet);
		} catch (ParseException e) {
			throw new InvalidRequestObjectException(e.getMessage(), jwtClaimsSet).toGeneralException(authzRequest);
		}
		
		Map<String, List<String>> jwtParams = toParameters(jwtClaimsSet);
		
		// Copied, so the removals below don't act on the map returned by the submitted request.
		Map<String, List<String>> submittedParams = new LinkedHashMap<>(authzRequest.toParameters());
		// The final request must not point to a request object again.
		submittedParams.remove("request");
		submittedParams.remove("request_uri");
		
		// Detect OpenID, the JWT parameters take precedence
		Map<String, List<String>> merged = new LinkedHashMap<>(submittedParams);
		// putAll replaces whole value lists: a submitted scope "openid profile" and a JWT scope
		// "openid" give "openid".
		merged.putAll(jwtParams);
		
		// Detection always uses the merged parameters, also under STRICT. A submitted openid scope
		// can therefore select the OpenID policy when the JWT has no scope.
		final boolean isOpenID = AuthenticationRequestDetector.isLikelyOpenID(merged);
		
		final JARPolicy policy = isOpenID ? openidPolicy : oauthPolicy;
		
		final Map<String, List<String>> params;
		
		if (JARPolicy.MERGE_UNSECURED.equals(policy)) {
			params = merged;
		} else {
			// A copy, so putting client_id below doesn't alter jwtParams.
			params = new LinkedHashMap<>(jwtParams);
		}
		
		// The client_id is always the submitted one, matched above
		params.put("client_id", Collections.singletonList(authzRequest.getClientID().getValue()));
		
		// The OpenID decision made above also picks the parser, so the applied policy and the
		// returned type agree.
		if (isOpenID) {
			return AuthenticationRequest.parse(authzRequest.getEndpointURI(), params);
		} else {
			return AuthorizationRequest.parse(authzRequest.getEndpointURI(), params);
		}
	}
	
	
	/**
	 * Returns the authorisation request parameters of the specified
	 * request JWT claims set.
	 *
	 * @param jwtClaimsSet The JWT claims set. Must not be {@code null}.
	 *
	 * @return The parameters.
	 */
	private static Map<String, List<String>> toParameters(final JWTClaimsSet jwtClaimsSet) {
		
		Map<String, List<String>> params = new LinkedHashMap<>();
		
		for (Map.Entry<String, Object> claim: jwtClaimsSet.getClaims().entrySet()) {
			
			// Registered JWT claims, nested request references and null values never become
			// parameters.
			if (NON_PARAMETER_CLAIMS.contains(claim.getKey()) || claim.getValue() == null) {
				continue;
			}
			
			Object value = claim.getValue();
			
			// Mapping examples: "state":"x" gives ["x"]; ["r1","r2"] gives two values; 300 gives
			// "300"; true gives "true"; a JSON object gives its JSON text. An empty or mixed array
			// falls to the last branch, e.g. [] becomes "[]".
			if (value instanceof String s) {
				params.put(claim.getKey(), Collections.singletonList(s));
			} else if (value instanceof Collection<?> collection && ! collection.isEmpty() && allStrings(collection)) {
				List<String> values = new ArrayList<>(collection.size());
				for (Object o: collection) {
					values.add((String) o);
				}
				params.put(claim.getKey(), values);
			} else if (value instanceof Number || value instanceof Boolean) {
				params.put(claim.getKey(), Collections.singletonList(value.toString()));
			} else {
				params.put(claim.getKey(), Collections.singletonList(JSONValue.toJSONString(value)));
			}
		}
		
		return params;
	}
	
	
	/**
	 * Returns {@code true} if all items of the specified collection are
	 * strings.
	 *
	 * @param collection The collection. Must not be {@code null}.
	 *
	 * @return {@code true} if all items are strings.
	 */
	private static boolean allStrings(final Collection<?> collection) {
		
		// An empty collection passes, but the caller rules that case out first.
		for (Object o: collection) {
			if (! (o instanceof String)) {
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Prevents public instantiation.
	 */
	private AuthorizationRequestAssembler() {}
}
