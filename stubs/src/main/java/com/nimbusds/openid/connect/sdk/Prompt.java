/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk;


import java.util.LinkedHashSet;
import java.util.StringTokenizer;

import com.nimbusds.oauth2.sdk.ParseException;


/**
 * The {@code prompt} parameter of an authentication request, an ordered
 * set of prompt types (OpenID Connect Core 1.0, section 3.1.2.1, and
 * Initiating User Registration via OpenID Connect 1.0).
 */
public class Prompt extends LinkedHashSet<Prompt.Type> {


	private static final long serialVersionUID = 1L;


	/**
	 * Prompt types.
	 */
	public enum Type {


		/**
		 * No user interface to be displayed.
		 */
		NONE,


		/**
		 * Re-authentication of the end-user.
		 */
		LOGIN,


		/**
		 * Consent of the end-user.
		 */
		CONSENT,


		/**
		 * Selection of a user account.
		 */
		SELECT_ACCOUNT,


		/**
		 * Creation of a user account.
		 */
		CREATE;


		/**
		 * Returns the parameter value of the prompt type.
		 *
		 * @return The lower case value.
		 */
		@Override
		public String toString() {

			return super.toString().toLowerCase();
		}


		/**
		 * Parses a prompt type.
		 *
		 * @param s The string to parse.
		 *
		 * @return The prompt type.
		 *
		 * @throws ParseException If the value is not a known prompt
		 *                        type.
		 */
		public static Type parse(final String s)
			throws ParseException {

			for (Type t: values()) {
				if (t.toString().equals(s)) {
					return t;
				}
			}

			throw new ParseException("Unknown prompt type: " + s);
		}
	}


	/**
	 * Creates a new prompt with the specified types.
	 *
	 * @param types The prompt types.
	 */
	public Prompt(final Type ... types) {

		for (Type t: types) {
			add(t);
		}
	}


	/**
	 * Checks if the prompt is valid: {@code none} must stand alone.
	 *
	 * @return {@code true} if valid, else {@code false}.
	 */
	public boolean isValid() {

		return ! (size() > 1 && contains(Type.NONE));
	}


	/**
	 * Returns the space separated parameter value.
	 *
	 * @return The parameter value.
	 */
	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();
		for (Type t: this) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(t);
		}
		return sb.toString();
	}


	/**
	 * Parses a prompt from a space separated parameter value.
	 *
	 * @param s The string to parse, {@code null} or empty if none.
	 *
	 * @return The prompt, {@code null} if none.
	 *
	 * @throws ParseException If a value is unknown or the prompt is
	 *                        invalid.
	 */
	public static Prompt parse(final String s)
		throws ParseException {

		if (s == null || s.trim().isEmpty()) {
			return null;
		}

		Prompt prompt = new Prompt();
		StringTokenizer st = new StringTokenizer(s, " ");
		while (st.hasMoreTokens()) {
			prompt.add(Type.parse(st.nextToken()));
		}

		if (! prompt.isValid()) {
			throw new ParseException("Invalid prompt: " + s);
		}

		return prompt;
	}
}
