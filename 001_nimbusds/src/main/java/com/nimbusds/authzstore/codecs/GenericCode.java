package com.nimbusds.authzstore.codecs;


import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.ciba.AuthRequestID;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Identifier;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Objects;

import net.jcip.annotations.Immutable;


/**
 * Generic code, such as a CIBA {@code auth_req_id}, that carries a random
 * key, the client ID and the expiration time, protected by an HMAC of the
 * OpenID provider:
 *
 * <pre>
 * BASE64URL(key) "." BASE64URL(client_id) "." exp "." BASE64URL(HMAC)
 * </pre>
 *
 * <p>The {@code exp} is in seconds since the epoch. The HMAC is made and
 * checked by {@link GenericCodeGenerator}.
 */
@Immutable
public final class GenericCode {


	/**
	 * The decoded parts of a generic code.
	 *
	 * @param key      The random key.
	 * @param clientID The client ID.
	 * @param exp      The expiration time.
	 * @param hmac     The HMAC.
	 */
	public record Decoded(Base64URL key, ClientID clientID, Instant exp, Base64URL hmac) {


		/**
		 * Returns the HMAC input of the decoded code.
		 *
		 * @return The HMAC input.
		 */
		public String hmacInput() {
			// The input is rebuilt from the decoded parts in the same form the generator signed,
			// so the HMAC check doesn't depend on the rest of the code string.
			return toHMACInput(key, clientID, exp);
		}
	}


	/**
	 * The code value.
	 */
	private final String value;


	/**
	 * Creates a new generic code.
	 *
	 * @param value The code value. Must not be {@code null}.
	 */
	public GenericCode(final String value) {
		this.value = Objects.requireNonNull(value);
	}


	/**
	 * Creates a new generic code from the specified identifier, e.g. a
	 * CIBA {@code auth_req_id}.
	 *
	 * @param identifier The identifier. Must not be {@code null}.
	 */
	public GenericCode(final Identifier identifier) {
		this(identifier.getValue());
	}


	/**
	 * Creates a new generic code from its parts.
	 *
	 * @param key      The random key. Must not be {@code null}.
	 * @param clientID The client ID. Must not be {@code null}.
	 * @param exp      The expiration time. Must not be {@code null}.
	 * @param hmac     The HMAC. Must not be {@code null}.
	 */
	public GenericCode(final Base64URL key, final ClientID clientID, final Instant exp, final Base64URL hmac) {
		// Appending "." and the HMAC to the HMAC input gives exactly the four parts that decode()
		// expects.
		this(toHMACInput(key, clientID, exp) + "." + hmac);
	}


	/**
	 * Returns the HMAC input for the specified parts.
	 */
	static String toHMACInput(final Base64URL key, final ClientID clientID, final Instant exp) {
		// The client ID is BASE64URL-encoded so that a "." in it can't shift the parts. exp is
		// written as decimal whole seconds, so any sub-second part of the Instant is dropped.
		return key + "." + Base64URL.encode(clientID.getValue().getBytes(StandardCharsets.UTF_8)) + "." + exp.getEpochSecond();
	}


	/**
	 * Returns the code value.
	 *
	 * @return The value.
	 */
	public String getValue() {
		return value;
	}


	/**
	 * Returns the code as a CIBA {@code auth_req_id}.
	 *
	 * @return The {@code auth_req_id}.
	 */
	public AuthRequestID toAuthRequestID() {
		return new AuthRequestID(value);
	}


	/**
	 * Decodes the code. The HMAC isn't checked.
	 *
	 * @return The decoded parts.
	 *
	 * @throws InvalidGenericCodeException If the code is malformed.
	 */
	public Decoded decode()
		throws InvalidGenericCodeException {

		// The -1 limit keeps trailing empty strings. "a.b.c." therefore splits into four parts
		// with an empty last one and is rejected below, instead of being read as three parts.
		String[] parts = value.split("\\.", -1);

		if (parts.length != 4) {
			throw new InvalidGenericCodeException("Invalid code: Unexpected number of parts");
		}

		for (String part: parts) {
			// Only the BASE64URL alphabet is allowed. The exp part must also pass parseLong below,
			// so in practice it must be digits with an optional leading "-".
			if (part.isEmpty() || ! part.matches("[A-Za-z0-9_-]+")) {
				throw new InvalidGenericCodeException("Invalid code: Illegal or empty part");
			}
		}

		String clientID = new String(new Base64URL(parts[1]).decode(), StandardCharsets.UTF_8);
		// A client ID that decodes to whitespace only is rejected here, before a ClientID is made
		// from it.
		if (clientID.isBlank()) {
			throw new InvalidGenericCodeException("Invalid code: Blank client ID");
		}

		long exp;
		try {
			exp = Long.parseLong(parts[2]);
		} catch (NumberFormatException e) {
			throw new InvalidGenericCodeException("Invalid code: Invalid expiration");
		}

		return new Decoded(new Base64URL(parts[0]), new ClientID(clientID), Instant.ofEpochSecond(exp), new Base64URL(parts[3]));
	}


	@Override
	public String toString() {
		return value;
	}


	@Override
	public boolean equals(final Object o) {
		// Equality is by the exact code string, so the same parts with a different HMAC are
		// unequal.
		return o instanceof GenericCode && value.equals(((GenericCode) o).value);
	}


	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
