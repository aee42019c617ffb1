/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.jwk;


import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;

import net.jcip.annotations.Immutable;


/**
 * Elliptic Curve JSON Web Key (RFC 7518, section 6.2). The coordinates
 * are encoded with the full field size; the conversions are handed to
 * the JDK's {@link KeyFactory}.
 */
@Immutable
public final class ECKey extends JWK implements AsymmetricJWK {


	private static final long serialVersionUID = 1L;


	/**
	 * Builder of EC JWKs.
	 */
	public static class Builder extends JWKBuilderBase<Builder> {


		private final Curve crv;


		private final Base64URL x;


		private final Base64URL y;


		private Base64URL d;


		private PrivateKey priv;


		/**
		 * Creates a new builder.
		 *
		 * @param crv The curve. Must not be {@code null}.
		 * @param x   The x coordinate. Must not be {@code null}.
		 * @param y   The y coordinate. Must not be {@code null}.
		 */
		public Builder(final Curve crv, final Base64URL x, final Base64URL y) {
			if (crv == null || x == null || y == null) {
				throw new IllegalArgumentException("The curve and the coordinates must not be null");
			}
			this.crv = crv;
			this.x = x;
			this.y = y;
		}


		/**
		 * Creates a new builder.
		 *
		 * @param crv The curve. Must not be {@code null}.
		 * @param pub The EC public key. Must not be {@code null}.
		 */
		public Builder(final Curve crv, final ECPublicKey pub) {
			this(crv,
				encodeCoordinate(pub.getParams().getCurve().getField().getFieldSize(), pub.getW().getAffineX()),
				encodeCoordinate(pub.getParams().getCurve().getField().getFieldSize(), pub.getW().getAffineY()));
		}


		/**
		 * Creates a new builder with the parameters of the specified
		 * EC JWK.
		 *
		 * @param ecJWK The EC JWK. Must not be {@code null}.
		 */
		public Builder(final ECKey ecJWK) {
			this(ecJWK.crv, ecJWK.x, ecJWK.y);
			d = ecJWK.d;
			priv = ecJWK.privateKey;
			copyFrom(ecJWK);
		}


		/**
		 * Sets the private key value ({@code d}).
		 *
		 * @param d The private key value, {@code null} if not
		 *          specified.
		 *
		 * @return This builder.
		 */
		public Builder d(final Base64URL d) {
			this.d = d;
			return this;
		}


		/**
		 * Sets the private key, as the {@code d} parameter if it is a
		 * plain EC key, else as a key object (e.g. a PKCS#11 key
		 * handle).
		 *
		 * @param priv The private key, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder privateKey(final PrivateKey priv) {
			// This stub keeps any other non-null key as the key object, whatever its algorithm.
			// The library throws IllegalArgumentException for a PrivateKey whose algorithm is not
			// EC.
			if (priv instanceof ECPrivateKey && priv.getEncoded() != null) {
				ECPrivateKey ecPriv = (ECPrivateKey) priv;
				d = encodeCoordinate(ecPriv.getParams().getCurve().getField().getFieldSize(), ecPriv.getS());
			} else if (priv != null) {
				this.priv = priv;
			}
			return this;
		}


		/**
		 * Sets the private key.
		 *
		 * @param priv The EC private key, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder privateKey(final ECPrivateKey priv) {
			return privateKey((PrivateKey) priv);
		}


		@Override
		public ECKey build() {
			return new ECKey(this);
		}
	}


	private final Curve crv;


	private final Base64URL x;


	private final Base64URL y;


	private final Base64URL d;


	private final transient PrivateKey privateKey;


	/**
	 * This stub accepts any curve and any coordinates. The library's constructor throws
	 * IllegalArgumentException for a curve other than P-256, secp256k1, P-384 or P-521, and for
	 * coordinates off the curve.
	 */
	private ECKey(final Builder b) {
		super(KeyType.EC, b);
		crv = b.crv;
		x = b.x;
		y = b.y;
		d = b.d;
		privateKey = b.priv;
	}


	/**
	 * Encodes a coordinate or private value with the full byte length of
	 * the field (RFC 7518, section 6.2.1.2).
	 *
	 * @param fieldSize The field size, in bits.
	 * @param value     The value.
	 *
	 * @return The Base64URL-encoded value.
	 */
	public static Base64URL encodeCoordinate(final int fieldSize, final BigInteger value) {
		byte[] unsigned = value.toByteArray();
		int len = (fieldSize + 7) / 8;
		byte[] out = new byte[len];
		// A value longer than the field keeps only its low bytes here, whereas the library encodes
		// it whole. The P-256 sign byte (33 bytes from toByteArray, 32 wanted) is dropped by both.
		if (unsigned.length > len) {
			System.arraycopy(unsigned, unsigned.length - len, out, 0, len);
		} else {
			System.arraycopy(unsigned, 0, out, len - unsigned.length, unsigned.length);
		}
		return Base64URL.encode(out);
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
	 * Gets the x coordinate.
	 *
	 * @return The x coordinate.
	 */
	public Base64URL getX() {
		return x;
	}


	/**
	 * Gets the y coordinate.
	 *
	 * @return The y coordinate.
	 */
	public Base64URL getY() {
		return y;
	}


	/**
	 * Gets the private key value ({@code d}).
	 *
	 * @return The private value, {@code null} if not specified.
	 */
	public Base64URL getD() {
		return d;
	}


	private ECParameterSpec requireSpec()
		throws JOSEException {

		ECParameterSpec spec = crv.toECParameterSpec();
		if (spec == null) {
			throw new JOSEException("Couldn't get EC parameter spec for curve " + crv);
		}
		return spec;
	}


	/**
	 * Checks that the public point of this JWK is on its curve.
	 *
	 * @return {@code true} if the point is on the curve.
	 */
	public boolean isPointOnCurve() {
		ECParameterSpec spec = crv.toECParameterSpec();
		if (spec == null || ! (spec.getCurve().getField() instanceof ECFieldFp)) {
			return false;
		}
		EllipticCurve curve = spec.getCurve();
		BigInteger p = ((ECFieldFp) curve.getField()).getP();
		BigInteger px = x.decodeToBigInteger();
		BigInteger py = y.decodeToBigInteger();
		if (px.signum() < 0 || px.compareTo(p) >= 0 || py.signum() < 0 || py.compareTo(p) >= 0) {
			return false;
		}
		BigInteger left = py.multiply(py).mod(p);
		BigInteger right = px.pow(3).add(curve.getA().multiply(px)).add(curve.getB()).mod(p);
		return left.equals(right);
	}


	/**
	 * Returns the JCA EC public key.
	 *
	 * @return The public key.
	 *
	 * @throws JOSEException If conversion failed.
	 */
	public ECPublicKey toECPublicKey()
		throws JOSEException {

		ECParameterSpec spec = requireSpec();
		if (! isPointOnCurve()) {
			throw new JOSEException("Invalid EC JWK: The 'x' and 'y' public coordinates are not on the " + crv + " curve");
		}
		try {
			return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(
				new ECPublicKeySpec(new ECPoint(x.decodeToBigInteger(), y.decodeToBigInteger()), spec));
		} catch (Exception e) {
			throw new JOSEException(e.getMessage(), e);
		}
	}


	/**
	 * Returns the JCA EC private key from the {@code d} parameter.
	 *
	 * @return The private key, {@code null} if not specified.
	 *
	 * @throws JOSEException If conversion failed.
	 */
	public ECPrivateKey toECPrivateKey()
		throws JOSEException {

		if (d == null) {
			return null;
		}
		ECParameterSpec spec = requireSpec();
		try {
			return (ECPrivateKey) KeyFactory.getInstance("EC").generatePrivate(
				new ECPrivateKeySpec(d.decodeToBigInteger(), spec));
		} catch (Exception e) {
			throw new JOSEException(e.getMessage(), e);
		}
	}


	@Override
	public PublicKey toPublicKey()
		throws JOSEException {

		return toECPublicKey();
	}


	@Override
	public PrivateKey toPrivateKey()
		throws JOSEException {

		PrivateKey prv = toECPrivateKey();
		return prv != null ? prv : privateKey;
	}


	@Override
	public KeyPair toKeyPair()
		throws JOSEException {

		return new KeyPair(toECPublicKey(), toPrivateKey());
	}


	@Override
	public boolean isPrivate() {
		return d != null || privateKey != null;
	}


	@Override
	public ECKey toPublicJWK() {
		Builder b = new Builder(this);
		b.d = null;
		b.priv = null;
		b.keyStore = null;
		return b.build();
	}


	@Override
	public ECKey toRevokedJWK(final KeyRevocation keyRevocation) {
		if (getKeyRevocation() != null) {
			throw new IllegalStateException("Already revoked");
		}
		return new Builder(this).keyRevocation(keyRevocation).build();
	}


	@Override
	public int size() {
		// For a curve without a parameter spec this stub counts the bytes of x. The library throws
		// UnsupportedOperationException instead.
		ECParameterSpec spec = crv.toECParameterSpec();
		if (spec != null) {
			return spec.getCurve().getField().getFieldSize();
		}
		return x.decode().length * 8;
	}


	@Override
	public LinkedHashMap<String,?> getRequiredParams() {
		LinkedHashMap<String,String> params = new LinkedHashMap<>();
		params.put("crv", crv.getName());
		params.put("kty", getKeyType().getValue());
		params.put("x", x.toString());
		params.put("y", y.toString());
		return params;
	}


	@Override
	public Map<String,Object> toJSONObject() {
		Map<String,Object> o = super.toJSONObject();
		o.put("crv", crv.getName());
		o.put("x", x.toString());
		o.put("y", y.toString());
		if (d != null) o.put("d", d.toString());
		return o;
	}


	/**
	 * Parses an EC JWK from a JSON object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The EC JWK.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static ECKey parse(final Map<String,Object> jsonObject)
		throws ParseException {

		if (! KeyType.EC.getValue().equals(JSONObjectUtils.getString(jsonObject, "kty"))) {
			throw new ParseException("The key type \"kty\" must be EC", 0);
		}
		String crv = JSONObjectUtils.getString(jsonObject, "crv");
		Base64URL x = JSONObjectUtils.getBase64URL(jsonObject, "x");
		Base64URL y = JSONObjectUtils.getBase64URL(jsonObject, "y");
		if (crv == null || x == null || y == null) {
			throw new ParseException("Missing EC curve \"crv\" or coordinates \"x\" / \"y\"", 0);
		}
		Curve curve = Curve.parse(crv);
		ECParameterSpec spec = curve.toECParameterSpec();
		if (spec != null) {
			int len = (spec.getCurve().getField().getFieldSize() + 7) / 8;
			if (x.decode().length != len || y.decode().length != len) {
				throw new ParseException("Invalid EC JWK: The 'x' and 'y' coordinates must be " + len + " bytes long", 0);
			}
		}
		Builder b = new Builder(curve, x, y).d(JSONObjectUtils.getBase64URL(jsonObject, "d"));
		ECKey key = parseCommon(jsonObject, b).build();
		if (spec != null && ! key.isPointOnCurve()) {
			throw new ParseException("Invalid EC JWK: The 'x' and 'y' public coordinates are not on the " + crv + " curve", 0);
		}
		return key;
	}


	/**
	 * Parses an EC JWK from a JSON object string.
	 *
	 * @param s The JSON object string. Must not be {@code null}.
	 *
	 * @return The EC JWK.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static ECKey parse(final String s)
		throws ParseException {

		return parse(JSONObjectUtils.parse(s));
	}
}
