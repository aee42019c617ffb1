/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.id;


import net.jcip.annotations.Immutable;


/**
 * Client software version (RFC 7591).
 */
@Immutable
public final class SoftwareVersion extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new software version with the specified value.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public SoftwareVersion(final String value) {
		super(value);
	}
}
