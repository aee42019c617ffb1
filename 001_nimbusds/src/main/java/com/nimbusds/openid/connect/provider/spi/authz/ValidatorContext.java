package com.nimbusds.openid.connect.provider.spi.authz;

import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.openid.connect.provider.spi.InvocationContext;
import com.nimbusds.openid.connect.sdk.op.ReadOnlyOIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

/**
 * Context of a call to an {@link AuthorizationRequestValidator}.
 */
public interface ValidatorContext extends InvocationContext {


	/**
	 * Returns the metadata of the OpenID provider.
	 *
	 * @return The OpenID provider metadata.
	 */
	ReadOnlyOIDCProviderMetadata getReadOnlyOIDCProviderMetadata();


	/**
	 * Returns the registered information of the requesting client.
	 *
	 * @return The client information.
	 */
	OIDCClientInformation getOIDCClientInformation();


	/**
	 * Returns the request as received, before the server resolved any
	 * request object (JAR) and filtered the scope.
	 *
	 * @return The raw request.
	 */
	AuthorizationRequest getRawRequest();
}
