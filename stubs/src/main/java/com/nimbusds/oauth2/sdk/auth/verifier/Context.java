/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.auth.verifier;


/**
 * Context object passed through client authentication verification to
 * the credential selectors and checkers of the caller.
 *
 * @param <T> The context object type.
 */
public class Context<T> {


	/**
	 * The context object.
	 */
	private T o;


	/**
	 * Sets the context object.
	 *
	 * @param o The context object, {@code null} if none.
	 */
	public void set(final T o) {

		this.o = o;
	}


	/**
	 * Returns the context object.
	 *
	 * @return The context object, {@code null} if none.
	 */
	public T get() {

		return o;
	}
}
