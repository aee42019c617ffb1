/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.id;


import net.jcip.annotations.Immutable;


/**
 * Opaque value used to maintain state between a request and its
 * callback (RFC 6749, section 4.1.1).
 */
@Immutable
public final class State extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new state with the specified value.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public State(final String value) {
		super(value);
	}


	/**
	 * Creates a new random state of the default byte length.
	 */
	public State() {
		super();
	}


	/**
	 * Parses a state.
	 *
	 * @param s The string, {@code null} or blank if not specified.
	 *
	 * @return The state, {@code null} if not specified.
	 */
	public static State parse(final String s) {
		if (s == null || s.isBlank()) {
			return null;
		}
		return new State(s);
	}
}
