/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.federation.registration;


import net.jcip.annotations.Immutable;

import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * OpenID Federation 1.0 client registration type ({@code explicit} or
 * {@code automatic}).
 */
@Immutable
public final class ClientRegistrationType extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Explicit client registration.
	 */
	public static final ClientRegistrationType EXPLICIT = new ClientRegistrationType("explicit");


	/**
	 * Automatic client registration.
	 */
	public static final ClientRegistrationType AUTOMATIC = new ClientRegistrationType("automatic");


	/**
	 * Creates a new client registration type.
	 *
	 * @param value The type value. Must not be {@code null} or blank.
	 */
	public ClientRegistrationType(final String value) {
		super(value);
	}
}
