/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.jwk;


import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;

import net.jcip.annotations.Immutable;


/**
 * RSA JSON Web Key (RFC 7518, section 6.3). The private key may be held
 * as the JWK parameters or as a JCA key object (e.g. in a PKCS#11 key
 * store); the conversions are handed to the JDK's {@link KeyFactory}.
 */
@Immutable
public final class RSAKey extends JWK implements AsymmetricJWK {


	private static final long serialVersionUID = 1L;


	/**
	 * Builder of RSA JWKs.
	 */
	public static class Builder extends JWKBuilderBase<Builder> {


		private final Base64URL n;


		private final Base64URL e;


		private Base64URL d;


		private Base64URL p;


		private Base64URL q;


		private Base64URL dp;


		private Base64URL dq;


		private Base64URL qi;


		private PrivateKey priv;


		/**
		 * Creates a new builder.
		 *
		 * @param n The modulus. Must not be {@code null}.
		 * @param e The public exponent. Must not be {@code null}.
		 */
		public Builder(final Base64URL n, final Base64URL e) {
			if (n == null || e == null) {
				throw new IllegalArgumentException("The RSA modulus and public exponent must not be null");
			}
			this.n = n;
			this.e = e;
		}


		/**
		 * Creates a new builder.
		 *
		 * @param pub The RSA public key. Must not be {@code null}.
		 */
		public Builder(final RSAPublicKey pub) {
			this(Base64URL.encode(pub.getModulus()), Base64URL.encode(pub.getPublicExponent()));
		}


		/**
		 * Creates a new builder with the parameters of the specified
		 * RSA JWK.
		 *
		 * @param rsaJWK The RSA JWK. Must not be {@code null}.
		 */
		public Builder(final RSAKey rsaJWK) {
			this(rsaJWK.n, rsaJWK.e);
			d = rsaJWK.d;
			p = rsaJWK.p;
			q = rsaJWK.q;
			dp = rsaJWK.dp;
			dq = rsaJWK.dq;
			qi = rsaJWK.qi;
			priv = rsaJWK.privateKey;
			copyFrom(rsaJWK);
		}


		/**
		 * Sets the private exponent ({@code d}).
		 *
		 * @param d The private exponent, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder privateExponent(final Base64URL d) {
			this.d = d;
			return this;
		}


		/**
		 * Sets the private key, as parameters if it is a plain RSA key,
		 * else as a key object (e.g. a PKCS#11 key handle).
		 *
		 * @param priv The private key, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder privateKey(final PrivateKey priv) {
			if (priv instanceof RSAPrivateCrtKey) {
				RSAPrivateCrtKey crt = (RSAPrivateCrtKey) priv;
				d = Base64URL.encode(crt.getPrivateExponent());
				p = Base64URL.encode(crt.getPrimeP());
				q = Base64URL.encode(crt.getPrimeQ());
				dp = Base64URL.encode(crt.getPrimeExponentP());
				dq = Base64URL.encode(crt.getPrimeExponentQ());
				qi = Base64URL.encode(crt.getCrtCoefficient());
			} else if (priv instanceof RSAPrivateKey && priv.getEncoded() != null) {
				d = Base64URL.encode(((RSAPrivateKey) priv).getPrivateExponent());
			} else if (priv != null) {
				this.priv = priv;
			}
			return this;
		}


		/**
		 * Sets the private key.
		 *
		 * @param priv The RSA private key, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder privateKey(final RSAPrivateKey priv) {
			return privateKey((PrivateKey) priv);
		}


		private Builder crt(final Base64URL p, final Base64URL q, final Base64URL dp, final Base64URL dq, final Base64URL qi) {
			this.p = p;
			this.q = q;
			this.dp = dp;
			this.dq = dq;
			this.qi = qi;
			return this;
		}


		@Override
		public RSAKey build() {
			return new RSAKey(this);
		}
	}


	private final Base64URL n;


	private final Base64URL e;


	private final Base64URL d;


	private final Base64URL p;


	private final Base64URL q;


	private final Base64URL dp;


	private final Base64URL dq;


	private final Base64URL qi;


	private final transient PrivateKey privateKey;


	/**
	 * This stub accepts a partial CRT set, where only some of p, q, dp, dq and qi are given, and
	 * toRSAPrivateKey then uses only d. The library class rejects such a set when the key is
	 * built, with an IllegalArgumentException.
	 */
	private RSAKey(final Builder b) {
		super(KeyType.RSA, b);
		n = b.n;
		e = b.e;
		d = b.d;
		p = b.p;
		q = b.q;
		dp = b.dp;
		dq = b.dq;
		qi = b.qi;
		privateKey = b.priv;
	}


	/**
	 * Gets the modulus ({@code n}).
	 *
	 * @return The modulus.
	 */
	public Base64URL getModulus() {
		return n;
	}


	/**
	 * Gets the public exponent ({@code e}).
	 *
	 * @return The public exponent.
	 */
	public Base64URL getPublicExponent() {
		return e;
	}


	/**
	 * Gets the private exponent ({@code d}).
	 *
	 * @return The private exponent, {@code null} if not specified.
	 */
	public Base64URL getPrivateExponent() {
		return d;
	}


	/**
	 * Returns the JCA RSA public key.
	 *
	 * @return The public key.
	 *
	 * @throws JOSEException If conversion failed.
	 */
	public RSAPublicKey toRSAPublicKey()
		throws JOSEException {

		try {
			return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(n.decodeToBigInteger(), e.decodeToBigInteger()));
		} catch (Exception ex) {
			throw new JOSEException("Invalid RSA public key: " + ex.getMessage(), ex);
		}
	}


	/**
	 * Returns the JCA RSA private key from the JWK parameters.
	 *
	 * @return The private key, {@code null} if the JWK has no private
	 *         parameters.
	 *
	 * @throws JOSEException If conversion failed.
	 */
	public RSAPrivateKey toRSAPrivateKey()
		throws JOSEException {

		if (d == null) {
			return null;
		}
		try {
			KeyFactory kf = KeyFactory.getInstance("RSA");
			BigInteger modulus = n.decodeToBigInteger();
			if (p != null && q != null && dp != null && dq != null && qi != null) {
				return (RSAPrivateKey) kf.generatePrivate(new RSAPrivateCrtKeySpec(
					modulus, e.decodeToBigInteger(), d.decodeToBigInteger(),
					p.decodeToBigInteger(), q.decodeToBigInteger(),
					dp.decodeToBigInteger(), dq.decodeToBigInteger(), qi.decodeToBigInteger()));
			}
			return (RSAPrivateKey) kf.generatePrivate(new RSAPrivateKeySpec(modulus, d.decodeToBigInteger()));
		} catch (Exception ex) {
			throw new JOSEException("Invalid RSA private key: " + ex.getMessage(), ex);
		}
	}


	@Override
	public PublicKey toPublicKey()
		throws JOSEException {

		return toRSAPublicKey();
	}


	@Override
	public PrivateKey toPrivateKey()
		throws JOSEException {

		PrivateKey prv = toRSAPrivateKey();
		return prv != null ? prv : privateKey;
	}


	@Override
	public KeyPair toKeyPair()
		throws JOSEException {

		return new KeyPair(toRSAPublicKey(), toPrivateKey());
	}


	@Override
	public boolean isPrivate() {
		// Here only d or a held key object make the key private. The library class also counts the
		// CRT primes (p) given without d as private.
		return d != null || privateKey != null;
	}


	@Override
	public RSAKey toPublicJWK() {
		Builder b = new Builder(this);
		b.d = null;
		b.crt(null, null, null, null, null);
		b.priv = null;
		b.keyStore = null;
		return b.build();
	}


	@Override
	public RSAKey toRevokedJWK(final KeyRevocation keyRevocation) {
		if (getKeyRevocation() != null) {
			throw new IllegalStateException("Already revoked");
		}
		return new Builder(this).keyRevocation(keyRevocation).build();
	}


	@Override
	public int size() {
		return n.decodeToBigInteger().bitLength();
	}


	@Override
	public LinkedHashMap<String,?> getRequiredParams() {
		LinkedHashMap<String,String> params = new LinkedHashMap<>();
		params.put("e", e.toString());
		params.put("kty", getKeyType().getValue());
		params.put("n", n.toString());
		return params;
	}


	@Override
	public Map<String,Object> toJSONObject() {
		Map<String,Object> o = super.toJSONObject();
		o.put("n", n.toString());
		o.put("e", e.toString());
		if (d != null) o.put("d", d.toString());
		if (p != null) o.put("p", p.toString());
		if (q != null) o.put("q", q.toString());
		if (dp != null) o.put("dp", dp.toString());
		if (dq != null) o.put("dq", dq.toString());
		if (qi != null) o.put("qi", qi.toString());
		return o;
	}


	/**
	 * Parses an RSA JWK from a JSON object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The RSA JWK.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static RSAKey parse(final Map<String,Object> jsonObject)
		throws ParseException {

		if (! KeyType.RSA.getValue().equals(JSONObjectUtils.getString(jsonObject, "kty"))) {
			throw new ParseException("The key type \"kty\" must be RSA", 0);
		}
		Base64URL n = JSONObjectUtils.getBase64URL(jsonObject, "n");
		Base64URL e = JSONObjectUtils.getBase64URL(jsonObject, "e");
		if (n == null || e == null) {
			throw new ParseException("Missing RSA modulus \"n\" or public exponent \"e\"", 0);
		}
		Builder b = new Builder(n, e)
			.privateExponent(JSONObjectUtils.getBase64URL(jsonObject, "d"))
			.crt(JSONObjectUtils.getBase64URL(jsonObject, "p"),
				JSONObjectUtils.getBase64URL(jsonObject, "q"),
				JSONObjectUtils.getBase64URL(jsonObject, "dp"),
				JSONObjectUtils.getBase64URL(jsonObject, "dq"),
				JSONObjectUtils.getBase64URL(jsonObject, "qi"));
		return parseCommon(jsonObject, b).build();
	}


	/**
	 * Parses an RSA JWK from a JSON object string.
	 *
	 * @param s The JSON object string. Must not be {@code null}.
	 *
	 * @return The RSA JWK.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static RSAKey parse(final String s)
		throws ParseException {

		return parse(JSONObjectUtils.parse(s));
	}
}
