package com.nimbusds.openid.connect.provider.spi.par;

import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.spi.InvocationContext;
import com.nimbusds.openid.connect.sdk.op.ReadOnlyOIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Context of a call to a {@link PARValidator}.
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
	 * Returns the registered information of the specified client.
	 *
	 * @param clientID The client ID. Must not be {@code null}.
	 *
	 * @return The client information, {@code null} if not found.
	 */
	@Nullable OIDCClientInformation getOIDCClientInformation(final ClientID clientID);


	/**
	 * Returns the pushed request as received, before the server resolved
	 * any request object (JAR) and filtered the scope.
	 *
	 * @return The raw request.
	 */
	AuthorizationRequest getRawRequest();
}
