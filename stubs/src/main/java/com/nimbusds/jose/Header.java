/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose;


import java.io.Serializable;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;


/**
 * The base class for JOSE headers (RFC 7515 section 4, RFC 7516 section
 * 4): the {@code alg}, {@code typ}, {@code cty} and {@code crit}
 * parameters and any custom ones.
 */
public abstract class Header implements Serializable {


	private static final long serialVersionUID = 1L;


	/**
	 * The algorithm ({@code alg}).
	 */
	private final Algorithm alg;


	/**
	 * The object type ({@code typ}), {@code null} if not specified.
	 */
	private final JOSEObjectType typ;


	/**
	 * The content type ({@code cty}), {@code null} if not specified.
	 */
	private final String cty;


	/**
	 * The critical parameter names ({@code crit}), {@code null} if none.
	 */
	private final Set<String> crit;


	/**
	 * The custom parameters, empty if none.
	 */
	private final Map<String,Object> customParams;


	/**
	 * The Base64URL form that this header was parsed from, {@code null}
	 * if created locally.
	 */
	private final Base64URL parsedBase64URL;


	/**
	 * Creates a new header.
	 *
	 * @param alg             The algorithm. Must not be {@code null}.
	 * @param typ             The type, {@code null} if not specified.
	 * @param cty             The content type, {@code null} if not
	 *                        specified.
	 * @param crit            The critical parameter names, {@code null}
	 *                        if none.
	 * @param customParams    The custom parameters, {@code null} if none.
	 * @param parsedBase64URL The parsed Base64URL, {@code null} if
	 *                        created locally.
	 */
	protected Header(final Algorithm alg,
			 final JOSEObjectType typ,
			 final String cty,
			 final Set<String> crit,
			 final Map<String,Object> customParams,
			 final Base64URL parsedBase64URL) {
		if (alg == null) {
			throw new IllegalArgumentException("The algorithm \"alg\" header parameter must not be null");
		}
		this.alg = alg;
		this.typ = typ;
		this.cty = cty;
		this.crit = crit != null ? Collections.unmodifiableSet(new HashSet<>(crit)) : null;
		this.customParams = customParams != null
			? Collections.unmodifiableMap(new LinkedHashMap<>(customParams))
			: Collections.emptyMap();
		this.parsedBase64URL = parsedBase64URL;
	}


	/**
	 * Gets the algorithm ({@code alg}).
	 *
	 * @return The algorithm.
	 */
	public Algorithm getAlgorithm() {
		return alg;
	}


	/**
	 * Gets the type ({@code typ}).
	 *
	 * @return The type, {@code null} if not specified.
	 */
	public JOSEObjectType getType() {
		return typ;
	}


	/**
	 * Gets the content type ({@code cty}).
	 *
	 * @return The content type, {@code null} if not specified.
	 */
	public String getContentType() {
		return cty;
	}


	/**
	 * Gets the critical parameter names ({@code crit}).
	 *
	 * @return The critical parameter names, {@code null} if none.
	 */
	public Set<String> getCriticalParams() {
		return crit;
	}


	/**
	 * Gets a custom parameter.
	 *
	 * @param name The parameter name. Must not be {@code null}.
	 *
	 * @return The parameter value, {@code null} if not specified.
	 */
	public Object getCustomParam(final String name) {
		return customParams.get(name);
	}


	/**
	 * Gets the custom parameters.
	 *
	 * @return The custom parameters, empty if none.
	 */
	public Map<String,Object> getCustomParams() {
		return customParams;
	}


	/**
	 * Gets the Base64URL form that this header was parsed from.
	 *
	 * @return The parsed Base64URL, {@code null} if created locally.
	 */
	public Base64URL getParsedBase64URL() {
		return parsedBase64URL;
	}


	/**
	 * Returns a JSON object representation of this header.
	 *
	 * @return The JSON object.
	 */
	public Map<String,Object> toJSONObject() {
		Map<String,Object> o = JSONObjectUtils.newJSONObject();
		o.putAll(customParams);
		o.put("alg", alg.toString());
		if (typ != null) {
			o.put("typ", typ.toString());
		}
		if (cty != null) {
			o.put("cty", cty);
		}
		if (crit != null && ! crit.isEmpty()) {
			o.put("crit", new java.util.ArrayList<>(crit));
		}
		return o;
	}


	/**
	 * Returns the JSON string of this header.
	 *
	 * @return The JSON string.
	 */
	@Override
	public String toString() {
		return JSONObjectUtils.toJSONString(toJSONObject());
	}


	/**
	 * Returns the Base64URL form of this header: the parsed one if any,
	 * else the encoded JSON.
	 *
	 * @return The Base64URL form.
	 */
	public Base64URL toBase64URL() {
		return parsedBase64URL != null ? parsedBase64URL : Base64URL.encode(toString());
	}


	/**
	 * Parses the algorithm ({@code alg}) of a JSON header.
	 *
	 * @param json The JSON object. Must not be {@code null}.
	 *
	 * @return The algorithm: a {@link JWSAlgorithm}, a
	 *         {@link JWEAlgorithm} or {@link Algorithm#NONE}.
	 *
	 * @throws ParseException If the algorithm is missing.
	 */
	public static Algorithm parseAlgorithm(final Map<String,Object> json)
		throws ParseException {

		String algName = JSONObjectUtils.getString(json, "alg");
		if (algName == null) {
			throw new ParseException("Missing \"alg\" in header JSON object", 0);
		}
		if (Algorithm.NONE.getName().equals(algName)) {
			return Algorithm.NONE;
		}
		if (json.containsKey("enc")) {
			return JWEAlgorithm.parse(algName);
		}
		return JWSAlgorithm.parse(algName);
	}


	/**
	 * Parses a header from a JSON object.
	 *
	 * @param json            The JSON object. Must not be {@code null}.
	 * @param parsedBase64URL The parsed Base64URL, {@code null} if none.
	 *
	 * @return The header: a JWS, JWE or plain header.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static Header parse(final Map<String,Object> json, final Base64URL parsedBase64URL)
		throws ParseException {

		Algorithm alg = parseAlgorithm(json);
		if (alg.equals(Algorithm.NONE)) {
			return PlainHeader.parse(json, parsedBase64URL);
		} else if (alg instanceof JWEAlgorithm) {
			return JWEHeader.parse(json, parsedBase64URL);
		} else {
			return JWSHeader.parse(json, parsedBase64URL);
		}
	}


	/**
	 * Parses a header from a Base64URL-encoded JSON object.
	 *
	 * @param base64URL The Base64URL. Must not be {@code null}.
	 *
	 * @return The header.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static Header parse(final Base64URL base64URL)
		throws ParseException {

		return parse(JSONObjectUtils.parse(base64URL.decodeToString()), base64URL);
	}


	/**
	 * Parses the common {@code typ}, {@code cty} and {@code crit}
	 * parameters, for the subclasses.
	 */
	static JOSEObjectType parseType(final Map<String,Object> json)
		throws ParseException {

		String typ = JSONObjectUtils.getString(json, "typ");
		return typ != null ? new JOSEObjectType(typ) : null;
	}


	static Set<String> parseCrit(final Map<String,Object> json)
		throws ParseException {

		List<String> crit = JSONObjectUtils.getStringList(json, "crit");
		return crit != null ? new HashSet<>(crit) : null;
	}
}
