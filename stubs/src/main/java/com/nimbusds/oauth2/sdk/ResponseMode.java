/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import net.jcip.annotations.Immutable;

import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Authorisation response mode (OAuth 2.0 Multiple Response Type Encoding
 * Practices, Form Post Response Mode, JARM).
 */
@Immutable
public final class ResponseMode extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Parameters in the query string of the redirection URI.
	 */
	public static final ResponseMode QUERY = new ResponseMode("query");


	/**
	 * Parameters in the fragment of the redirection URI.
	 */
	public static final ResponseMode FRAGMENT = new ResponseMode("fragment");


	/**
	 * Parameters posted as an HTML form to the redirection URI.
	 */
	public static final ResponseMode FORM_POST = new ResponseMode("form_post");


	/**
	 * JARM JWT in the query string.
	 */
	public static final ResponseMode QUERY_JWT = new ResponseMode("query.jwt");


	/**
	 * JARM JWT in the fragment.
	 */
	public static final ResponseMode FRAGMENT_JWT = new ResponseMode("fragment.jwt");


	/**
	 * JARM JWT posted as an HTML form.
	 */
	public static final ResponseMode FORM_POST_JWT = new ResponseMode("form_post.jwt");


	/**
	 * JARM JWT in the default mode of the response type.
	 */
	public static final ResponseMode JWT = new ResponseMode("jwt");


	/**
	 * Creates a new response mode.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public ResponseMode(final String value) {
		super(value);
	}
}
