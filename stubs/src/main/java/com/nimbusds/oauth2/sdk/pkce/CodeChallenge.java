/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.pkce;


import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import net.jcip.annotations.Immutable;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * PKCE code challenge (RFC 7636, section 4.2).
 */
@Immutable
public final class CodeChallenge extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new code challenge.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	private CodeChallenge(final String value) {
		super(value);
	}


	/**
	 * Computes the code challenge of a verifier.
	 *
	 * @param method       The method, {@code null} for plain.
	 * @param codeVerifier The verifier. Must not be {@code null}.
	 *
	 * @return The code challenge.
	 */
	public static CodeChallenge compute(final CodeChallengeMethod method, final CodeVerifier codeVerifier) {
		if (method == null || CodeChallengeMethod.PLAIN.equals(method)) {
			return new CodeChallenge(codeVerifier.getValue());
		}
		if (CodeChallengeMethod.S256.equals(method)) {
			try {
				byte[] hash = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getValue().getBytes(StandardCharsets.US_ASCII));
				return new CodeChallenge(Base64.getUrlEncoder().withoutPadding().encodeToString(hash));
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		throw new IllegalArgumentException("Unsupported code challenge method: " + method);
	}


	/**
	 * Parses a code challenge: 43 to 128 characters of
	 * {@code [A-Za-z0-9-._~]}.
	 *
	 * @param value The value.
	 *
	 * @return The code challenge.
	 *
	 * @throws ParseException If the value is illegal.
	 */
	public static CodeChallenge parse(final String value)
		throws ParseException {
		if (value == null || ! value.matches("[A-Za-z0-9\\-._~]{43,128}")) {
			throw new ParseException("Invalid code challenge");
		}
		return new CodeChallenge(value);
	}
}
