/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose;


import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;

import net.jcip.annotations.Immutable;


/**
 * Unsecured (plain) JOSE header, with {@code alg} set to {@code none}
 * (RFC 7519, section 6).
 */
@Immutable
public final class PlainHeader extends Header {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new plain header.
	 */
	public PlainHeader() {
		this(null, null, null, null, null);
	}


	/**
	 * Creates a new plain header.
	 *
	 * @param typ             The type, {@code null} if not specified.
	 * @param cty             The content type, {@code null} if not
	 *                        specified.
	 * @param crit            The critical parameters, {@code null} if
	 *                        none.
	 * @param customParams    The custom parameters, {@code null} if none.
	 * @param parsedBase64URL The parsed Base64URL, {@code null} if none.
	 */
	public PlainHeader(final JOSEObjectType typ,
			   final String cty,
			   final Set<String> crit,
			   final Map<String,Object> customParams,
			   final Base64URL parsedBase64URL) {
		super(Algorithm.NONE, typ, cty, crit, customParams, parsedBase64URL);
	}


	/**
	 * Parses a plain header from a JSON object.
	 *
	 * @param json            The JSON object. Must not be {@code null}.
	 * @param parsedBase64URL The parsed Base64URL, {@code null} if none.
	 *
	 * @return The plain header.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static PlainHeader parse(final Map<String,Object> json, final Base64URL parsedBase64URL)
		throws ParseException {

		if (! Algorithm.NONE.equals(parseAlgorithm(json))) {
			throw new ParseException("The algorithm \"alg\" header parameter must be \"none\"", 0);
		}
		Map<String,Object> custom = new HashMap<>(json);
		custom.keySet().removeAll(java.util.List.of("alg", "typ", "cty", "crit"));
		return new PlainHeader(parseType(json), JSONObjectUtils.getString(json, "cty"), parseCrit(json), custom, parsedBase64URL);
	}
}
