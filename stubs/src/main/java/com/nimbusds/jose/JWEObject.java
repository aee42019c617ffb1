/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose;


import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import com.nimbusds.jose.util.Base64URL;


/**
 * JSON Web Encryption (JWE) object in compact serialisation (RFC 7516).
 * The encryption and decryption are done by a {@link JWEEncrypter} and a
 * {@link JWEDecrypter}.
 */
public class JWEObject extends JOSEObject {


	private static final long serialVersionUID = 1L;


	/**
	 * The states of a JWE object.
	 */
	public enum State {


		/**
		 * Created locally, not encrypted yet.
		 */
		UNENCRYPTED,


		/**
		 * Encrypted, or parsed.
		 */
		ENCRYPTED,


		/**
		 * Decrypted.
		 */
		DECRYPTED
	}


	/**
	 * The JWE header.
	 */
	private JWEHeader header;


	private Base64URL encryptedKey;


	private Base64URL iv;


	private Base64URL cipherText;


	private Base64URL authTag;


	private State state;


	/**
	 * Creates a new unencrypted JWE object.
	 *
	 * @param header  The JWE header. Must not be {@code null}.
	 * @param payload The payload. Must not be {@code null}.
	 */
	public JWEObject(final JWEHeader header, final Payload payload) {
		super(payload);
		if (header == null) {
			throw new IllegalArgumentException("The JWE header must not be null");
		}
		if (payload == null) {
			throw new IllegalArgumentException("The payload must not be null");
		}
		this.header = header;
		state = State.UNENCRYPTED;
	}


	/**
	 * Creates a new encrypted JWE object from its parsed parts.
	 *
	 * @param firstPart  The Base64URL header. Must not be {@code null}.
	 * @param secondPart The encrypted key, empty if none.
	 * @param thirdPart  The IV, empty if none.
	 * @param fourthPart The cipher text. Must not be {@code null}.
	 * @param fifthPart  The authentication tag, empty if none.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public JWEObject(final Base64URL firstPart,
			 final Base64URL secondPart,
			 final Base64URL thirdPart,
			 final Base64URL fourthPart,
			 final Base64URL fifthPart)
		throws ParseException {

		Header h = parseHeader(firstPart);
		if (! (h instanceof JWEHeader)) {
			throw new ParseException("Not a JWE header", 0);
		}
		header = (JWEHeader) h;
		encryptedKey = emptyToNull(secondPart);
		iv = emptyToNull(thirdPart);
		if (fourthPart == null || fourthPart.toString().isEmpty()) {
			throw new ParseException("The cipher text must not be empty", 0);
		}
		cipherText = fourthPart;
		authTag = emptyToNull(fifthPart);
		state = State.ENCRYPTED;
		setParsedParts(firstPart, secondPart, thirdPart, fourthPart, fifthPart);
	}


	private static Base64URL emptyToNull(final Base64URL b) {
		return b == null || b.toString().isEmpty() ? null : b;
	}


	@Override
	public JWEHeader getHeader() {
		return header;
	}


	/**
	 * Gets the encrypted key.
	 *
	 * @return The encrypted key, {@code null} if none.
	 */
	public Base64URL getEncryptedKey() {
		return encryptedKey;
	}


	/**
	 * Gets the initialisation vector.
	 *
	 * @return The IV, {@code null} if none.
	 */
	public Base64URL getIV() {
		return iv;
	}


	/**
	 * Gets the cipher text.
	 *
	 * @return The cipher text, {@code null} if not encrypted.
	 */
	public Base64URL getCipherText() {
		return cipherText;
	}


	/**
	 * Gets the authentication tag.
	 *
	 * @return The authentication tag, {@code null} if none.
	 */
	public Base64URL getAuthTag() {
		return authTag;
	}


	/**
	 * Gets the state.
	 *
	 * @return The state.
	 */
	public State getState() {
		return state;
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

		if (state != State.UNENCRYPTED) {
			throw new IllegalStateException("The JWE object must be in an unencrypted state");
		}
		// Fix the Base64URL form of the header, it is the AAD
		JWEHeader fixed = new JWEHeader.Builder(header).parsedBase64URL(header.toBase64URL()).build();
		// Unlike the library class, this stub does not first check that the encrypter supports the
		// header's alg and enc, and it does not wrap unchecked exceptions from the encrypter in a
		// JOSEException.
		JWECryptoParts parts = encrypter.encrypt(fixed, getPayload().toBytes(),
			fixed.toBase64URL().toString().getBytes(StandardCharsets.US_ASCII));
		header = parts.getHeader() != null ? parts.getHeader() : fixed;
		encryptedKey = parts.getEncryptedKey();
		iv = parts.getInitializationVector();
		cipherText = parts.getCipherText();
		authTag = parts.getAuthenticationTag();
		state = State.ENCRYPTED;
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

		if (state != State.ENCRYPTED) {
			throw new IllegalStateException("The JWE object must be in an encrypted state");
		}
		// Any unchecked exception from the decrypter propagates as is here, whereas the library
		// class rethrows it as a JOSEException.
		byte[] clearText = decrypter.decrypt(header, encryptedKey, iv, cipherText, authTag,
			header.toBase64URL().toString().getBytes(StandardCharsets.US_ASCII));
		setPayload(new Payload(clearText));
		state = State.DECRYPTED;
	}


	/**
	 * Serialises this JWE object to its compact form.
	 *
	 * @return The compact serialisation.
	 */
	@Override
	public String serialize() {
		if (state != State.ENCRYPTED && state != State.DECRYPTED) {
			throw new IllegalStateException("The JWE object must be in an encrypted or decrypted state");
		}
		return header.toBase64URL() + "."
			+ (encryptedKey != null ? encryptedKey.toString() : "") + "."
			+ (iv != null ? iv.toString() : "") + "."
			+ cipherText + "."
			+ (authTag != null ? authTag.toString() : "");
	}


	/**
	 * Parses a compact serialised JWE object.
	 *
	 * @param s The string to parse. Must not be {@code null}.
	 *
	 * @return The JWE object.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static JWEObject parse(final String s)
		throws ParseException {

		Base64URL[] parts = split(s);
		if (parts.length != 5) {
			throw new ParseException("Unexpected number of Base64URL parts, must be five", 0);
		}
		return new JWEObject(parts[0], parts[1], parts[2], parts[3], parts[4]);
	}
}
