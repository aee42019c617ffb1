package com.nimbusds.openid.connect.provider.spi.events;

import com.nimbusds.openid.connect.provider.spi.Lifecycle;

/**
 * Service provider interface (SPI) for a listener to subject
 * authentication and consent events. Implementations are loaded with
 * {@link java.util.ServiceLoader}.
 */
public interface SubjectAuthAndConsentEventListener extends Lifecycle {


	/**
	 * Called when a subject (end-user) is authenticated and has given
	 * consent.
	 *
	 * @param event        The event. Must not be {@code null}.
	 * @param eventContext The event context. Must not be {@code null}.
	 */
	void subjectAuthenticatedAndConsented(final SubjectAuthAndConsentEvent event, final EventContext eventContext);
}
