package com.nimbusds.sessionstore.events;

/**
 * Listener of subject session expired events.
 */
public interface SessionExpiredEventListener {


	/**
	 * Notifies the listener of a subject session expired event.
	 *
	 * @param event The event. Not {@code null}.
	 */
	void notify(final SessionExpiredEvent event);
}
