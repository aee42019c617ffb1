package com.nimbusds.openid.connect.provider.idtoken;

import com.nimbusds.common.id.SID;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.claims.SessionID;
import com.nimbusds.sessionstore.impl.id.SIDGenerator;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Session ID generation utility.
 */
public class SessionIDGenerator {


	/**
	 * Generates a session ID (deterministically) derived from the provided
	 * client ID and SID key.
	 *
	 * <p>The generated session ID is a hash of the client ID and the SID
	 * key.
	 *
	 * @param clientID The client ID. Must not be {@code null}.
	 * @param sidKey   The SID key. Must not be {@code null}.
	 *
	 * @return The session ID, SHA-256 hashed and Base64 URL encoded.
	 */
	public static SessionID generate(final ClientID clientID, final Base64URL sidKey) {

		// The digest is created per call because MessageDigest instances are not thread-safe, so
		// this static method needs no shared state.
		final MessageDigest sha256;
		try {
			sha256 = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to provide SHA-256, so this branch is not expected
			// to run.
			throw new RuntimeException(e); // shouldn't happen
		}

		// Plain concatenation with no separator: the same client ID and SID key always give the
		// same session ID, so tokens for one client and session share it.
		final String concat = clientID + sidKey.toString();

		byte[] hash = sha256.digest(concat.getBytes(StandardCharsets.UTF_8));

		// SHA-256 yields 32 bytes, which Base64URL without padding encodes as 43 characters.
		return new SessionID(Base64URL.encode(hash).toString());
	}


	/**
	 * Generates a session ID (deterministically) derived from the provided
	 * client ID and an authenticated session SID.
	 *
	 * <p>The generated session ID is a hash of the client ID and the SID
	 * key. For details see the other
	 * {@link #generate(ClientID, Base64URL) method}.
	 *
	 * @param clientID   The client ID. Must not be {@code null}.
	 * @param subjectSID The subject SID. Must not be {@code null}.
	 *
	 * @return The session ID, SHA-256 hashed and Base64 URL encoded.
	 */
	public static SessionID generate(final ClientID clientID, final SID subjectSID) {

		// Only the key part of the SID feeds the hash, so the result matches the other overload
		// for the same key.
		final Base64URL sidKey = SIDGenerator.extractSIDKey(subjectSID);

		return generate(clientID, sidKey);
	}
}
