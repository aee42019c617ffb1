package com.nimbusds.openid.connect.provider.authz.resolvers.jar;

import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.client.ClientMetadata;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.common.JOSEConstants;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * JAR OpenID Provider compliance checks and restrictions.
 */
public class JARCompliance {
	
	
	/**
	 * A client counts as requiring a signed JAR whenever it registered any request object JWS
	 * algorithm, including 'none'.
	 */
	public static boolean requiresSignedJAR(final ClientMetadata clientMetadata) {
		
		return clientMetadata.getRequestObjectJWSAlg() != null;
	}
	
	
	/**
	 * Throws GeneralException with invalid_request when the client registration demands a JAR but
	 * the request carries neither request nor request_uri.
	 */
	static void ensureSignedJARPresentIfRequired(final AuthorizationRequest authzRequest, final ClientMetadata clientMetadata)
		throws GeneralException {
		
		if (authzRequest.specifiesRequestObject()) {
			// Continue with regular JAR processing
			return;
		}
		
		// The second condition is always true here because of the early return above.
		if (requiresSignedJAR(clientMetadata) && ! authzRequest.specifiesRequestObject()) {
			String msg = ": The client registration requires signed authorization request (JAR) passed via request_uri / request parameter";
			throw new GeneralException(OAuth2Error.INVALID_REQUEST.appendDescription(msg));
		}
	}
	
	
	/**
	 * Throws GeneralException with invalid_request when the flag is set and the request carries
	 * neither request nor request_uri.
	 */
	static void ensureJARPresentIfAlwaysRequired(final AuthorizationRequest authzRequest, final boolean alwaysRequireJAR)
		throws GeneralException {
		
		if (authzRequest.specifiesRequestObject()) {
			// Continue with regular JAR processing
			return;
		}
		
		if (alwaysRequireJAR) {
			String msg = ": A JWT-secured authorization request (JAR) passed via request_uri / request parameter is required";
			throw new GeneralException(OAuth2Error.INVALID_REQUEST.appendDescription(msg));
		}
	}
	
	
	/**
	 * Ensures the specified authorisation request URI matches one
	 * pre-registered by the client.
	 *
	 * <p>Redirect strategy:
	 *
	 * <ul>
	 *     <li>Throw {@link InvalidRequestURIException} if none of the
	 *         registered URIs matches.
	 * </ul>
	 *
	 * @param requestURI    The request URI to check. Must not be
	 *                      {@code null}.
	 * @param clientMetadata The client metadata. Must not be {@code null}.
	 *
	 * @throws InvalidRequestURIException If the specified request URI
	 *                                    doesn't match the checks.
	 */
	static void ensureRegisteredRequestURI(final URI requestURI, final ClientMetadata clientMetadata)
		throws InvalidRequestURIException {
		
 		// A client with no registered request URIs, null or empty, rejects every by-reference URL.
 		if (CollectionUtils.isNotEmpty(clientMetadata.getRequestObjectURIs())) {
			for (URI reqURI: clientMetadata.getRequestObjectURIs()) {
			
				// Null entries in the registered list are skipped, and fragments are ignored when
				// comparing.
				if (reqURI != null && JARUtils.areSameIgnoreFragment(requestURI, reqURI)) {
					return; // success
				}
			}
		}
		throw new InvalidRequestURIException("The request URI is not registered for the client");
	}
	
	
	/**
	 * Ensures the JWT represents a supported JOSE (JWS and/or JWE)
	 * algorithm.
	 *
	 * @param requestObject The request object (a JWT). Must not be null.
	 * @param algSupport    The supported JWT algorithms. Must not be {@code null}.
	 *
	 * @throws InvalidRequestObjectException On a JWS / JWE algorithm mismatch.
	 */
	static void ensureSupportedJOSEAlgorithm(final JWT requestObject, final JARAlgorithmSupport algSupport)
		throws InvalidRequestObjectException {
		
		// Plain JWTs are accepted only if 'none' is explicitly among the supported JWS algorithms.
		if (requestObject instanceof PlainJWT) {
			if (CollectionUtils.isEmpty(algSupport.supportedJWSAlgs()) ||
				! algSupport.supportedJWSAlgs().contains(JOSEConstants.NONE_JWS_ALG)) {
				throw new InvalidRequestObjectException("Unsupported JWT algorithm: " + JOSEConstants.NONE_JWS_ALG.getName(), requestObject);
			}
			
		} else if (requestObject instanceof SignedJWT) {
			SignedJWT signedJWT = (SignedJWT)requestObject;
			if (CollectionUtils.isEmpty(algSupport.supportedJWSAlgs()) ||
				! algSupport.supportedJWSAlgs().contains(signedJWT.getHeader().getAlgorithm())) {
				throw new InvalidRequestObjectException("Unsupported JWT algorithm: " + signedJWT.getHeader().getAlgorithm(), requestObject);
			}
			
		} else if (requestObject instanceof JWEObject) {
			JWEObject jweObject = (JWEObject) requestObject;
			if (CollectionUtils.isEmpty(algSupport.supportedJWEAlgs()) ||
				! algSupport.supportedJWEAlgs().contains(jweObject.getHeader().getAlgorithm())) {
				throw new InvalidRequestObjectException("Unsupported JWT algorithm: " + jweObject.getHeader().getAlgorithm(), requestObject);
			}
			if (CollectionUtils.isEmpty(algSupport.supportedJWEEncs()) ||
				! algSupport.supportedJWEEncs().contains(jweObject.getHeader().getEncryptionMethod())) {
				throw new InvalidRequestObjectException("Unsupported JWT algorithm: " + jweObject.getHeader().getEncryptionMethod(), requestObject);
			}
		}
	}


	/**
	 * Ensures the client may use unsecured (plain) JWT authorisation
	 * requests. These are permitted only if
	 * {@link ClientMetadata#getRequestObjectJWSAlg()} is not set or is
	 * set to 'none'.
	 *
	 * @param clientMetadata The client metadata. Must not be {@code null}.
	 *
	 * @throws BadJOSEException If the JWS algorithm registered for the
	 * client isn't 'none'.
	 */
	public static void ensureClientMayUseUnsecuredJARs(final ClientMetadata clientMetadata)
		throws BadJOSEException {

		// No registered algorithm permits unsecured JWTs; any registered algorithm other than
		// 'none' forbids them.
		if (clientMetadata.getRequestObjectJWSAlg() == null) {
			return; // no JWS algorithm registered
		} else if (! JOSEConstants.NONE_JWS_ALG.equals(clientMetadata.getRequestObjectJWSAlg())) {
		    throw new BadJOSEException("Unsecured JWT rejected");
        }
	}
	
	
	/**
	 * Ensures all authorisation request parameters are present in the
	 * JWT claims set to prevent tampering with lower security
	 * parameters.
	 *
	 * <p>Redirect strategy:
	 *
	 * <ul>
	 *     <li>Throw {@link GeneralException} for an error redirect if a
	 *         parameter is missing.
	 * </ul>
	 *
	 * @param submittedRequest The authorisation request submitted to the
	 *                         endpoint via GET / POST. Must not be
	 *                         {@code null}.
	 * @param mergedRequest    The merged authorisation request. Must not
	 *                         be {@code null}.
	 * @param jwtClaimsSet     The JWT claims set. Must not be null.
	 *
	 * @throws GeneralException If a request field is missing from the
	 *                          JWT claims set.
	 */
	static void ensureAllParametersPresentInJWTClaimsSet(final AuthorizationRequest submittedRequest,
							     final AuthorizationRequest mergedRequest,
							     final JWTClaimsSet jwtClaimsSet)
		throws GeneralException {
		
		// Only the claim names are compared, so a parameter present in the JWT with a different
		// value still passes here.
		Set<String> claimNames = jwtClaimsSet.getClaims().keySet();
		
		Set<String> missing = new HashSet<>();
		
		for (String paramName: submittedRequest.toParameters().keySet()) {
			
			// request and request_uri carry the JWT itself, so they can never appear among its
			// claims.
			if ("request_uri".equals(paramName) ||
				"request".equals(paramName)) {
				continue; // skip
			}
			
			if (! claimNames.contains(paramName)) {
				missing.add(paramName);
			}
		}
		
		if (! missing.isEmpty()) {
			String msg = "All parameters must be present in the request JWT, missing: " + missing;
			// Redirect details come from the merged request, so the error can use the redirect URI
			// and state supplied in the JWT.
			throw new GeneralException(msg,
				OAuth2Error.INVALID_REQUEST.appendDescription(": " + msg),
				mergedRequest.getClientID(),
				mergedRequest.getRedirectionURI(),
				mergedRequest.impliedResponseMode(),
				mergedRequest.getState());
		}
	}
	
	
	/**
	 * Ensures a claimed JWT `client_id` claim matches the OAuth 2.0
	 * client ID of the authorisation request.
	 *
	 * @param authzRequest The authorisation request. Must not be
	 *                     {@code null}.
	 * @param jwtClaimsSet The JWT claims set to check. Must not be
	 *                     {@code null}.
	 *
	 * @throws ParseException On an unparseable or non-matching
	 *                        {@code client_id} claim.
	 */
	static void ensureClientIDMatches(final AuthorizationRequest authzRequest,
					  final JWTClaimsSet jwtClaimsSet)
		throws ParseException {
		
		final ClientID claimedClientID;
		try {
			String s = jwtClaimsSet.getStringClaim("client_id");
			// The claim is optional; a non-string value makes getStringClaim throw, which is
			// reported as invalid.
			if (s == null) { // absent claim is OK
				return;
			}
			
			claimedClientID = new ClientID(s);
			
		} catch (java.text.ParseException e) {
			throw new ParseException("Invalid JWT client_id claim");
		}
		
		if (! authzRequest.getClientID().equals(claimedClientID)) {
			throw new ParseException("JWT client_id mismatch: " + claimedClientID);
		}
	}
	
	
	/**
	 * Ensures a claimed JWT `response_type` claim matches the response
	 * type of the original authorisation request.
	 *
	 * @param authzRequest The authorisation request. Must not be
	 *                     {@code null}.
	 * @param jwtClaimsSet The JWT claims set to check. Must not be
	 *                     {@code null}.
	 *
	 * @throws ParseException On an unparseable or non-matching
	 *                        {@code response_type} claim.
	 */
	static void ensureResponseTypeMatches(final AuthorizationRequest authzRequest,
						        final JWTClaimsSet jwtClaimsSet)
		throws ParseException {
		
		// A request without response_type has nothing to compare against, so any claimed value is
		// accepted.
		if (authzRequest.getResponseType() == null) {
			// Nothing to compare against
			return;
		}
		
		final ResponseType claimedResponseType;
		try {
			String s = jwtClaimsSet.getStringClaim("response_type");
			if (s == null) {
				// Absent JWT claim is OK
				return;
			}
			
			// ResponseType.parse makes the comparison order-insensitive, so "id_token code"
			// matches "code id_token".
			claimedResponseType = ResponseType.parse(s);
			
		} catch (java.text.ParseException | com.nimbusds.oauth2.sdk.ParseException e) {
			throw new ParseException("Invalid JWT response_type claim");
		}
		
		if (! authzRequest.getResponseType().equals(claimedResponseType)) {
			throw new ParseException("JWT response_type mismatch: " + claimedResponseType);
		}
	}
}
