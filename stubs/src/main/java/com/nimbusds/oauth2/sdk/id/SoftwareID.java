/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.id;


import net.jcip.annotations.Immutable;


/**
 * Client software identifier (RFC 7591).
 */
@Immutable
public final class SoftwareID extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new software identifier with the specified value.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public SoftwareID(final String value) {
		super(value);
	}
}
