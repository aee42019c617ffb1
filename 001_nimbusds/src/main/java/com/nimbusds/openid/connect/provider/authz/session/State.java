package com.nimbusds.openid.connect.provider.authz.session;


/**
 * The state of an authorisation session: waiting for the subject to be
 * authenticated, or waiting for the subject's consent.
 */
public enum State {
	
	
	/**
	 * Waiting for the subject authentication.
	 */
	AUTH("auth"),
	
	
	/**
	 * Waiting for the subject consent.
	 */
	CONSENT("consent");
	
	
	/**
	 * The state value.
	 */
	private final String value;
	
	
	/**
	 * Creates a new state.
	 *
	 * @param value The state value.
	 */
	State(final String value) {
		// This is the string stored in the "state" member of a session JSON object.
		this.value = value;
	}
	
	
	/**
	 * Returns the state value.
	 *
	 * @return The state value.
	 */
	public String value() {
		return value;
	}
	
	
	/**
	 * Parses a state value.
	 *
	 * @param value The value. May be {@code null}.
	 *
	 * @return The state, {@code null} if not recognised.
	 */
	public static State parse(final String value) {
		for (State s: values()) {
			// Compared from the constant's side, so a null argument matches nothing instead of
			// throwing.
			if (s.value.equals(value)) {
				return s;
			}
		}
		// Unknown values give null rather than an exception; callers must check for it.
		return null;
	}
}
