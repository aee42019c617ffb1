/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.langtag;


/**
 * Language tag exception, thrown when a language tag is invalid.
 */
public class LangTagException extends Exception {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new language tag exception.
	 *
	 * @param message The message.
	 */
	public LangTagException(final String message) {

		super(message);
	}
}
