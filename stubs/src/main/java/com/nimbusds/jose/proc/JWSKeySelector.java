/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.proc;


import java.security.Key;
import java.util.List;

import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.KeySourceException;


/**
 * Selector of the candidate keys for verifying a JWS object.
 *
 * @param <C> The security context type.
 */
public interface JWSKeySelector<C extends SecurityContext> {


	/**
	 * Selects the candidate keys for verifying a JWS object with the
	 * specified header.
	 *
	 * @param header  The JWS header. Must not be {@code null}.
	 * @param context The security context, {@code null} if not used.
	 *
	 * @return The candidate keys, empty or {@code null} if none.
	 *
	 * @throws KeySourceException If the keys couldn't be retrieved.
	 */
	List<? extends Key> selectJWSKeys(final JWSHeader header, final C context)
		throws KeySourceException;
}
