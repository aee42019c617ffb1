/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jwt;


import java.text.ParseException;
import java.util.Map;

import com.nimbusds.jose.Header;
import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.PlainHeader;
import com.nimbusds.jose.util.Base64URL;


/**
 * Unsecured (plain) JSON Web Token (JWT), with {@code alg} set to
 * {@code none} (RFC 7519, section 6).
 */
public class PlainJWT extends JOSEObject implements JWT {


	private static final long serialVersionUID = 1L;


	/**
	 * The plain header.
	 */
	private final PlainHeader header;


	/**
	 * Creates a new plain JWT.
	 *
	 * @param claimsSet The claims set. Must not be {@code null}.
	 */
	public PlainJWT(final JWTClaimsSet claimsSet) {
		super(claimsSet.toPayload());
		header = new PlainHeader();
	}


	/**
	 * Creates a new plain JWT from its parsed parts.
	 *
	 * @param firstPart  The Base64URL header. Must not be {@code null}.
	 * @param secondPart The Base64URL claims set. Must not be
	 *                   {@code null}.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public PlainJWT(final Base64URL firstPart, final Base64URL secondPart)
		throws ParseException {

		super(new Payload(secondPart));
		Header h;
		try {
			h = Header.parse(firstPart);
		} catch (IllegalArgumentException e) {
			throw new ParseException(e.getMessage(), 0);
		}
		if (! (h instanceof PlainHeader)) {
			throw new ParseException("Not a plain header", 0);
		}
		header = (PlainHeader) h;
		setParsedParts(firstPart, secondPart, null);
	}


	@Override
	public PlainHeader getHeader() {
		return header;
	}


	@Override
	public JWTClaimsSet getJWTClaimsSet()
		throws ParseException {

		Map<String,Object> json = getPayload().toJSONObject();
		if (json == null) {
			throw new ParseException("Payload of unsecured JOSE object is not a valid JSON object", 0);
		}
		return JWTClaimsSet.parse(json);
	}


	@Override
	public String serialize() {
		return header.toBase64URL() + "." + getPayload().toBase64URL() + ".";
	}


	/**
	 * Parses a compact serialised plain JWT.
	 *
	 * @param s The string to parse. Must not be {@code null}.
	 *
	 * @return The plain JWT.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static PlainJWT parse(final String s)
		throws ParseException {

		Base64URL[] parts = split(s);
		if (parts.length != 3) {
			throw new ParseException("Unexpected number of Base64URL parts, must be three", 0);
		}
		if (! parts[2].toString().isEmpty()) {
			throw new ParseException("Unexpected third Base64URL part in the unsecured JWT object", 0);
		}
		return new PlainJWT(parts[0], parts[1]);
	}
}
