/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jwt;


import java.text.ParseException;
import java.util.Map;

import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.util.Base64URL;


/**
 * Encrypted JSON Web Token (JWT): a JWE object with a claims set payload,
 * or with a signed JWT payload when nested ({@code cty} set to JWT).
 */
public class EncryptedJWT extends JWEObject implements JWT {


	private static final long serialVersionUID = 1L;


	/**
	 * The claims set, cached once parsed.
	 */
	private JWTClaimsSet claimsSet;


	/**
	 * Creates a new unencrypted JWT.
	 *
	 * @param header    The JWE header. Must not be {@code null}.
	 * @param claimsSet The claims set. Must not be {@code null}.
	 */
	public EncryptedJWT(final JWEHeader header, final JWTClaimsSet claimsSet) {
		super(header, claimsSet.toPayload());
		this.claimsSet = claimsSet;
	}


	/**
	 * Creates a new encrypted JWT from its parsed parts.
	 *
	 * @param firstPart  The Base64URL header. Must not be {@code null}.
	 * @param secondPart The encrypted key, empty if none.
	 * @param thirdPart  The IV, empty if none.
	 * @param fourthPart The cipher text. Must not be {@code null}.
	 * @param fifthPart  The authentication tag, empty if none.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public EncryptedJWT(final Base64URL firstPart,
			    final Base64URL secondPart,
			    final Base64URL thirdPart,
			    final Base64URL fourthPart,
			    final Base64URL fifthPart)
		throws ParseException {
		super(firstPart, secondPart, thirdPart, fourthPart, fifthPart);
	}


	@Override
	public JWTClaimsSet getJWTClaimsSet()
		throws ParseException {

		if (claimsSet != null) {
			return claimsSet;
		}
		Payload payload = getPayload();
		if (payload == null) {
			return null;
		}
		Map<String,Object> json = payload.toJSONObject();
		if (json == null) {
			throw new ParseException("Payload of JWE object is not a valid JSON object", 0);
		}
		claimsSet = JWTClaimsSet.parse(json);
		return claimsSet;
	}


	/**
	 * Parses a compact serialised encrypted JWT.
	 *
	 * @param s The string to parse. Must not be {@code null}.
	 *
	 * @return The encrypted JWT.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static EncryptedJWT parse(final String s)
		throws ParseException {

		Base64URL[] parts = split(s);
		if (parts.length != 5) {
			throw new ParseException("Unexpected number of Base64URL parts, must be five", 0);
		}
		return new EncryptedJWT(parts[0], parts[1], parts[2], parts[3], parts[4]);
	}
}
