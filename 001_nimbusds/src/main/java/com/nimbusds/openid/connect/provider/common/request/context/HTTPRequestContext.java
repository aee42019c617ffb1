package com.nimbusds.openid.connect.provider.common.request.context;

import com.nimbusds.oauth2.sdk.http.HTTPRequest;

/**
 * Context giving access to the HTTP request being processed.
 */
public interface HTTPRequestContext {


	/**
	 * Returns the HTTP request.
	 *
	 * @return The HTTP request.
	 */
	HTTPRequest getHTTPRequest();
}
