/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose;


import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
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
 * JSON Web Encryption (JWE) header (RFC 7516, section 4), with the
 * {@code enc} parameter and the key agreement / key wrap parameters of
 * RFC 7518 ({@code epk}, {@code apu}, {@code apv}, {@code iv},
 * {@code tag}).
 */
@Immutable
public final class JWEHeader extends CommonSEHeader {


	private static final long serialVersionUID = 1L;


	/**
	 * The registered parameter names.
	 */
	private static final List<String> REGISTERED_PARAMS;


	static {
		List<String> names = new ArrayList<>(COMMON_PARAMS);
		// The library also registers "zip", "p2s" and "p2c" for JWE headers and parses them into
		// their own fields; this stub adds only these six names.
		names.addAll(List.of("enc", "epk", "apu", "apv", "iv", "tag"));
		REGISTERED_PARAMS = List.copyOf(names);
	}


	/**
	 * Builder of JWE headers.
	 */
	public static class Builder {


		private final JWEAlgorithm alg;


		private final EncryptionMethod enc;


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


		private JWK epk;


		private Base64URL apu;


		private Base64URL apv;


		private Base64URL iv;


		private Base64URL tag;


		private Map<String,Object> customParams;


		private Base64URL parsedBase64URL;


		/**
		 * Creates a new JWE header builder.
		 *
		 * @param alg The JWE algorithm. Must not be {@code null}.
		 * @param enc The encryption method. Must not be {@code null}.
		 */
		public Builder(final JWEAlgorithm alg, final EncryptionMethod enc) {
			if (alg == null) {
				throw new IllegalArgumentException("The algorithm \"alg\" header parameter must not be null");
			}
			if (enc == null) {
				throw new IllegalArgumentException("The encryption method \"enc\" header parameter must not be null");
			}
			this.alg = alg;
			this.enc = enc;
		}


		/**
		 * Creates a new JWE header builder with the parameters of the
		 * specified header.
		 *
		 * @param header The JWE header. Must not be {@code null}.
		 */
		public Builder(final JWEHeader header) {
			this(header.getAlgorithm(), header.getEncryptionMethod());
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
			epk = header.getEphemeralPublicKey();
			apu = header.getAgreementPartyUInfo();
			apv = header.getAgreementPartyVInfo();
			iv = header.getIV();
			tag = header.getAuthTag();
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
		 * Sets the ephemeral public key ({@code epk}).
		 *
		 * @param epk The ephemeral public key, {@code null} if not
		 *            specified.
		 *
		 * @return This builder.
		 */
		public Builder ephemeralPublicKey(final JWK epk) {
			this.epk = epk;
			return this;
		}


		/**
		 * Sets the agreement PartyUInfo ({@code apu}).
		 *
		 * @param apu The PartyUInfo, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder agreementPartyUInfo(final Base64URL apu) {
			this.apu = apu;
			return this;
		}


		/**
		 * Sets the agreement PartyVInfo ({@code apv}).
		 *
		 * @param apv The PartyVInfo, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder agreementPartyVInfo(final Base64URL apv) {
			this.apv = apv;
			return this;
		}


		/**
		 * Sets the key wrap initialisation vector ({@code iv}).
		 *
		 * @param iv The IV, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder iv(final Base64URL iv) {
			this.iv = iv;
			return this;
		}


		/**
		 * Sets the key wrap authentication tag ({@code tag}).
		 *
		 * @param tag The tag, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder authTag(final Base64URL tag) {
			this.tag = tag;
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
		 * Builds a new JWE header.
		 *
		 * @return The JWE header.
		 */
		public JWEHeader build() {
			return new JWEHeader(alg, enc, typ, cty, crit, jku, jwk, x5u, x5t, x5t256, x5c, kid,
				epk, apu, apv, iv, tag, customParams, parsedBase64URL);
		}
	}


	private final EncryptionMethod enc;


	private final JWK epk;


	private final Base64URL apu;


	private final Base64URL apv;


	private final Base64URL iv;


	private final Base64URL tag;


	/**
	 * Creates a new JWE header with the specified algorithm and
	 * encryption method only.
	 *
	 * @param alg The JWE algorithm. Must not be {@code null}.
	 * @param enc The encryption method. Must not be {@code null}.
	 */
	public JWEHeader(final JWEAlgorithm alg, final EncryptionMethod enc) {
		this(alg, enc, null, null, null, null, null, null, null, null, null, null,
			null, null, null, null, null, null, null);
	}


	private JWEHeader(final JWEAlgorithm alg,
			  final EncryptionMethod enc,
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
			  final JWK epk,
			  final Base64URL apu,
			  final Base64URL apv,
			  final Base64URL iv,
			  final Base64URL tag,
			  final Map<String,Object> customParams,
			  final Base64URL parsedBase64URL) {
		super(alg, typ, cty, crit, jku, jwk, x5u, x5t, x5t256, x5c, kid, customParams, parsedBase64URL);
		// The library also rejects an algorithm named "none" at this point; this stub lets it
		// through.
		if (enc == null) {
			throw new IllegalArgumentException("The encryption method \"enc\" header parameter must not be null");
		}
		if (epk != null && epk.isPrivate()) {
			throw new IllegalArgumentException("Ephemeral public key must not be a private key");
		}
		this.enc = enc;
		this.epk = epk;
		this.apu = apu;
		this.apv = apv;
		this.iv = iv;
		this.tag = tag;
	}


	/**
	 * Gets the JWE algorithm ({@code alg}).
	 *
	 * @return The JWE algorithm.
	 */
	@Override
	public JWEAlgorithm getAlgorithm() {
		return (JWEAlgorithm) super.getAlgorithm();
	}


	/**
	 * Gets the encryption method ({@code enc}).
	 *
	 * @return The encryption method.
	 */
	public EncryptionMethod getEncryptionMethod() {
		return enc;
	}


	/**
	 * Gets the ephemeral public key ({@code epk}).
	 *
	 * @return The ephemeral public key, {@code null} if not specified.
	 */
	public JWK getEphemeralPublicKey() {
		return epk;
	}


	/**
	 * Gets the agreement PartyUInfo ({@code apu}).
	 *
	 * @return The PartyUInfo, {@code null} if not specified.
	 */
	public Base64URL getAgreementPartyUInfo() {
		return apu;
	}


	/**
	 * Gets the agreement PartyVInfo ({@code apv}).
	 *
	 * @return The PartyVInfo, {@code null} if not specified.
	 */
	public Base64URL getAgreementPartyVInfo() {
		return apv;
	}


	/**
	 * Gets the key wrap initialisation vector ({@code iv}).
	 *
	 * @return The IV, {@code null} if not specified.
	 */
	public Base64URL getIV() {
		return iv;
	}


	/**
	 * Gets the key wrap authentication tag ({@code tag}).
	 *
	 * @return The tag, {@code null} if not specified.
	 */
	public Base64URL getAuthTag() {
		return tag;
	}


	@Override
	public Map<String,Object> toJSONObject() {
		Map<String,Object> o = super.toJSONObject();
		o.put("enc", enc.toString());
		if (epk != null) o.put("epk", epk.toJSONObject());
		if (apu != null) o.put("apu", apu.toString());
		if (apv != null) o.put("apv", apv.toString());
		if (iv != null) o.put("iv", iv.toString());
		if (tag != null) o.put("tag", tag.toString());
		return o;
	}


	/**
	 * Parses a JWE header from a JSON object.
	 *
	 * @param json            The JSON object. Must not be {@code null}.
	 * @param parsedBase64URL The parsed Base64URL, {@code null} if none.
	 *
	 * @return The JWE header.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static JWEHeader parse(final Map<String,Object> json, final Base64URL parsedBase64URL)
		throws ParseException {

		Algorithm alg = parseAlgorithm(json);
		if (! (alg instanceof JWEAlgorithm)) {
			throw new ParseException("Not a JWE header", 0);
		}
		String enc = JSONObjectUtils.getString(json, "enc");
		if (enc == null) {
			throw new ParseException("Missing \"enc\" in JWE header", 0);
		}
		Map<String,Object> epkObject = JSONObjectUtils.getJSONObject(json, "epk");
		Map<String,Object> custom = new HashMap<>(json);
		custom.keySet().removeAll(REGISTERED_PARAMS);
		try {
			return new JWEHeader((JWEAlgorithm) alg,
				EncryptionMethod.parse(enc),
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
				epkObject != null ? JWK.parse(epkObject) : null,
				JSONObjectUtils.getBase64URL(json, "apu"),
				JSONObjectUtils.getBase64URL(json, "apv"),
				JSONObjectUtils.getBase64URL(json, "iv"),
				JSONObjectUtils.getBase64URL(json, "tag"),
				custom,
				parsedBase64URL);
		} catch (IllegalArgumentException e) {
			throw new ParseException(e.getMessage(), 0);
		}
	}


	/**
	 * Parses a JWE header from a Base64URL-encoded JSON object.
	 *
	 * @param base64URL The Base64URL. Must not be {@code null}.
	 *
	 * @return The JWE header.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static JWEHeader parse(final Base64URL base64URL)
		throws ParseException {

		return parse(JSONObjectUtils.parse(base64URL.decodeToString()), base64URL);
	}
}
