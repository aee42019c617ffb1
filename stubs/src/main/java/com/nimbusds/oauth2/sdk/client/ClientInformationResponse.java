/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.client;


import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import net.jcip.annotations.Immutable;


/**
 * Client information response (RFC 7591, section 3.2.1, RFC 7592,
 * section 3): 201 Created for a new registration, else 200 OK, with the
 * client information as a JSON object.
 */
@Immutable
public class ClientInformationResponse extends ClientRegistrationResponse {


	/**
	 * The client information.
	 */
	private final ClientInformation clientInfo;


	/**
	 * {@code true} for a new registration.
	 */
	private final boolean forNewClient;


	/**
	 * Creates a new client information response.
	 *
	 * @param clientInfo   The client information. Must not be
	 *                     {@code null}.
	 * @param forNewClient {@code true} for a new registration (201),
	 *                     {@code false} for a read or update (200).
	 */
	public ClientInformationResponse(final ClientInformation clientInfo, final boolean forNewClient) {

		if (clientInfo == null) {
			throw new IllegalArgumentException("The client information must not be null");
		}
		this.clientInfo = clientInfo;
		this.forNewClient = forNewClient;
	}


	/**
	 * Returns the client information.
	 *
	 * @return The client information.
	 */
	public ClientInformation getClientInformation() {

		return clientInfo;
	}


	@Override
	public boolean indicatesSuccess() {

		return true;
	}


	@Override
	public HTTPResponse toHTTPResponse() {

		HTTPResponse httpResponse = new HTTPResponse(forNewClient ? HTTPResponse.SC_CREATED : HTTPResponse.SC_OK);
		httpResponse.setEntityContentType(ContentType.APPLICATION_JSON);
		httpResponse.setCacheControl("no-store");
		httpResponse.setPragma("no-cache");
		httpResponse.setBody(clientInfo.toJSONObject().toJSONString());
		return httpResponse;
	}
}
