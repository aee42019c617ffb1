/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.auth;


import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;


/**
 * Base for client authentication with a JWT assertion passed in the
 * {@code client_assertion} form parameter, {@code client_secret_jwt} and
 * {@code private_key_jwt} (RFC 7521, section 4.2, RFC 7523, section 2.2).
 */
public abstract class JWTAuthentication extends ClientAuthentication {


	/**
	 * The {@code client_assertion_type} value for JWT assertions.
	 */
	public static final String CLIENT_ASSERTION_TYPE = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";


	/**
	 * The names of the form parameters.
	 */
	private static final Set<String> PARAM_NAMES = Set.of("client_assertion", "client_assertion_type", "client_id");


	/**
	 * The client assertion.
	 */
	private final SignedJWT clientAssertion;


	/**
	 * The claims of the client assertion.
	 */
	private final JWTAuthenticationClaimsSet claimsSet;


	/**
	 * Parses the claims of a client assertion.
	 *
	 * @param clientAssertion The client assertion.
	 *
	 * @return The claims.
	 *
	 * @throws IllegalArgumentException If the claims are invalid.
	 */
	static JWTAuthenticationClaimsSet parseClaims(final SignedJWT clientAssertion) {

		try {
			return JWTAuthenticationClaimsSet.parse(clientAssertion.getJWTClaimsSet());
		} catch (java.text.ParseException | ParseException e) {
			throw new IllegalArgumentException("Invalid client assertion claims: " + e.getMessage(), e);
		}
	}


	/**
	 * Creates a new JWT client authentication.
	 *
	 * @param method          The method. Must not be {@code null}.
	 * @param clientAssertion The client assertion, signed. Must not be
	 *                        {@code null}.
	 *
	 * @throws IllegalArgumentException If the assertion claims are
	 *                                  invalid.
	 */
	protected JWTAuthentication(final ClientAuthenticationMethod method, final SignedJWT clientAssertion) {

		// Unlike the library, which throws an IllegalArgumentException when the assertion is not
		// in the signed state, this stub never checks the state, so an unsigned SignedJWT is
		// accepted.
		this(method, clientAssertion, parseClaims(clientAssertion));
	}


	/**
	 * Creates a new JWT client authentication with parsed claims.
	 */
	private JWTAuthentication(final ClientAuthenticationMethod method,
				  final SignedJWT clientAssertion,
				  final JWTAuthenticationClaimsSet claimsSet) {

		super(method, claimsSet.getClientID());
		this.clientAssertion = clientAssertion;
		this.claimsSet = claimsSet;
	}


	/**
	 * Returns the client assertion.
	 *
	 * @return The signed JWT.
	 */
	public SignedJWT getClientAssertion() {

		return clientAssertion;
	}


	/**
	 * Returns the claims of the client assertion.
	 *
	 * @return The claims.
	 */
	public JWTAuthenticationClaimsSet getJWTAuthenticationClaimsSet() {

		return claimsSet;
	}


	@Override
	public Set<String> getFormParameterNames() {

		return PARAM_NAMES;
	}


	/**
	 * Returns the form parameters of this authentication.
	 *
	 * @return The parameters.
	 */
	public Map<String,List<String>> toParameters() {

		Map<String,List<String>> params = new LinkedHashMap<>();
		params.put("client_assertion", List.of(clientAssertion.serialize()));
		params.put("client_assertion_type", List.of(CLIENT_ASSERTION_TYPE));
		return params;
	}


	@Override
	public void applyTo(final HTTPRequest httpRequest) {

		appendFormParameters(httpRequest, toParameters());
	}


	/**
	 * Parses a JWT client authentication from form parameters, as
	 * {@code client_secret_jwt} for a HMAC algorithm, else as
	 * {@code private_key_jwt}.
	 *
	 * @param params The form parameters. Must not be {@code null}.
	 *
	 * @return The authentication.
	 *
	 * @throws ParseException If a parameter is missing or invalid.
	 */
	public static JWTAuthentication parse(final Map<String,List<String>> params)
		throws ParseException {

		String type = getSingleValue(params, "client_assertion_type");
		if (type == null) {
			throw new ParseException("Missing client_assertion_type parameter");
		}
		if (! CLIENT_ASSERTION_TYPE.equals(type)) {
			throw new ParseException("Invalid client_assertion_type parameter, must be " + CLIENT_ASSERTION_TYPE);
		}

		String assertion = getSingleValue(params, "client_assertion");
		if (assertion == null) {
			throw new ParseException("Missing client_assertion parameter");
		}

		SignedJWT jwt;
		try {
			jwt = SignedJWT.parse(assertion);
		} catch (java.text.ParseException e) {
			throw new ParseException("Invalid client_assertion JWT: " + e.getMessage(), e);
		}

		JWTAuthenticationClaimsSet claims;
		try {
			claims = JWTAuthenticationClaimsSet.parse(jwt.getJWTClaimsSet());
		} catch (java.text.ParseException e) {
			throw new ParseException("Invalid client_assertion JWT claims: " + e.getMessage(), e);
		}

		if (! claims.getIssuer().getValue().equals(claims.getSubject().getValue())) {
			throw new ParseException("Invalid client_assertion JWT: The iss and sub claims must be the client ID");
		}

		String clientID = getSingleValue(params, "client_id");
		if (clientID != null && ! clientID.equals(claims.getSubject().getValue())) {
			throw new ParseException("Invalid client_assertion JWT: The client_id parameter doesn't match the sub claim");
		}

		JWSAlgorithm alg = jwt.getHeader().getAlgorithm();

		if (JWSAlgorithm.Family.HMAC_SHA.contains(alg)) {
			return new ClientSecretJWT(jwt);
		} else {
			return new PrivateKeyJWT(jwt);
		}
	}


	/**
	 * Parses a JWT client authentication from the form body of the
	 * specified HTTP request.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 *
	 * @return The authentication.
	 *
	 * @throws ParseException If the parameters are missing or invalid.
	 */
	public static JWTAuthentication parse(final HTTPRequest httpRequest)
		throws ParseException {

		return parse(getFormParameters(httpRequest));
	}
}
