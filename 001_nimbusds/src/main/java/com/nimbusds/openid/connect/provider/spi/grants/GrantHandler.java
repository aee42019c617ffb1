package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.openid.connect.provider.spi.Lifecycle;

/**
 * Service provider interface (SPI) for a handler of an OAuth 2.0
 * authorisation grant at the token endpoint. Implementations are loaded
 * with {@link java.util.ServiceLoader}; at most one of each handler
 * interface may be enabled.
 */
public interface GrantHandler extends Lifecycle {


	/**
	 * Returns the handled grant type.
	 *
	 * @return The grant type.
	 */
	GrantType getGrantType();
}
