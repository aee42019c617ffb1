package com.nimbusds.openid.connect.provider.sts.clientauth;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.sts.AlgorithmSupport;
import com.nimbusds.openid.connect.provider.sts.Template;

import net.minidev.json.JSONObject;

/**
 * Private key JWT request.
 */
public record PrivateKeyJWTRequest(JWSAlgorithm alg,
				   Issuer iss,
				   Audience aud,
				   long expiresIn) {
	
	
	/**
	 * The template.
	 */
	public static final Template TEMPLATE = new Template("private_key_jwt");
	
	
	/**
	 * The minimum expires in, in seconds.
	 */
	public static long MIN_EXPIRES_IN = 5L;
	
	
	/**
	 * Parses a private key JWT request from the specified JSON object.
	 *
	 * @param jsonObject The JSON object to parse. Must not be
	 *                   {@code null}.
	 *
	 * @return The private key JWT request.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static PrivateKeyJWTRequest parse(final JSONObject jsonObject)
		throws ParseException {
		
		// Ensure the template type matches
		Template.ensureMatch(jsonObject, TEMPLATE);
		
		// The algorithm is checked against the supported set at parse time so that an unsupported
		// one is rejected before any signing is attempted.
		JWSAlgorithm jwtAlg = JWSAlgorithm.parse(JSONObjectUtils.getString(jsonObject, "alg"));
		if (! AlgorithmSupport.JWS_ALGS.contains(jwtAlg)) {
			throw new ParseException("Unsupported private_key_jwt algorithm: " + jwtAlg);
		}
		
		// The iss value becomes both the iss and sub claims of the minted JWT.
		Issuer jwtIss = Issuer.parse(JSONObjectUtils.getString(jsonObject, "iss"));
		
		// The aud member must parse as a URI; other strings fail here.
		Audience jwtAud = new Audience(JSONObjectUtils.getURI(jsonObject, "aud"));
		
		long jwtExpiresIn = JSONObjectUtils.getLong(jsonObject, "expires_in");
		// Rejects any value below 5 seconds, including zero and negative values; exactly 5 is
		// accepted.
		if (jwtExpiresIn < MIN_EXPIRES_IN) {
			throw new ParseException("The expires_in must be greater than or equal to " + MIN_EXPIRES_IN + " seconds");
		}
		
		return new PrivateKeyJWTRequest(jwtAlg, jwtIss, jwtAud, jwtExpiresIn);
	}
}
