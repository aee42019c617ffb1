/*
 * Writes a 404 JSON error with the code federation_not_enabled, used when a tenant has federation
 * turned off.
 */
package com.nimbusds.openid.connect.provider.federation.discovery;

import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.common.json.JSON;
import com.nimbusds.oauth2.sdk.ErrorObject;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

public class FederationDisabledErrorResponse {


	public static void write404(final HttpServletResponse httpResponse)
		throws IOException {

		// Status and content type are set before the writer is fetched, because they can't change
		// once the body commits the response.
		httpResponse.setStatus(404);
		httpResponse.setContentType(ContentType.APPLICATION_JSON.toString());

		PrintWriter writer = httpResponse.getWriter();
		ErrorObject errorObject = new ErrorObject("federation_not_enabled", "OpenID Connect Federation 1.0 not enabled");
		writer.println(JSON.toJSON(errorObject.toJSONObject()));
		writer.close();
	}
}
