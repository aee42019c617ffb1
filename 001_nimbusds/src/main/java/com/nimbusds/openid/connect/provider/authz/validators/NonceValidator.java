package com.nimbusds.openid.connect.provider.authz.validators;

import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.openid.connect.sdk.Nonce;

import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Nonce parameter validator.
 */
public final class NonceValidator {
	
	
	/**
	 * The default maximum length of the Nonce parameter in characters.
	 */
	public static final int DEFAULT_MAX_LENGTH = 128;
	
	
	/**
	 * Safe nonce pattern, alphanumerics, underscores, dashes, dots,
	 * equals signs, plus signs and forward slashes.
	 */
	private static final Pattern SAFE_NONCE_PATTERN = Pattern.compile(
		"^[A-Za-z0-9_\\-\\.=+/]+$");
	
	
	/**
	 * Validates the specified Nonce parameter.
	 *
	 *
	 * @param nonce     The Nonce parameter, {@code null} if not
	 *                  specified.
	 * @param maxLength The maximum length of the Nonce parameter in
	 *                  characters, e.g. {@link #DEFAULT_MAX_LENGTH}. Must
	 *                  be greater than zero.
	 *
	 * @throws GeneralException If the length of the nonce parameter
	 *                          exceeds the maximum length or it contains
	 *                          characters outside the safe set.
	 */
	public static void validate(@Nullable Nonce nonce, final int maxLength)
		throws GeneralException {
		
		// Enforced only with assertions enabled; a non-positive maximum would reject every
		// non-null nonce.
		assert maxLength > 0;
		
		if (nonce == null) {
			return;
		}
		
		// Check the string length
		if (nonce.getValue().length() > maxLength) {
			// Length is checked before the pattern, so an overlong nonce reports length even if it
			// also has unsafe characters.
			throw new GeneralException(String.format("Nonce parameter length exceeds maximum length of %d characters", maxLength));
		}
		
		// Check for injected content
		if (! SAFE_NONCE_PATTERN.matcher(nonce.getValue()).matches()) {
			throw new GeneralException("Nonce parameter contains contains characters outside the safe set");
		}
	}
	
	
	/**
	 * Prevents public instantiation.
	 */
	private NonceValidator() {}
}
