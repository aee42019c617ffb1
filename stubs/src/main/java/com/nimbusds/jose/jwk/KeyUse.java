/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.jwk;


import java.io.Serializable;
import java.text.ParseException;

import net.jcip.annotations.Immutable;


/**
 * Public key use, the {@code use} JWK parameter (RFC 7517, section 4.2).
 */
@Immutable
public final class KeyUse implements Serializable {


	private static final long serialVersionUID = 1L;


	/**
	 * Signature ({@code sig}).
	 */
	public static final KeyUse SIGNATURE = new KeyUse("sig");


	/**
	 * Encryption ({@code enc}).
	 */
	public static final KeyUse ENCRYPTION = new KeyUse("enc");


	/**
	 * The key use identifier.
	 */
	private final String identifier;


	/**
	 * Creates a new key use.
	 *
	 * @param identifier The key use identifier. Must not be {@code null}.
	 */
	public KeyUse(final String identifier) {
		if (identifier == null) {
			throw new IllegalArgumentException("The key use identifier must not be null");
		}
		this.identifier = identifier;
	}


	/**
	 * Gets the key use identifier.
	 *
	 * @return The identifier.
	 */
	public String getValue() {
		return identifier;
	}


	/**
	 * Gets the key use identifier.
	 *
	 * @return The identifier.
	 */
	public String identifier() {
		return identifier;
	}


	@Override
	public int hashCode() {
		return identifier.hashCode();
	}


	@Override
	public boolean equals(final Object object) {
		return object instanceof KeyUse && identifier.equals(((KeyUse) object).identifier);
	}


	@Override
	public String toString() {
		return identifier;
	}


	/**
	 * Parses a key use.
	 *
	 * @param s The string, {@code null} if none.
	 *
	 * @return The key use, {@code null} if none.
	 *
	 * @throws ParseException If the string is empty.
	 */
	public static KeyUse parse(final String s)
		throws ParseException {

		if (s == null) {
			return null;
		}
		if (SIGNATURE.identifier.equals(s)) {
			return SIGNATURE;
		}
		if (ENCRYPTION.identifier.equals(s)) {
			return ENCRYPTION;
		}
		if (s.trim().isEmpty()) {
			throw new ParseException("JWK use value must not be empty or blank", 0);
		}
		return new KeyUse(s);
	}
}
