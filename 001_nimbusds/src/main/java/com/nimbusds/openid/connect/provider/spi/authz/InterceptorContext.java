package com.nimbusds.openid.connect.provider.spi.authz;

import com.nimbusds.openid.connect.provider.spi.InvocationContext;
import com.nimbusds.openid.connect.sdk.op.ReadOnlyOIDCProviderMetadata;

/**
 * Context of a call to an {@link AuthorizationRequestInterceptor}.
 */
public interface InterceptorContext extends InvocationContext {


	/**
	 * Returns the metadata of the OpenID provider.
	 *
	 * @return The OpenID provider metadata.
	 */
	ReadOnlyOIDCProviderMetadata getReadOnlyOIDCProviderMetadata();
}
