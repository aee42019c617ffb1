/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose;


import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;


/**
 * The header parameters common to JWS and JWE objects: {@code jku},
 * {@code jwk}, {@code x5u}, {@code x5t}, {@code x5t#S256}, {@code x5c}
 * and {@code kid} (RFC 7515, section 4.1).
 */
abstract class CommonSEHeader extends Header {


	private static final long serialVersionUID = 1L;


	/**
	 * The names of the registered parameters of this class and its base.
	 */
	static final List<String> COMMON_PARAMS = List.of("alg", "typ", "cty", "crit",
		"jku", "jwk", "x5u", "x5t", "x5t#S256", "x5c", "kid");


	private final URI jku;


	private final JWK jwk;


	private final URI x5u;


	private final Base64URL x5t;


	private final Base64URL x5t256;


	private final List<Base64> x5c;


	private final String kid;


	/**
	 * Creates a new common JWS / JWE header.
	 */
	protected CommonSEHeader(final Algorithm alg,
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
		super(alg, typ, cty, crit, customParams, parsedBase64URL);
		this.jku = jku;
		if (jwk != null && jwk.isPrivate()) {
			throw new IllegalArgumentException("The JWK header parameter must be a public key");
		}
		this.jwk = jwk;
		this.x5u = x5u;
		this.x5t = x5t;
		this.x5t256 = x5t256;
		this.x5c = x5c != null ? Collections.unmodifiableList(new ArrayList<>(x5c)) : null;
		this.kid = kid;
	}


	/**
	 * Gets the JWK set URL ({@code jku}).
	 *
	 * @return The URL, {@code null} if not specified.
	 */
	public URI getJWKURL() {
		return jku;
	}


	/**
	 * Gets the public JWK ({@code jwk}).
	 *
	 * @return The JWK, {@code null} if not specified.
	 */
	public JWK getJWK() {
		return jwk;
	}


	/**
	 * Gets the X.509 certificate URL ({@code x5u}).
	 *
	 * @return The URL, {@code null} if not specified.
	 */
	public URI getX509CertURL() {
		return x5u;
	}


	/**
	 * Gets the X.509 certificate SHA-1 thumbprint ({@code x5t}).
	 *
	 * @return The thumbprint, {@code null} if not specified.
	 */
	public Base64URL getX509CertThumbprint() {
		return x5t;
	}


	/**
	 * Gets the X.509 certificate SHA-256 thumbprint ({@code x5t#S256}).
	 *
	 * @return The thumbprint, {@code null} if not specified.
	 */
	public Base64URL getX509CertSHA256Thumbprint() {
		return x5t256;
	}


	/**
	 * Gets the X.509 certificate chain ({@code x5c}).
	 *
	 * @return The chain, {@code null} if not specified.
	 */
	public List<Base64> getX509CertChain() {
		return x5c;
	}


	/**
	 * Gets the key ID ({@code kid}).
	 *
	 * @return The key ID, {@code null} if not specified.
	 */
	public String getKeyID() {
		return kid;
	}


	@Override
	public Map<String,Object> toJSONObject() {
		Map<String,Object> o = super.toJSONObject();
		if (jku != null) o.put("jku", jku.toString());
		if (jwk != null) o.put("jwk", jwk.toJSONObject());
		if (x5u != null) o.put("x5u", x5u.toString());
		if (x5t != null) o.put("x5t", x5t.toString());
		if (x5t256 != null) o.put("x5t#S256", x5t256.toString());
		if (x5c != null && ! x5c.isEmpty()) {
			List<Object> list = new ArrayList<>();
			for (Base64 b: x5c) {
				list.add(b.toString());
			}
			o.put("x5c", list);
		}
		if (kid != null) o.put("kid", kid);
		return o;
	}


	static JWK parsePublicJWK(final Map<String,Object> json)
		throws ParseException {

		Map<String,Object> o = JSONObjectUtils.getJSONObject(json, "jwk");
		if (o == null) {
			return null;
		}
		JWK jwk = JWK.parse(o);
		if (jwk.isPrivate()) {
			throw new ParseException("Non-public key in jwk header parameter", 0);
		}
		return jwk;
	}


	static List<Base64> parseX5C(final Map<String,Object> json)
		throws ParseException {

		List<String> list = JSONObjectUtils.getStringList(json, "x5c");
		if (list == null) {
			return null;
		}
		List<Base64> out = new ArrayList<>();
		for (String s: list) {
			out.add(new Base64(s));
		}
		return out;
	}
}
