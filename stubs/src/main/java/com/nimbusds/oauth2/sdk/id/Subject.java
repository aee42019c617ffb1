/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.id;


import net.jcip.annotations.Immutable;


/**
 * Subject (end-user) identifier.
 */
@Immutable
public final class Subject extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new subject identifier with the specified value.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public Subject(final String value) {
		super(value);
	}
}
