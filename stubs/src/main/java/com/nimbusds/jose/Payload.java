/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose;


import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Map;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.SignedJWT;

import net.jcip.annotations.Immutable;


/**
 * The payload of a JOSE object: a JSON object, a string, bytes or a
 * signed JWS / JWT, with conversions between these forms.
 */
@Immutable
public final class Payload implements Serializable {


	private static final long serialVersionUID = 1L;


	/**
	 * The JSON object form, {@code null} if not created from one.
	 */
	private final Map<String,Object> jsonObject;


	/**
	 * The string form, {@code null} if not created from one.
	 */
	private final String string;


	/**
	 * The bytes form, {@code null} if not created from them.
	 */
	private final byte[] bytes;


	/**
	 * The Base64URL form, {@code null} if not created from one.
	 */
	private final Base64URL base64URL;


	/**
	 * The signed JWS object form, {@code null} if not created from one.
	 */
	private final JWSObject jwsObject;


	private Payload(final Map<String,Object> jsonObject, final String string, final byte[] bytes,
			final Base64URL base64URL, final JWSObject jwsObject) {
		this.jsonObject = jsonObject;
		this.string = string;
		this.bytes = bytes;
		this.base64URL = base64URL;
		this.jwsObject = jwsObject;
	}


	/**
	 * Creates a new payload from a JSON object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 */
	public Payload(final Map<String,Object> jsonObject) {
		this(requireNonNull(jsonObject), null, null, null, null);
	}


	/**
	 * Creates a new payload from a string.
	 *
	 * @param string The string. Must not be {@code null}.
	 */
	public Payload(final String string) {
		this(null, requireNonNull(string), null, null, null);
	}


	/**
	 * Creates a new payload from bytes.
	 *
	 * @param bytes The bytes. Must not be {@code null}.
	 */
	public Payload(final byte[] bytes) {
		this(null, null, requireNonNull(bytes), null, null);
	}


	/**
	 * Creates a new payload from a Base64URL-encoded object.
	 *
	 * @param base64URL The Base64URL. Must not be {@code null}.
	 */
	public Payload(final Base64URL base64URL) {
		this(null, null, null, requireNonNull(base64URL), null);
	}


	/**
	 * Creates a new payload from a signed JWS object, e.g. for nested
	 * signed and encrypted JWTs.
	 *
	 * @param jwsObject The signed JWS object. Must not be {@code null}.
	 */
	public Payload(final JWSObject jwsObject) {
		this(null, null, null, null, requireNonNull(jwsObject));
		if (jwsObject.getState() == JWSObject.State.UNSIGNED) {
			throw new IllegalArgumentException("The JWS object must be signed");
		}
	}


	private static <T> T requireNonNull(final T o) {
		if (o == null) {
			throw new IllegalArgumentException("The payload content must not be null");
		}
		return o;
	}


	/**
	 * Returns a JSON object view of this payload.
	 *
	 * @return The JSON object, {@code null} if the payload isn't a JSON
	 *         object.
	 */
	public Map<String,Object> toJSONObject() {
		if (jsonObject != null) {
			return jsonObject;
		}
		try {
			return JSONObjectUtils.parse(toString());
		} catch (ParseException e) {
			return null;
		}
	}


	/**
	 * Returns a string view of this payload (UTF-8 for bytes).
	 *
	 * @return The string.
	 */
	@Override
	public String toString() {
		if (string != null) {
			return string;
		}
		if (jwsObject != null) {
			return jwsObject.serialize();
		}
		if (jsonObject != null) {
			return JSONObjectUtils.toJSONString(jsonObject);
		}
		return new String(toBytes(), StandardCharsets.UTF_8);
	}


	/**
	 * Returns a byte array view of this payload.
	 *
	 * @return The bytes.
	 */
	public byte[] toBytes() {
		if (bytes != null) {
			// This stub returns a copy of the bytes; the library class returns its own array.
			return bytes.clone();
		}
		if (base64URL != null) {
			return base64URL.decode();
		}
		return toString().getBytes(StandardCharsets.UTF_8);
	}


	/**
	 * Returns a Base64URL view of this payload.
	 *
	 * @return The Base64URL.
	 */
	public Base64URL toBase64URL() {
		return base64URL != null ? base64URL : Base64URL.encode(toBytes());
	}


	/**
	 * Returns a signed JWS object view of this payload.
	 *
	 * @return The JWS object, {@code null} if the payload isn't one.
	 */
	public JWSObject toJWSObject() {
		if (jwsObject != null) {
			return jwsObject;
		}
		try {
			return JWSObject.parse(toString());
		} catch (ParseException e) {
			return null;
		}
	}


	/**
	 * Returns a signed JWT view of this payload, as for nested JWTs.
	 *
	 * @return The signed JWT, {@code null} if the payload isn't one.
	 */
	public SignedJWT toSignedJWT() {
		if (jwsObject instanceof SignedJWT) {
			return (SignedJWT) jwsObject;
		}
		try {
			return SignedJWT.parse(toString());
		} catch (ParseException e) {
			return null;
		}
	}
}
