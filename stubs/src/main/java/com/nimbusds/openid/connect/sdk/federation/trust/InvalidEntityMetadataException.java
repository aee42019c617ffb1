/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.federation.trust;


/**
 * Invalid entity metadata exception, thrown by an
 * {@link EntityMetadataValidator}.
 */
public class InvalidEntityMetadataException extends Exception {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new invalid entity metadata exception.
	 *
	 * @param message The message.
	 */
	public InvalidEntityMetadataException(final String message) {
		super(message);
	}
}
