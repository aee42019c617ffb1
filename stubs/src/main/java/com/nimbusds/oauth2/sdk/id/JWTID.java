/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.id;


import net.jcip.annotations.Immutable;


/**
 * JWT identifier, the {@code jti} claim (RFC 7519).
 */
@Immutable
public final class JWTID extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new JWT ID with the specified value.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public JWTID(final String value) {
		super(value);
	}


	/**
	 * Creates a new random JWT ID of the default byte length.
	 */
	public JWTID() {
		super();
	}


	/**
	 * Creates a new random JWT ID.
	 *
	 * @param byteLength The byte length of the random value.
	 */
	public JWTID(final int byteLength) {
		super(byteLength);
	}
}
