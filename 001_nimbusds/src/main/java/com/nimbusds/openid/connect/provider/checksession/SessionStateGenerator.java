package com.nimbusds.openid.connect.provider.checksession;

import com.nimbusds.common.id.SID;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.tenants.manager.TenantContext;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Session state generator.
 *
 * <p>Related specifications:
 *
 * <ul>
 *     <li>OpenID Connect Session Management 1.0, section 4.1.
 * </ul>
 */
@ThreadSafe
public class SessionStateGenerator {
	
	
	/**
	 * The secure random generator.
	 */
	private final static SecureRandom SECURE_RANDOM = new SecureRandom();
	
	
	/**
	 * Replaces the path, query and fragment URI components with null.
	 */
	public static @Nullable URI deriveOrigin(final URI uri) {
		// Despite the non-null parameter, a null URI gives a null origin, which the hash input
		// then renders as "null".
		if (uri == null) {
			return null;
		}
		
		// Build the URI ignoring path/query/fragment
		StringBuilder sb = new StringBuilder();
		sb.append(uri.getScheme());
		sb.append("://");
		sb.append(uri.getAuthority());
		return URI.create(sb.toString());
	}
	
	
	/**
	 * Concatenates the specified arguments with a space delimiter.
	 *
	 * @param clientID   The relying party client ID.
	 * @param origin     The origin.
	 * @param subjectSID The subject session identifier.
	 * @param salt       The salt value, 16 bytes minimum generated with a
	 *                   secure random number generator, Base64URL-encoded,
	 *                   to ensure the unique input for each request.
	 *
	 * @return The concatenated string.
	 */
	static String concatWithSpaceDelimiter(final ClientID clientID,
					       final URI origin,
					       final SID subjectSID,
					       final String salt) {
		
		// Field order and single spaces must match on generation and check, or every recomputed
		// hash will differ.
		StringBuilder sb = new StringBuilder();
		sb.append(clientID);
		sb.append(' ');
		sb.append(origin);
		sb.append(' ');
		sb.append(subjectSID);
		sb.append(' ');
		sb.append(salt);
		return sb.toString();
	}
	
	
	/**
	 * Computes the UTF-8 SHA-256 hash of the specified string.
	 *
	 * @param input The input string. Must not be {@code null}.
	 *
	 * @return The Base64URL-encoded SHA-256 hash.
	 */
	static Base64URL computeSHA256(final String input) {
		byte[] hash;
		try {
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			byte[] messageBytes = input.getBytes(StandardCharsets.UTF_8);
			hash = sha256.digest(messageBytes);
		} catch (NoSuchAlgorithmException e) {
			// SHA-256 is required on every Java platform, so this path is not expected in
			// practice.
			throw new RuntimeException(e.getMessage(), e);
		}
		return Base64URL.encode(hash);
	}
	
	
	/**
	 * Generates a new session state value.
	 *
	 * @param clientID     The relying party client ID.
	 * @param redirectionURI The redirection URI.
	 * @param subjectSID   The subject session identifier.
	 *
	 * @return The session state.
	 */
	static @Nullable State generate(final ClientID clientID,
					final URI redirectionURI,
	                                final SID subjectSID) {
		
		// Generate a 16 bytes salt value to ensure a unique input
		byte[] saltBytes = new byte[16];
		// 16 random bytes encode to a 22 character unpadded base64url salt, giving each session
		// state a different hash.
		SECURE_RANDOM.nextBytes(saltBytes);
		String salt = Base64URL.encode(saltBytes).toString();
		
		// Get origin from redirection URI
		URI clientOrigin = deriveOrigin(redirectionURI);
		
		// Concatenate with a space delimiter
		String concat = concatWithSpaceDelimiter(clientID, clientOrigin, subjectSID, salt);
		
		// Hash
		Base64URL hash = computeSHA256(concat);
		
		// The value is "hash.salt"; base64url has no dots, so splitting on "." recovers both
		// parts.
		State sessionState = new State(hash + "." + salt);
		
		return sessionState;
	}
	
	
	/**
	 * Generates a new session state value, if required by the check
	 * session configuration.
	 *
	 * @param clientID      The relying party (RP) client ID.
	 * @param redirectionURI  The redirection URI.
	 * @param subjectSID    The subject session identifier.
	 * @param config        The internal configuration settings.
	 *
	 * @return The session state, {@code null} if not required.
	 */
	static @Nullable State generate(final ClientID clientID,
	                                final URI redirectionURI,
					final SID subjectSID,
	                                final CheckSessionConfiguration config) {
		
		// Session state is produced only when the check session iframe is configured, otherwise
		// callers get null.
		if (config.iframe == null) {
			return null;
		}
		
		return generate(clientID, redirectionURI, subjectSID);
	}
	
	
	/**
	 * Generates a new session state value.
	 *
	 * @param clientID      The relying party (RP) client ID.
	 * @param redirectionURI  The redirection URI.
	 * @param subjectSID    The subject session identifier.
	 * @param tenantCtx     The tenant context. Must not be {@code null}.
	 *
	 * @return The session state, {@code null} if not required.
	 */
	public static @Nullable State generate(final ClientID clientID,
	                        final URI redirectionURI,
					   final SID subjectSID,
	                        final TenantContext tenantCtx) {
		
		return generate(clientID, redirectionURI, subjectSID, CheckSessionConfiguration.from(tenantCtx));
	}
	
	
	/**
	 * Checks the specified session state value.
	 *
	 * @param clientID     The relying party client ID.
	 * @param origin     The origin.
	 * @param subjectSID   The subject session identifier.
	 * @param sessionState The session state.
	 *
	 * @return {@code true} if the session state value matches the
	 *         specified client ID, origin and subject session ID, else
	 *         {@code false}.
	 *
	 * @throws ParseException If the session state is malformed.
	 */
	public static boolean checkSessionState(final State sessionState,
	                                        final ClientID clientID,
	                                        final SID subjectSID,
					        final URI origin)
		throws ParseException {
		
		try {
			// A value without a dot makes parts[1] throw, which the generic catch turns into a
			// ParseException.
			String[] parts = sessionState.toString().split("\\.");
			
			Base64URL b64Hash = new Base64URL(parts[0]);
			
			String salt = parts[1];
			
			// Concatenate with a space delimiter
			String hashInput = concatWithSpaceDelimiter(clientID, origin, subjectSID, salt);
			
			// Calc SHA256 hash
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			byte[] hash = sha256.digest(hashInput.getBytes(StandardCharsets.UTF_8));
			
			// Comparison is on the base64url text of the hash, so the origin passed in must be
			// rendered exactly as at generation.
			return b64Hash.equals(Base64URL.encode(hash));
			
		} catch (NoSuchAlgorithmException e) {
			throw new ProviderException(e.getMessage(), e);
			
		} catch (Exception e) {
			// Any other failure, such as a missing salt part or null input, is reported as a
			// malformed session state.
			throw new ParseException("Malformed session state", e);
		}
	}
}
