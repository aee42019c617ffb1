/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.jwk;


import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.ByteUtils;
import com.nimbusds.jose.util.JSONObjectUtils;

import net.jcip.annotations.Immutable;


/**
 * Octet key pair JSON Web Key (RFC 8037), for Ed25519 / Ed448 / X25519 /
 * X448. The JCA conversions, for Ed25519 only, are handed to the JDK's
 * Ed25519 key factory.
 */
@Immutable
public final class OctetKeyPair extends JWK implements AsymmetricJWK {


	private static final long serialVersionUID = 1L;


	/**
	 * The DER prefix of an Ed25519 X.509 SubjectPublicKeyInfo (RFC 8410).
	 */
	private static final byte[] ED25519_X509_PREFIX = {
		0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00};


	/**
	 * The DER prefix of an Ed25519 PKCS#8 PrivateKeyInfo (RFC 8410).
	 */
	private static final byte[] ED25519_PKCS8_PREFIX = {
		0x30, 0x2e, 0x02, 0x01, 0x00, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x04, 0x22, 0x04, 0x20};


	/**
	 * Builder of octet key pair JWKs.
	 */
	public static class Builder extends JWKBuilderBase<Builder> {


		private final Curve crv;


		private final Base64URL x;


		private Base64URL d;


		/**
		 * Creates a new builder.
		 *
		 * @param crv The curve. Must not be {@code null}.
		 * @param x   The public key. Must not be {@code null}.
		 */
		public Builder(final Curve crv, final Base64URL x) {
			if (crv == null || x == null) {
				throw new IllegalArgumentException("The curve and the public key must not be null");
			}
			this.crv = crv;
			this.x = x;
		}


		/**
		 * Creates a new builder with the parameters of the specified
		 * octet key pair JWK.
		 *
		 * @param okpJWK The octet key pair JWK. Must not be
		 *               {@code null}.
		 */
		public Builder(final OctetKeyPair okpJWK) {
			this(okpJWK.crv, okpJWK.x);
			d = okpJWK.d;
			copyFrom(okpJWK);
		}


		/**
		 * Sets the private key ({@code d}).
		 *
		 * @param d The private key, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder d(final Base64URL d) {
			this.d = d;
			return this;
		}


		@Override
		public OctetKeyPair build() {
			return new OctetKeyPair(this);
		}
	}


	private final Curve crv;


	private final Base64URL x;


	private final Base64URL d;


	private OctetKeyPair(final Builder b) {
		super(KeyType.OKP, b);
		// Any curve is accepted here, unlike the Nimbus class, which rejects curves other than
		// Ed25519, Ed448, X25519 and X448 with an IllegalArgumentException.
		crv = b.crv;
		x = b.x;
		d = b.d;
	}


	/**
	 * Gets the curve ({@code crv}).
	 *
	 * @return The curve.
	 */
	public Curve getCurve() {
		return crv;
	}


	/**
	 * Gets the public key ({@code x}).
	 *
	 * @return The public key.
	 */
	public Base64URL getX() {
		return x;
	}


	/**
	 * Gets the decoded public key.
	 *
	 * @return The public key bytes.
	 */
	public byte[] getDecodedX() {
		return x.decode();
	}


	/**
	 * Gets the private key ({@code d}).
	 *
	 * @return The private key, {@code null} if not specified.
	 */
	public Base64URL getD() {
		return d;
	}


	/**
	 * Gets the decoded private key.
	 *
	 * @return The private key bytes, {@code null} if not specified.
	 */
	public byte[] getDecodedD() {
		return d != null ? d.decode() : null;
	}


	private void ensureEd25519()
		throws JOSEException {

		if (! Curve.Ed25519.equals(crv)) {
			throw new JOSEException("Unsupported curve for JCA key conversion: " + crv);
		}
	}


	@Override
	public PublicKey toPublicKey()
		throws JOSEException {

		// Ed25519 keys are converted with the JDK key factory in this stub, unlike the Nimbus
		// class, which throws a JOSEException for every curve.
		ensureEd25519();
		try {
			return KeyFactory.getInstance("Ed25519").generatePublic(
				new X509EncodedKeySpec(ByteUtils.concat(ED25519_X509_PREFIX, x.decode())));
		} catch (Exception e) {
			throw new JOSEException("Invalid Ed25519 public key: " + e.getMessage(), e);
		}
	}


	@Override
	public PrivateKey toPrivateKey()
		throws JOSEException {

		// A public-only key gives null here, whereas the Nimbus class throws a JOSEException
		// whether or not d is set.
		if (d == null) {
			return null;
		}
		ensureEd25519();
		try {
			return KeyFactory.getInstance("Ed25519").generatePrivate(
				new PKCS8EncodedKeySpec(ByteUtils.concat(ED25519_PKCS8_PREFIX, d.decode())));
		} catch (Exception e) {
			throw new JOSEException("Invalid Ed25519 private key: " + e.getMessage(), e);
		}
	}


	@Override
	public KeyPair toKeyPair()
		throws JOSEException {

		return new KeyPair(toPublicKey(), toPrivateKey());
	}


	@Override
	public boolean isPrivate() {
		return d != null;
	}


	@Override
	public OctetKeyPair toPublicJWK() {
		Builder b = new Builder(this);
		b.d = null;
		b.keyStore = null;
		return b.build();
	}


	@Override
	public OctetKeyPair toRevokedJWK(final KeyRevocation keyRevocation) {
		if (getKeyRevocation() != null) {
			throw new IllegalStateException("Already revoked");
		}
		return new Builder(this).keyRevocation(keyRevocation).build();
	}


	@Override
	public int size() {
		return x.decode().length * 8;
	}


	@Override
	public LinkedHashMap<String,?> getRequiredParams() {
		LinkedHashMap<String,String> params = new LinkedHashMap<>();
		params.put("crv", crv.getName());
		params.put("kty", getKeyType().getValue());
		params.put("x", x.toString());
		return params;
	}


	@Override
	public Map<String,Object> toJSONObject() {
		Map<String,Object> o = super.toJSONObject();
		o.put("crv", crv.getName());
		o.put("x", x.toString());
		if (d != null) o.put("d", d.toString());
		return o;
	}


	/**
	 * Parses an octet key pair JWK from a JSON object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The octet key pair JWK.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static OctetKeyPair parse(final Map<String,Object> jsonObject)
		throws ParseException {

		if (! KeyType.OKP.getValue().equals(JSONObjectUtils.getString(jsonObject, "kty"))) {
			throw new ParseException("The key type \"kty\" must be OKP", 0);
		}
		String crv = JSONObjectUtils.getString(jsonObject, "crv");
		Base64URL x = JSONObjectUtils.getBase64URL(jsonObject, "x");
		if (crv == null || x == null) {
			throw new ParseException("Missing OKP curve \"crv\" or public key \"x\"", 0);
		}
		Builder b = new Builder(Curve.parse(crv), x).d(JSONObjectUtils.getBase64URL(jsonObject, "d"));
		return parseCommon(jsonObject, b).build();
	}


	/**
	 * Parses an octet key pair JWK from a JSON object string.
	 *
	 * @param s The JSON object string. Must not be {@code null}.
	 *
	 * @return The octet key pair JWK.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static OctetKeyPair parse(final String s)
		throws ParseException {

		return parse(JSONObjectUtils.parse(s));
	}
}
