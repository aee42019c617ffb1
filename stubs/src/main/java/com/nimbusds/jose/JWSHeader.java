/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose;


import java.net.URI;
import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;

import net.jcip.annotations.Immutable;


/**
 * JSON Web Signature (JWS) header (RFC 7515, section 4).
 */
@Immutable
public final class JWSHeader extends CommonSEHeader {


	private static final long serialVersionUID = 1L;


	/**
	 * Builder of JWS headers.
	 */
	public static class Builder {


		private final JWSAlgorithm alg;


		private JOSEObjectType typ;


		private String cty;


		private Set<String> crit;


		private URI jku;


		private JWK jwk;


		private URI x5u;


		private Base64URL x5t;


		private Base64URL x5t256;


		private List<Base64> x5c;


		private String kid;


		private Map<String,Object> customParams;


		private Base64URL parsedBase64URL;


		/**
		 * Creates a new JWS header builder.
		 *
		 * @param alg The JWS algorithm. Must not be {@code null}.
		 */
		public Builder(final JWSAlgorithm alg) {
			if (alg == null) {
				throw new IllegalArgumentException("The algorithm \"alg\" header parameter must not be null");
			}
			this.alg = alg;
		}


		/**
		 * Creates a new JWS header builder with the parameters of the
		 * specified header.
		 *
		 * @param header The JWS header. Must not be {@code null}.
		 */
		public Builder(final JWSHeader header) {
			this(header.getAlgorithm());
			typ = header.getType();
			cty = header.getContentType();
			crit = header.getCriticalParams();
			jku = header.getJWKURL();
			jwk = header.getJWK();
			x5u = header.getX509CertURL();
			x5t = header.getX509CertThumbprint();
			x5t256 = header.getX509CertSHA256Thumbprint();
			x5c = header.getX509CertChain();
			kid = header.getKeyID();
			customParams = new LinkedHashMap<>(header.getCustomParams());
		}


		/**
		 * Sets the type ({@code typ}).
		 *
		 * @param typ The type, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder type(final JOSEObjectType typ) {
			this.typ = typ;
			return this;
		}


		/**
		 * Sets the content type ({@code cty}).
		 *
		 * @param cty The content type, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder contentType(final String cty) {
			this.cty = cty;
			return this;
		}


		/**
		 * Sets the critical parameter names ({@code crit}).
		 *
		 * @param crit The names, {@code null} if none.
		 *
		 * @return This builder.
		 */
		public Builder criticalParams(final Set<String> crit) {
			this.crit = crit;
			return this;
		}


		/**
		 * Sets the JWK set URL ({@code jku}).
		 *
		 * @param jku The URL, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder jwkURL(final URI jku) {
			this.jku = jku;
			return this;
		}


		/**
		 * Sets the public JWK ({@code jwk}).
		 *
		 * @param jwk The public JWK, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder jwk(final JWK jwk) {
			this.jwk = jwk;
			return this;
		}


		/**
		 * Sets the X.509 certificate URL ({@code x5u}).
		 *
		 * @param x5u The URL, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder x509CertURL(final URI x5u) {
			this.x5u = x5u;
			return this;
		}


		/**
		 * Sets the X.509 certificate SHA-256 thumbprint
		 * ({@code x5t#S256}).
		 *
		 * @param x5t256 The thumbprint, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder x509CertSHA256Thumbprint(final Base64URL x5t256) {
			this.x5t256 = x5t256;
			return this;
		}


		/**
		 * Sets the X.509 certificate chain ({@code x5c}).
		 *
		 * @param x5c The chain, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder x509CertChain(final List<Base64> x5c) {
			this.x5c = x5c;
			return this;
		}


		/**
		 * Sets the key ID ({@code kid}).
		 *
		 * @param kid The key ID, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder keyID(final String kid) {
			this.kid = kid;
			return this;
		}


		/**
		 * Sets a custom parameter.
		 *
		 * @param name  The parameter name. Must not be a registered
		 *              one.
		 * @param value The value, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder customParam(final String name, final Object value) {
			if (REGISTERED_PARAMS.contains(name)) {
				throw new IllegalArgumentException("The parameter name \"" + name + "\" matches a registered name");
			}
			if (customParams == null) {
				customParams = new LinkedHashMap<>();
			}
			customParams.put(name, value);
			return this;
		}


		/**
		 * Sets the Base64URL that the header was parsed from.
		 *
		 * @param base64URL The Base64URL, {@code null} if none.
		 *
		 * @return This builder.
		 */
		public Builder parsedBase64URL(final Base64URL base64URL) {
			this.parsedBase64URL = base64URL;
			return this;
		}


		/**
		 * Builds a new JWS header.
		 *
		 * @return The JWS header.
		 */
		public JWSHeader build() {
			return new JWSHeader(alg, typ, cty, crit, jku, jwk, x5u, x5t, x5t256, x5c, kid, customParams, parsedBase64URL);
		}
	}


	/**
	 * The registered parameter names.
	 */
	private static final List<String> REGISTERED_PARAMS = COMMON_PARAMS;


	/**
	 * Creates a new JWS header with the specified algorithm only.
	 *
	 * @param alg The JWS algorithm. Must not be {@code null}.
	 */
	public JWSHeader(final JWSAlgorithm alg) {
		this(alg, null, null, null, null, null, null, null, null, null, null, null, null);
	}


	/**
	 * Creates a new JWS header.
	 */
	private JWSHeader(final JWSAlgorithm alg,
			  final JOSEObjectType typ,
			  final String cty,
			  final Set<String> crit,
			  final URI jku,
			  final JWK jwk,
			  final URI x5u,
			  final Base64URL x5t,
			  final Base64URL x5t256,
			  final List<Base64> x5c,
			  final String kid,
			  final Map<String,Object> customParams,
			  final Base64URL parsedBase64URL) {
		super(alg, typ, cty, crit, jku, jwk, x5u, x5t, x5t256, x5c, kid, customParams, parsedBase64URL);
		if (Algorithm.NONE.getName().equals(alg.getName())) {
			throw new IllegalArgumentException("The JWS algorithm \"alg\" cannot be \"none\"");
		}
	}


	/**
	 * Gets the JWS algorithm ({@code alg}).
	 *
	 * @return The JWS algorithm.
	 */
	@Override
	public JWSAlgorithm getAlgorithm() {
		return (JWSAlgorithm) super.getAlgorithm();
	}


	/**
	 * Parses a JWS header from a JSON object.
	 *
	 * @param json            The JSON object. Must not be {@code null}.
	 * @param parsedBase64URL The parsed Base64URL, {@code null} if none.
	 *
	 * @return The JWS header.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static JWSHeader parse(final Map<String,Object> json, final Base64URL parsedBase64URL)
		throws ParseException {

		Algorithm alg = parseAlgorithm(json);
		if (! (alg instanceof JWSAlgorithm)) {
			throw new ParseException("Not a JWS header", 0);
		}
		Map<String,Object> custom = new HashMap<>(json);
		custom.keySet().removeAll(REGISTERED_PARAMS);
		try {
			return new JWSHeader((JWSAlgorithm) alg,
				parseType(json),
				JSONObjectUtils.getString(json, "cty"),
				parseCrit(json),
				JSONObjectUtils.getURI(json, "jku"),
				parsePublicJWK(json),
				JSONObjectUtils.getURI(json, "x5u"),
				JSONObjectUtils.getBase64URL(json, "x5t"),
				JSONObjectUtils.getBase64URL(json, "x5t#S256"),
				parseX5C(json),
				JSONObjectUtils.getString(json, "kid"),
				custom,
				parsedBase64URL);
		} catch (IllegalArgumentException e) {
			throw new ParseException(e.getMessage(), 0);
		}
	}


	/**
	 * Parses a JWS header from a JSON object string.
	 *
	 * @param s The JSON object string. Must not be {@code null}.
	 *
	 * @return The JWS header.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static JWSHeader parse(final String s)
		throws ParseException {

		return parse(JSONObjectUtils.parse(s), null);
	}


	/**
	 * Parses a JWS header from a Base64URL-encoded JSON object.
	 *
	 * @param base64URL The Base64URL. Must not be {@code null}.
	 *
	 * @return The JWS header.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static JWSHeader parse(final Base64URL base64URL)
		throws ParseException {

		return parse(JSONObjectUtils.parse(base64URL.decodeToString()), base64URL);
	}
}
