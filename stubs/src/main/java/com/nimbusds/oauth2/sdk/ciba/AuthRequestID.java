/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.ciba;


import com.nimbusds.oauth2.sdk.id.Identifier;
import net.jcip.annotations.Immutable;


/**
 * CIBA authentication request ID, {@code auth_req_id} (OpenID CIBA Core,
 * section 7.3).
 */
@Immutable
public final class AuthRequestID extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new authentication request ID.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public AuthRequestID(final String value) {

		super(value);
	}
}
