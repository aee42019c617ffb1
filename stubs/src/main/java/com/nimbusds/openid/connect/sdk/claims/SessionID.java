/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.claims;


import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Session ID, the {@code sid} claim (OpenID Connect Front-Channel and Back-Channel Logout 1.0).
 */
public final class SessionID extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new session ID with the specified value.
	 *
	 * @param value The value. Must not be {@code null} or empty.
	 */
	public SessionID(final String value) {

		super(value);
	}
}
