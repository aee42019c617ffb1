package com.nimbusds.sessionstore;

/**
 * The context of a subject (end-user) session. Also the session context
 * of the service provider interface (SPI).
 */
public enum SessionContext implements com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SessionContext {


	/**
	 * Web browser session, identified by a cookie.
	 */
	WEB("web"),


	/**
	 * Native client group session, for single sign-on between native
	 * applications of the same group, identified by a device secret.
	 */
	NCG("ncg"),


	/**
	 * Native IdP application session.
	 */
	NIA("nia");


	/**
	 * The value.
	 */
	private final String value;


	/**
	 * Creates a new session context.
	 *
	 * @param value The value.
	 */
	SessionContext(final String value) {
		// The value is lowercase and differs from the constant's name, for example "web" for WEB.
		this.value = value;
	}


	/**
	 * Returns the value of this session context.
	 *
	 * @return The value.
	 */
	@Override
	public String value() {
		return value;
	}


	/**
	 * Parses a session context from the specified value.
	 *
	 * @param value The value.
	 *
	 * @return The session context.
	 *
	 * @throws IllegalArgumentException If the value is not a session
	 *                                  context.
	 */
	public static SessionContext parse(final String value) {

		// The match is exact and case-sensitive, so "WEB" is rejected. A null value matches
		// nothing and so also throws.
		for (SessionContext ctx: values()) {
			if (ctx.value.equals(value)) {
				return ctx;
			}
		}

		throw new IllegalArgumentException("Illegal session context: " + value);
	}
}
