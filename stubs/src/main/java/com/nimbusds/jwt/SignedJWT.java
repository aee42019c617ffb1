/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jwt;


import java.text.ParseException;
import java.util.Map;

import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.util.Base64URL;


/**
 * Signed JSON Web Token (JWT): a JWS object with a claims set payload.
 */
public class SignedJWT extends JWSObject implements JWT {


	private static final long serialVersionUID = 1L;


	/**
	 * The claims set, cached once parsed.
	 */
	private JWTClaimsSet claimsSet;


	/**
	 * Creates a new unsigned JWT.
	 *
	 * @param header    The JWS header. Must not be {@code null}.
	 * @param claimsSet The claims set. Must not be {@code null}.
	 */
	public SignedJWT(final JWSHeader header, final JWTClaimsSet claimsSet) {
		super(header, claimsSet.toPayload());
		this.claimsSet = claimsSet;
	}


	/**
	 * Creates a new signed JWT from its parsed parts.
	 *
	 * @param firstPart  The Base64URL header. Must not be {@code null}.
	 * @param secondPart The Base64URL claims set. Must not be
	 *                   {@code null}.
	 * @param thirdPart  The Base64URL signature. Must not be
	 *                   {@code null}.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public SignedJWT(final Base64URL firstPart, final Base64URL secondPart, final Base64URL thirdPart)
		throws ParseException {
		super(firstPart, secondPart, thirdPart);
	}


	@Override
	public JWTClaimsSet getJWTClaimsSet()
		throws ParseException {

		if (claimsSet != null) {
			return claimsSet;
		}
		Payload payload = getPayload();
		Map<String,Object> json = payload.toJSONObject();
		if (json == null) {
			throw new ParseException("Payload of JWS object is not a valid JSON object", 0);
		}
		claimsSet = JWTClaimsSet.parse(json);
		return claimsSet;
	}


	/**
	 * Parses a compact serialised signed JWT.
	 *
	 * @param s The string to parse. Must not be {@code null}.
	 *
	 * @return The signed JWT.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static SignedJWT parse(final String s)
		throws ParseException {

		Base64URL[] parts = split(s);
		if (parts.length != 3) {
			throw new ParseException("Unexpected number of Base64URL parts, must be three", 0);
		}
		return new SignedJWT(parts[0], parts[1], parts[2]);
	}
}
