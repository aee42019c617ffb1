package com.nimbusds.openid.connect.provider.spi.events;

import com.nimbusds.openid.connect.provider.spi.Lifecycle;

/**
 * Service provider interface (SPI) for a listener to access token issue
 * events. Implementations are loaded with {@link java.util.ServiceLoader}.
 */
public interface AccessTokenIssueEventListener extends Lifecycle {


	/**
	 * Called when an access token is issued.
	 *
	 * @param event        The event. Must not be {@code null}.
	 * @param eventContext The event context. Must not be {@code null}.
	 */
	void accessTokenIssued(final AccessTokenIssueEvent event, final EventContext eventContext);
}
