/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk;


import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.AbstractRequest;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.util.URLUtils;


/**
 * Back-channel logout request, a form POST of a {@code logout_token} to
 * the client's back-channel logout URI (OpenID Connect Back-Channel Logout
 * 1.0, section 2.5). Immutable.
 */
public class BackChannelLogoutRequest extends AbstractRequest {


	/**
	 * The logout token.
	 */
	private final JWT logoutToken;


	/**
	 * Creates a new back-channel logout request.
	 *
	 * @param uri         The back-channel logout URI of the client. Must
	 *                    not be {@code null}.
	 * @param logoutToken The logout token. Must not be {@code null}.
	 */
	public BackChannelLogoutRequest(final URI uri, final JWT logoutToken) {

		super(uri);
		if (logoutToken == null) {
			throw new IllegalArgumentException("The logout token must not be null");
		}
		this.logoutToken = logoutToken;
	}


	/**
	 * Returns the HTTP POST request with the form encoded logout token.
	 *
	 * @return The HTTP request.
	 */
	@Override
	public HTTPRequest toHTTPRequest() {

		HTTPRequest httpRequest = new HTTPRequest(HTTPRequest.Method.POST, getEndpointURI());
		httpRequest.setEntityContentType(ContentType.APPLICATION_URLENCODED);
		Map<String, List<String>> params = Collections.singletonMap("logout_token", Collections.singletonList(logoutToken.serialize()));
		httpRequest.setBody(URLUtils.serializeParameters(params));
		return httpRequest;
	}
}
