package com.nimbusds.openid.connect.provider.authz.validators;

import net.jcip.annotations.Immutable;

/**
 * The maximum length of the OAuth2/OpenID Connect authorisation response "state" parameter. It depends on the response 
 * mode and has sensible defaults where required (authorisation response parameters are carried either by URI 
 * parameters or by HTML form fields).
 */
@Immutable
public final class MaxStateLength {
	
	
	/**
	 * The default maximum state length for URI fragment and query authorisation response.
	 */
	public static final int DEFAULT_FOR_URI_RESPONSE = 1024;
	
	
	/**
	 * The default maximum state length for form post authorisation response.
	 */
	public static final int DEFAULT_FOR_FORM_POST_RESPONSE = 8192;
	
	
	/**
	 * The maximum length of a state value for a {@link ResponseComponent#URL_FRAGMENT} and 
	 * {@link ResponseComponent#URL_QUERY URI defined response} authorisation response. Must be greater than zero.
	 */
	public final int uriResponse;
	
	
	/**
	 * The maximum length of a state value for a {@link ResponseComponent#HTML_FORM HTML form} authorisation 
	 * response. Must be greater than zero.
	 */
	public final int formPostResponse;
	
	
	/**
	 * Creates a new instance of the of the maximum OAuth2/OpenID Connect authorisation response "state" parameter 
	 * length per response mode.
	 *
	 * @param uriResponse      The maximum length of a state value for a {@link ResponseComponent#URL_FRAGMENT} and 
	 *                         {@link ResponseComponent#URL_QUERY URI defined response} authorisation response. Must 
	 *                         be greater than zero.
	 * @param formPostResponse The maximum length of a state value for a {@link ResponseComponent#HTML_FORM HTML form}
	 *                         authorisation response. Must be greater than zero.
	 */
	public MaxStateLength(final int uriResponse,
	                      final int formPostResponse) {
		
		// The checks run only with assertions enabled, so a zero or negative limit can reach the
		// fields when they are off.
		assert uriResponse > 0;
		assert formPostResponse > 0;
		
		// Form post carries state in HTML fields rather than the URI, which is why it gets its
		// own, larger limit (8192 against 1024 by default).
		this.uriResponse = uriResponse;
		this.formPostResponse = formPostResponse;
	}
}
