/*
 * Checks an OAuth "state" value in two separate steps that callers run on their own:
 * validateLength caps its length by response mode using a MaxStateLength, and validatePattern
 * rejects values that contain any of a fixed list of control, markup, SQL, traversal or
 * percent-encoded sequences. Both steps return at once on a null state, and both report failure as
 * a GeneralException carrying an invalid_request error object.
 */
package com.nimbusds.openid.connect.provider.authz.validators;

import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.id.State;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * State parameter validator.
 */
public final class StateValidator {
	
	
	/**
	 * Base64 pattern.
	 */
	private static final Pattern BASE64_PATTERN = Pattern.compile("^[A-Za-z0-9+/]*={0,2}$");
	
	
	/**
	 * Base64URL pattern.
	 */
	private static final Pattern BASE64URL_PATTERN = Pattern.compile("^[A-Za-z0-9_-]*={0,2}$");
	
	
	/**
	 * Blocked state pattern.
	 */
	private static final List<Pattern> BLOCKED_PATTERNS = List.of(
		// Control characters except approved ASCII whitespace
		Pattern.compile("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL),
		
		// CRLF
		Pattern.compile("(\\r\\n|\\r|\\n)", Pattern.DOTALL),
		
		// HTML / script
		Pattern.compile("<\\s*script", Pattern.CASE_INSENSITIVE | Pattern.DOTALL),
		Pattern.compile("vbscript\\s*:", Pattern.CASE_INSENSITIVE),
		Pattern.compile("<\\s*iframe", Pattern.CASE_INSENSITIVE | Pattern.DOTALL),
		Pattern.compile("<[^>]+\\s+on\\w+\\s*=", Pattern.CASE_INSENSITIVE | Pattern.DOTALL),
		
		// SQL injection
		Pattern.compile("('|/\\*|\\*/|;)\\s*\\b(or|and|union\\s+select|drop\\s+table|insert\\s+into|"
			+ "delete\\s+from|xp_|exec\\s*\\()\\b|--\\s+\\b(or|and|union\\s+select|drop\\s+table|"
			+ "insert\\s+into|delete\\s+from|xp_|exec\\s*\\()\\b|\\b(or|and)\\b\\s+['\"]?\\w+['\"]?\\s*=\\s*"
			+ "['\"]?\\w+['\"]?|\\bunion\\s+select\\b", Pattern.CASE_INSENSITIVE | Pattern.DOTALL),
		
		// Path/dir traversal
		Pattern.compile("\\.\\./", Pattern.DOTALL),
		Pattern.compile("\\.\\.\\\\", Pattern.DOTALL),
		
		// Common encoded variants
		Pattern.compile("%00", Pattern.CASE_INSENSITIVE),
		Pattern.compile("%0[ad]", Pattern.CASE_INSENSITIVE),
		Pattern.compile("%3c", Pattern.CASE_INSENSITIVE),
		Pattern.compile("%3e", Pattern.CASE_INSENSITIVE),
		Pattern.compile("%27", Pattern.CASE_INSENSITIVE),
		Pattern.compile("%22", Pattern.CASE_INSENSITIVE)
	);
	
	
	/**
	 * Validates the length of the specified state parameter against the
	 * maximum length for the response mode.
	 */
	public static void validateLength(final @Nullable State state,
	                                  final ResponseMode rm,
	                                  final MaxStateLength maxLength)
		throws GeneralException {
		
		// A null state means no state parameter was given, so there is nothing to measure and rm
		// is not required.
		if (state == null) {
			return;
		}
		
		// The response mode is only demanded once a state is present, since it picks which limit
		// applies.
		Objects.requireNonNull(rm);
		
		rejectIfTooLong(state, rm, maxLength);
	}
	
	
	/**
	 * Validates the char sequence of the specified state parameter.
	 */
	public static void validatePattern(final @Nullable State state)
		throws GeneralException {
		
		if (state == null) {
			return;
		}
		
		String value = state.getValue();
		
		// Values made only of Base64 or Base64URL characters hold none of the quotes, whitespace,
		// angle brackets, dots or percent signs the blocked patterns need, so the scan is skipped;
		// e.g. "abc123==" returns here, while "a.b" goes on to the scan.
		if (BASE64_PATTERN.matcher(value).matches() || BASE64URL_PATTERN.matcher(value).matches()) {
			// fast bypass
			return;
		}
		
		// The first pattern found anywhere in the value throws, so list order only decides which
		// pattern text is reported.
		for (Pattern p : BLOCKED_PATTERNS) {
			if (p.matcher(value).find()) {
				String baseMsg = "State parameter contains a disallowed pattern";
				// The regex text goes into the exception message only; the error object's
				// description keeps the shorter base message.
				throw new GeneralException(baseMsg + ": " + p.pattern(), OAuth2Error.INVALID_REQUEST.setDescription(baseMsg));
			}
		}
	}
	
	
	private static void rejectIfTooLong(final State state,
	                                    final ResponseMode rm,
	                                    final MaxStateLength maxLength)
		throws GeneralException {
		
		// Only FORM_POST uses the form limit; query, fragment and any other mode use uriResponse,
		// so with the defaults a 2000-character state passes under form_post but fails under
		// query.
		int maxLen = rm.equals(ResponseMode.FORM_POST) ? maxLength.formPostResponse : maxLength.uriResponse;
		
		if (state.getValue().length() > maxLen) {
			String msg = String.format("State parameter length exceeds maximum of %d characters", maxLen);
			throw new GeneralException(msg, OAuth2Error.INVALID_REQUEST.setDescription(msg));
		}
	}
	
	
	/**
	 * Prevents public instantiation.
	 */
	private StateValidator() {}
}
