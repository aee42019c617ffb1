/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jwt;


import java.text.ParseException;
import java.util.Map;

import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;


/**
 * Parser of compact serialised JWTs: unsecured, signed or encrypted,
 * told apart by the {@code alg} of the header.
 */
public final class JWTParser {


	/**
	 * Parses a compact serialised JWT.
	 *
	 * @param s The string to parse. Must not be {@code null}.
	 *
	 * @return A {@link PlainJWT}, a {@link SignedJWT} or an
	 *         {@link EncryptedJWT}.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static JWT parse(final String s)
		throws ParseException {

		Base64URL[] parts = JOSEObject.split(s);
		Map<String,Object> headerJSON;
		try {
			headerJSON = JSONObjectUtils.parse(parts[0].decodeToString());
		} catch (IllegalArgumentException e) {
			throw new ParseException("Invalid unsecured/JWS/JWE header: " + e.getMessage(), 0);
		}
		String alg = JSONObjectUtils.getString(headerJSON, "alg");
		if (alg == null) {
			throw new ParseException("Missing \"alg\" in header JSON object", 0);
		}
		if (Algorithm.NONE.getName().equals(alg)) {
			return PlainJWT.parse(s);
		} else if (headerJSON.containsKey("enc") && JWEAlgorithm.parse(alg) != null) {
			return EncryptedJWT.parse(s);
		} else if (JWSAlgorithm.parse(alg) != null) {
			return SignedJWT.parse(s);
		}
		throw new ParseException("Unexpected algorithm type: " + alg, 0);
	}


	/**
	 * Prevents instantiation.
	 */
	private JWTParser() {}
}
