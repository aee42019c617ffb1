/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.op;


import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Endpoint name, as the endpoint metadata parameter names (for example the
 * member names of the {@code request_authentication_methods_supported}
 * federation metadata).
 */
public final class EndpointName extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * The authorisation endpoint.
	 */
	public static final EndpointName AUTHORIZATION = new EndpointName("authorization_endpoint");


	/**
	 * The pushed authorisation request endpoint.
	 */
	public static final EndpointName PAR = new EndpointName("pushed_authorization_request_endpoint");


	/**
	 * Creates a new endpoint name.
	 *
	 * @param value The endpoint name. Must not be {@code null}.
	 */
	public EndpointName(final String value) {

		super(value);
	}
}
