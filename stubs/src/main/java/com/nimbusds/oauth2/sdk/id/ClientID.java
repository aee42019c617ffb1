/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.id;


import net.jcip.annotations.Immutable;


/**
 * Client identifier (RFC 6749, section 2.2).
 */
@Immutable
public final class ClientID extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new client ID with the specified value.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public ClientID(final String value) {
		super(value);
	}


	/**
	 * Creates a new client ID with the value of the specified identifier.
	 *
	 * @param value The identifier. Must not be {@code null}.
	 */
	public ClientID(final Identifier value) {
		super(value.getValue());
	}
}
