/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.common.log;


/**
 * Makes untrusted values safe to log: control characters (line breaks
 * included, which could forge log lines) are escaped and the result is
 * truncated.
 */
public final class LogSanitizer {


	/**
	 * The default maximum length of a sanitised value.
	 */
	private static final int DEFAULT_MAX_LENGTH = 250;


	/**
	 * Sanitises the string form of a value for logging, truncating it to
	 * 250 characters.
	 *
	 * @param value The value, {@code null} if none.
	 *
	 * @return The sanitised string, "null" for {@code null}.
	 */
	public static String sanitize(final Object value) {

		return sanitize(value, DEFAULT_MAX_LENGTH);
	}


	/**
	 * Sanitises the string form of a value for logging: control
	 * characters are escaped as {@code \n}, {@code \r}, {@code \t} or
	 * {@code \}{@code uXXXX}, then the result is cut to the maximum
	 * length.
	 *
	 * @param value     The value, {@code null} if none.
	 * @param maxLength The maximum length of the result, zero or more.
	 *
	 * @return The sanitised string, "null" for {@code null}.
	 */
	public static String sanitize(final Object value, final int maxLength) {

		if (value == null) {
			return "null";
		}

		String s = value.toString();
		StringBuilder sb = new StringBuilder(Math.min(s.length(), maxLength));

		for (int i = 0; i < s.length(); i++) {

			char c = s.charAt(i);
			String out;

			if (c == '\n') {
				out = "\\n";
			} else if (c == '\r') {
				out = "\\r";
			} else if (c == '\t') {
				out = "\\t";
			} else if (Character.isISOControl(c) || c == '\u2028' || c == '\u2029') {
				out = String.format("\\u%04x", (int) c);
			} else {
				out = String.valueOf(c);
			}

			if (sb.length() + out.length() > maxLength) {
				break; // an escape is never cut
			}

			sb.append(out);
		}

		return sb.toString();
	}


	/**
	 * Prevents instantiation.
	 */
	private LogSanitizer() {}
}
