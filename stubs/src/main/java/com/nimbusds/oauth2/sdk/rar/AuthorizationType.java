/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.rar;


import net.jcip.annotations.Immutable;

import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Authorisation detail type, the {@code type} member of an authorisation
 * detail (RFC 9396, section 2).
 */
@Immutable
public final class AuthorizationType extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new authorisation type.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public AuthorizationType(final String value) {
		super(value);
	}
}
