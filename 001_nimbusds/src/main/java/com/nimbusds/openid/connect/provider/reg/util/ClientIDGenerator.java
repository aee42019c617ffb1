package com.nimbusds.openid.connect.provider.reg.util;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.ClientID;

import java.security.SecureRandom;

import net.jcip.annotations.ThreadSafe;

/**
 * Generator of random client identifiers, Base64URL-encoded.
 */
@ThreadSafe
public final class ClientIDGenerator {
	
	
	/**
	 * The secure random generator.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();
	
	
	/**
	 * The byte length of the generated identifiers.
	 */
	private final int byteLength;
	
	
	/**
	 * Creates a new client identifier generator.
	 *
	 * @param byteLength The byte length of the generated identifiers.
	 *                   Must be positive.
	 */
	public ClientIDGenerator(final int byteLength) {
		// A zero length would produce an empty identifier.
		if (byteLength <= 0) {
			throw new IllegalArgumentException("The client ID byte length must be positive");
		}
		this.byteLength = byteLength;
	}
	
	
	/**
	 * Generates a new random client identifier.
	 *
	 * @return The client identifier.
	 */
	public ClientID generate() {
		byte[] bytes = new byte[byteLength];
		// One SecureRandom is shared by all instances. SecureRandom is safe for concurrent use,
		// which this class relies on for thread safety.
		SECURE_RANDOM.nextBytes(bytes);
		// Encoded without padding, so n bytes give ceil(4n/3) characters, e.g. 16 bytes give 22.
		return new ClientID(Base64URL.encode(bytes).toString());
	}
}
