/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose;


import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;


/**
 * JSON Web Encryption (JWE) object in JSON serialisation (RFC 7516,
 * section 7.2), for a single recipient. The header is carried in the
 * {@code protected} member; the flattened form is written, the flattened
 * and the general (first recipient) forms are parsed.
 */
public class JWEObjectJSON implements Serializable {


	private static final long serialVersionUID = 1L;


	/**
	 * The effective JWE header, its Base64URL being the protected header.
	 */
	private JWEHeader header;


	/**
	 * The additional authenticated data ({@code aad}), {@code null} if
	 * none.
	 */
	private final Base64URL aad;


	private Payload payload;


	private Base64URL encryptedKey;


	private Base64URL iv;


	private Base64URL cipherText;


	private Base64URL authTag;


	private JWEObject.State state;


	/**
	 * Creates a new unencrypted JWE object for JSON serialisation.
	 *
	 * @param header  The JWE header, to be protected. Must not be
	 *                {@code null}.
	 * @param payload The payload. Must not be {@code null}.
	 */
	public JWEObjectJSON(final JWEHeader header, final Payload payload) {
		if (header == null) {
			throw new IllegalArgumentException("The JWE header must not be null");
		}
		if (payload == null) {
			throw new IllegalArgumentException("The payload must not be null");
		}
		this.header = header;
		this.payload = payload;
		this.aad = null;
		state = JWEObject.State.UNENCRYPTED;
	}


	private JWEObjectJSON(final JWEHeader header,
			      final Base64URL aad,
			      final Base64URL encryptedKey,
			      final Base64URL iv,
			      final Base64URL cipherText,
			      final Base64URL authTag) {
		this.header = header;
		this.aad = aad;
		this.encryptedKey = encryptedKey;
		this.iv = iv;
		this.cipherText = cipherText;
		this.authTag = authTag;
		state = JWEObject.State.ENCRYPTED;
	}


	/**
	 * Gets the JWE header.
	 *
	 * @return The JWE header.
	 */
	public JWEHeader getHeader() {
		return header;
	}


	/**
	 * Gets the payload.
	 *
	 * @return The payload, {@code null} if not decrypted yet.
	 */
	public Payload getPayload() {
		return payload;
	}


	/**
	 * Gets the state.
	 *
	 * @return The state.
	 */
	public JWEObject.State getState() {
		return state;
	}


	/**
	 * Computes the additional authenticated data: the ASCII Base64URL
	 * protected header, followed by a period and the {@code aad} member
	 * if present.
	 */
	private byte[] computeAAD(final JWEHeader h) {
		String s = h.toBase64URL().toString();
		if (aad != null) {
			s = s + "." + aad;
		}
		return s.getBytes(StandardCharsets.US_ASCII);
	}


	/**
	 * Encrypts this JWE object.
	 *
	 * @param encrypter The JWE encrypter. Must not be {@code null}.
	 *
	 * @throws JOSEException If encryption failed.
	 */
	public synchronized void encrypt(final JWEEncrypter encrypter)
		throws JOSEException {

		if (state != JWEObject.State.UNENCRYPTED) {
			throw new IllegalStateException("The JWE object must be in an unencrypted state");
		}
		JWEHeader fixed = new JWEHeader.Builder(header).parsedBase64URL(header.toBase64URL()).build();
		JWECryptoParts parts = encrypter.encrypt(fixed, payload.toBytes(), computeAAD(fixed));
		header = parts.getHeader() != null ? parts.getHeader() : fixed;
		encryptedKey = parts.getEncryptedKey();
		iv = parts.getInitializationVector();
		cipherText = parts.getCipherText();
		authTag = parts.getAuthenticationTag();
		state = JWEObject.State.ENCRYPTED;
	}


	/**
	 * Decrypts this JWE object.
	 *
	 * @param decrypter The JWE decrypter. Must not be {@code null}.
	 *
	 * @throws JOSEException If decryption failed.
	 */
	public synchronized void decrypt(final JWEDecrypter decrypter)
		throws JOSEException {

		if (state != JWEObject.State.ENCRYPTED) {
			throw new IllegalStateException("The JWE object must be in an encrypted state");
		}
		payload = new Payload(decrypter.decrypt(header, encryptedKey, iv, cipherText, authTag, computeAAD(header)));
		state = JWEObject.State.DECRYPTED;
	}


	/**
	 * Returns the flattened JSON serialisation of this JWE object (RFC
	 * 7516, section 7.2.2).
	 *
	 * @return The JSON object.
	 */
	public Map<String,Object> toFlattenedJSONObject() {
		if (state == JWEObject.State.UNENCRYPTED) {
			throw new IllegalStateException("The JWE object must be in an encrypted or decrypted state");
		}
		Map<String,Object> o = JSONObjectUtils.newJSONObject();
		// Members that were parsed from the unprotected and per-recipient headers are merged into
		// the header and never written back here, whereas the library class keeps them apart from
		// the protected header and serialises them.
		o.put("protected", header.toBase64URL().toString());
		if (aad != null) o.put("aad", aad.toString());
		if (encryptedKey != null) o.put("encrypted_key", encryptedKey.toString());
		if (iv != null) o.put("iv", iv.toString());
		o.put("ciphertext", cipherText.toString());
		if (authTag != null) o.put("tag", authTag.toString());
		return o;
	}


	/**
	 * Parses a JWE object in flattened or general JSON serialisation. In
	 * the general form the first recipient is taken.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The JWE object.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static JWEObjectJSON parse(final Map<String,Object> jsonObject)
		throws ParseException {

		Base64URL protectedHeader = JSONObjectUtils.getBase64URL(jsonObject, "protected");
		Map<String,Object> headerJSON = new HashMap<>();
		if (protectedHeader != null) {
			try {
				headerJSON.putAll(JSONObjectUtils.parse(protectedHeader.decodeToString()));
			} catch (IllegalArgumentException e) {
				throw new ParseException("Invalid protected header: " + e.getMessage(), 0);
			}
		}
		Map<String,Object> unprotected = JSONObjectUtils.getJSONObject(jsonObject, "unprotected");
		if (unprotected != null) {
			headerJSON.putAll(unprotected);
		}

		Map<String,Object> recipient = jsonObject;
		List<Object> recipients = JSONObjectUtils.getJSONArray(jsonObject, "recipients");
		if (recipients != null) {
			Map<String,Object>[] array = JSONObjectUtils.getJSONObjectArray(jsonObject, "recipients");
			if (array.length == 0) {
				throw new ParseException("Empty recipients", 0);
			}
			// Only the first recipient is kept and the others are dropped, whereas the library
			// class keeps the whole recipient list.
			recipient = array[0];
		}
		Map<String,Object> perRecipient = JSONObjectUtils.getJSONObject(recipient, "header");
		if (perRecipient != null) {
			headerJSON.putAll(perRecipient);
		}

		JWEHeader header;
		try {
			header = JWEHeader.parse(headerJSON, protectedHeader != null ? protectedHeader : new Base64URL(""));
		} catch (IllegalArgumentException e) {
			throw new ParseException(e.getMessage(), 0);
		}

		Base64URL cipherText = JSONObjectUtils.getBase64URL(jsonObject, "ciphertext");
		if (cipherText == null) {
			throw new ParseException("Missing ciphertext", 0);
		}

		return new JWEObjectJSON(
			header,
			JSONObjectUtils.getBase64URL(jsonObject, "aad"),
			JSONObjectUtils.getBase64URL(recipient, "encrypted_key"),
			JSONObjectUtils.getBase64URL(jsonObject, "iv"),
			cipherText,
			JSONObjectUtils.getBase64URL(jsonObject, "tag"));
	}


	/**
	 * Parses a JWE object in flattened or general JSON serialisation.
	 *
	 * @param json The JSON object string. Must not be {@code null}.
	 *
	 * @return The JWE object.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static JWEObjectJSON parse(final String json)
		throws ParseException {

		return parse(JSONObjectUtils.parse(json));
	}
}
