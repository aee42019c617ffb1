/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose;


import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import com.nimbusds.jose.util.Base64URL;


/**
 * JSON Web Signature (JWS) object in compact serialisation (RFC 7515).
 * The signing and verification are done by a {@link JWSSigner} and a
 * {@link JWSVerifier}.
 */
public class JWSObject extends JOSEObject {


	private static final long serialVersionUID = 1L;


	/**
	 * The states of a JWS object.
	 */
	public enum State {


		/**
		 * Created locally, not signed yet.
		 */
		UNSIGNED,


		/**
		 * Signed, or parsed with a signature.
		 */
		SIGNED,


		/**
		 * The signature was verified.
		 */
		VERIFIED
	}


	/**
	 * The JWS header.
	 */
	private final JWSHeader header;


	/**
	 * The signing input: the Base64URL header and payload, joined by a
	 * period.
	 */
	private final String signingInputString;


	/**
	 * The signature, {@code null} if not signed.
	 */
	private Base64URL signature;


	/**
	 * The state.
	 */
	private State state;


	/**
	 * Creates a new unsigned JWS object.
	 *
	 * @param header  The JWS header. Must not be {@code null}.
	 * @param payload The payload. Must not be {@code null}.
	 */
	public JWSObject(final JWSHeader header, final Payload payload) {
		super(payload);
		if (header == null) {
			throw new IllegalArgumentException("The JWS header must not be null");
		}
		if (payload == null) {
			throw new IllegalArgumentException("The payload must not be null");
		}
		this.header = header;
		// This stub always Base64URL-encodes the payload in the signing input; the library uses
		// the raw payload when the header sets b64 to false.
		signingInputString = header.toBase64URL() + "." + payload.toBase64URL();
		state = State.UNSIGNED;
	}


	/**
	 * Creates a new signed JWS object from its parsed parts.
	 *
	 * @param firstPart  The Base64URL header. Must not be {@code null}.
	 * @param secondPart The Base64URL payload. Must not be {@code null}.
	 * @param thirdPart  The Base64URL signature. Must not be
	 *                   {@code null}.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public JWSObject(final Base64URL firstPart, final Base64URL secondPart, final Base64URL thirdPart)
		throws ParseException {

		super(new Payload(secondPart));
		Header h = parseHeader(firstPart);
		if (! (h instanceof JWSHeader)) {
			throw new ParseException("Not a JWS header", 0);
		}
		header = (JWSHeader) h;
		signingInputString = firstPart + "." + secondPart;
		if (thirdPart == null || thirdPart.toString().isEmpty()) {
			throw new ParseException("The signature must not be empty", 0);
		}
		signature = thirdPart;
		state = State.SIGNED;
		setParsedParts(firstPart, secondPart, thirdPart);
	}


	@Override
	public JWSHeader getHeader() {
		return header;
	}


	/**
	 * Gets the signing input: the ASCII bytes of the Base64URL header and
	 * payload, joined by a period.
	 *
	 * @return The signing input.
	 */
	public byte[] getSigningInput() {
		return signingInputString.getBytes(StandardCharsets.US_ASCII);
	}


	/**
	 * Gets the signature.
	 *
	 * @return The signature, {@code null} if not signed.
	 */
	public Base64URL getSignature() {
		return signature;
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
	 * Signs this JWS object.
	 *
	 * @param signer The JWS signer. Must not be {@code null}.
	 *
	 * @throws JOSEException If signing failed or the object is already
	 *                       signed.
	 */
	public synchronized void sign(final JWSSigner signer)
		throws JOSEException {

		if (state != State.UNSIGNED) {
			throw new IllegalStateException("The JWS object must be in an unsigned state");
		}
		if (! signer.supportedJWSAlgorithms().contains(header.getAlgorithm())) {
			throw new JOSEException("The " + header.getAlgorithm() + " algorithm is not allowed or supported by the JWS signer");
		}
		// An unchecked exception from the signer passes straight through here; the library wraps
		// it in a JOSEException.
		signature = signer.sign(header, getSigningInput());
		state = State.SIGNED;
	}


	/**
	 * Verifies the signature of this JWS object.
	 *
	 * @param verifier The JWS verifier. Must not be {@code null}.
	 *
	 * @return {@code true} if the signature is valid, else
	 *         {@code false}.
	 *
	 * @throws JOSEException If verification couldn't be done.
	 */
	public synchronized boolean verify(final JWSVerifier verifier)
		throws JOSEException {

		if (state != State.SIGNED && state != State.VERIFIED) {
			throw new IllegalStateException("The JWS object must be in a signed or verified state");
		}
		if (! verifier.supportedJWSAlgorithms().contains(header.getAlgorithm())) {
			throw new JOSEException("The " + header.getAlgorithm() + " algorithm is not allowed or supported by the JWS verifier");
		}
		// An unchecked exception from the verifier is not wrapped either, unlike the library.
		boolean verified = verifier.verify(header, getSigningInput(), signature);
		if (verified) {
			state = State.VERIFIED;
		}
		return verified;
	}


	/**
	 * Serialises this JWS object to its compact form.
	 *
	 * @return The compact serialisation.
	 */
	@Override
	public String serialize() {
		if (state != State.SIGNED && state != State.VERIFIED) {
			throw new IllegalStateException("The JWS object must be in a signed or verified state");
		}
		return signingInputString + "." + signature;
	}


	/**
	 * Parses a compact serialised JWS object.
	 *
	 * @param s The string to parse. Must not be {@code null}.
	 *
	 * @return The JWS object.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static JWSObject parse(final String s)
		throws ParseException {

		Base64URL[] parts = split(s);
		if (parts.length != 3) {
			throw new ParseException("Unexpected number of Base64URL parts, must be three", 0);
		}
		return new JWSObject(parts[0], parts[1], parts[2]);
	}
}
