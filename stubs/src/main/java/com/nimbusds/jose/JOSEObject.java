/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose;


import java.io.Serializable;
import java.text.ParseException;

import com.nimbusds.jose.util.Base64URL;


/**
 * The base class for JOSE objects in compact serialisation: unsecured
 * (plain), JWS and JWE.
 */
public abstract class JOSEObject implements Serializable {


	private static final long serialVersionUID = 1L;


	/**
	 * The payload, {@code null} if not available (e.g. still encrypted).
	 */
	private Payload payload;


	/**
	 * The parsed Base64URL parts, {@code null} if created locally.
	 */
	private Base64URL[] parsedParts;


	/**
	 * Creates a new JOSE object with no payload.
	 */
	protected JOSEObject() {
	}


	/**
	 * Creates a new JOSE object with the specified payload.
	 *
	 * @param payload The payload, {@code null} if not available.
	 */
	protected JOSEObject(final Payload payload) {
		this.payload = payload;
	}


	/**
	 * Gets the header of this JOSE object.
	 *
	 * @return The header.
	 */
	public abstract Header getHeader();


	/**
	 * Sets the payload.
	 *
	 * @param payload The payload, {@code null} if not available.
	 */
	protected void setPayload(final Payload payload) {
		this.payload = payload;
	}


	/**
	 * Gets the payload.
	 *
	 * @return The payload, {@code null} if not available.
	 */
	public Payload getPayload() {
		return payload;
	}


	/**
	 * Sets the parsed parts.
	 *
	 * @param parts The parsed Base64URL parts.
	 */
	protected void setParsedParts(final Base64URL... parts) {
		parsedParts = parts;
	}


	/**
	 * Gets the parsed Base64URL parts.
	 *
	 * @return The parsed parts, {@code null} if created locally.
	 */
	public Base64URL[] getParsedParts() {
		return parsedParts;
	}


	/**
	 * Gets the original parsed string.
	 *
	 * @return The parsed string, {@code null} if created locally.
	 */
	public String getParsedString() {
		if (parsedParts == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Base64URL part: parsedParts) {
			if (sb.length() > 0) {
				sb.append('.');
			}
			if (part != null) {
				sb.append(part);
			}
		}
		return sb.toString();
	}


	/**
	 * Serialises this JOSE object to its compact form.
	 *
	 * @return The compact serialisation.
	 */
	public abstract String serialize();


	/**
	 * Splits a compact serialised JOSE object into its three (unsecured,
	 * JWS) or five (JWE) Base64URL parts.
	 *
	 * @param s The compact serialisation. Must not be {@code null}.
	 *
	 * @return The parts; an empty part is an empty Base64URL.
	 *
	 * @throws ParseException If the string hasn't three or five parts.
	 */
	public static Base64URL[] split(final String s)
		throws ParseException {

		if (s == null) {
			throw new ParseException("The JOSE object string must not be null", 0);
		}
		String t = s.trim();
		String[] raw = t.split("\\.", -1);
		if (raw.length != 3 && raw.length != 5) {
			throw new ParseException("Invalid serialized unsecured/JWS/JWE object: Missing part delimiters", 0);
		}
		if (raw[0].isEmpty()) {
			throw new ParseException("Invalid serialized JOSE object: Empty header", 0);
		}
		Base64URL[] parts = new Base64URL[raw.length];
		for (int i = 0; i < raw.length; i++) {
			// Stricter than the library, whose split does not check characters: here any part with
			// a character outside A-Z, a-z, 0-9, '-' and '_' fails.
			if (! raw[i].matches("[A-Za-z0-9_\\-]*")) {
				throw new ParseException("Invalid Base64URL in part " + (i + 1), 0);
			}
			parts[i] = new Base64URL(raw[i]);
		}
		return parts;
	}


	/**
	 * Parses the header of a compact serialised JOSE object.
	 */
	static Header parseHeader(final Base64URL part)
		throws ParseException {

		try {
			return Header.parse(part);
		} catch (IllegalArgumentException e) {
			throw new ParseException("Invalid JOSE header: " + e.getMessage(), 0);
		}
	}
}
