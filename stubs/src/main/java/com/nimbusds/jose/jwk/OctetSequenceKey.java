/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.jwk;


import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;

import net.jcip.annotations.Immutable;


/**
 * Octet sequence (symmetric key) JSON Web Key (RFC 7518, section 6.4).
 */
@Immutable
public final class OctetSequenceKey extends JWK {


	private static final long serialVersionUID = 1L;


	/**
	 * Builder of octet sequence JWKs.
	 */
	public static class Builder extends JWKBuilderBase<Builder> {


		private final Base64URL k;


		/**
		 * Creates a new builder.
		 *
		 * @param k The key value. Must not be {@code null}.
		 */
		public Builder(final Base64URL k) {
			if (k == null) {
				throw new IllegalArgumentException("The key value must not be null");
			}
			this.k = k;
		}


		/**
		 * Creates a new builder.
		 *
		 * @param key The key value. Must not be {@code null}.
		 */
		public Builder(final byte[] key) {
			this(Base64URL.encode(key));
			if (key.length == 0) {
				throw new IllegalArgumentException("The key must have a positive length");
			}
		}


		/**
		 * Creates a new builder.
		 *
		 * @param secretKey The secret key. Must not be {@code null}.
		 */
		public Builder(final SecretKey secretKey) {
			this(secretKey.getEncoded());
		}


		/**
		 * Creates a new builder with the parameters of the specified
		 * octet sequence JWK.
		 *
		 * @param octJWK The octet sequence JWK. Must not be
		 *               {@code null}.
		 */
		public Builder(final OctetSequenceKey octJWK) {
			this(octJWK.k);
			copyFrom(octJWK);
		}


		@Override
		public OctetSequenceKey build() {
			return new OctetSequenceKey(this);
		}
	}


	/**
	 * The key value.
	 */
	private final Base64URL k;


	private OctetSequenceKey(final Builder b) {
		super(KeyType.OCT, b);
		k = b.k;
	}


	/**
	 * Gets the key value ({@code k}).
	 *
	 * @return The key value.
	 */
	public Base64URL getKeyValue() {
		return k;
	}


	/**
	 * Returns the key value bytes.
	 *
	 * @return The key bytes.
	 */
	public byte[] toByteArray() {
		return k.decode();
	}


	/**
	 * Returns the key as a JCA secret key with no algorithm ("NONE").
	 *
	 * @return The secret key.
	 */
	public SecretKey toSecretKey() {
		return toSecretKey("NONE");
	}


	/**
	 * Returns the key as a JCA secret key.
	 *
	 * @param jcaAlg The JCA algorithm name, e.g. "AES". Must not be
	 *               {@code null}.
	 *
	 * @return The secret key.
	 */
	public SecretKey toSecretKey(final String jcaAlg) {
		return new SecretKeySpec(toByteArray(), jcaAlg);
	}


	@Override
	public boolean isPrivate() {
		return true;
	}


	/**
	 * Symmetric keys have no public part.
	 *
	 * @return {@code null}.
	 */
	@Override
	public OctetSequenceKey toPublicJWK() {
		return null;
	}


	@Override
	public OctetSequenceKey toRevokedJWK(final KeyRevocation keyRevocation) {
		if (getKeyRevocation() != null) {
			throw new IllegalStateException("Already revoked");
		}
		return new Builder(this).keyRevocation(keyRevocation).build();
	}


	@Override
	public int size() {
		return k.decode().length * 8;
	}


	@Override
	public LinkedHashMap<String,?> getRequiredParams() {
		LinkedHashMap<String,String> params = new LinkedHashMap<>();
		params.put("k", k.toString());
		params.put("kty", getKeyType().getValue());
		return params;
	}


	@Override
	public Map<String,Object> toJSONObject() {
		Map<String,Object> o = super.toJSONObject();
		o.put("k", k.toString());
		return o;
	}


	/**
	 * Parses an octet sequence JWK from a JSON object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The octet sequence JWK.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static OctetSequenceKey parse(final Map<String,Object> jsonObject)
		throws ParseException {

		if (! KeyType.OCT.getValue().equals(JSONObjectUtils.getString(jsonObject, "kty"))) {
			throw new ParseException("The key type \"kty\" must be oct", 0);
		}
		Base64URL k = JSONObjectUtils.getBase64URL(jsonObject, "k");
		if (k == null) {
			throw new ParseException("Missing key value \"k\"", 0);
		}
		return parseCommon(jsonObject, new Builder(k)).build();
	}


	/**
	 * Parses an octet sequence JWK from a JSON object string.
	 *
	 * @param s The JSON object string. Must not be {@code null}.
	 *
	 * @return The octet sequence JWK.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static OctetSequenceKey parse(final String s)
		throws ParseException {

		return parse(JSONObjectUtils.parse(s));
	}
}
