/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.util.singleuse;


/**
 * Checker that an object (e.g. a DPoP proof) is used once only.
 *
 * @param <T> The type of the checked object.
 */
public interface SingleUseChecker<T> {


	/**
	 * Marks the object as used.
	 *
	 * @param object The object. Must not be {@code null}.
	 *
	 * @throws AlreadyUsedException If the object was already used.
	 */
	void markAsUsed(final T object)
		throws AlreadyUsedException;
}
