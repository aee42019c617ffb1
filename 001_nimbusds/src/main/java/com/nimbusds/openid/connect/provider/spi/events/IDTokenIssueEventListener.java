package com.nimbusds.openid.connect.provider.spi.events;

import com.nimbusds.openid.connect.provider.spi.Lifecycle;

/**
 * Service provider interface (SPI) for a listener to ID token issue
 * events. Implementations are loaded with {@link java.util.ServiceLoader}.
 */
public interface IDTokenIssueEventListener extends Lifecycle {


	/**
	 * Called when an ID token is issued.
	 *
	 * @param event        The event. Must not be {@code null}.
	 * @param eventContext The event context. Must not be {@code null}.
	 */
	void idTokenIssued(final IDTokenIssueEvent event, final EventContext eventContext);
}
