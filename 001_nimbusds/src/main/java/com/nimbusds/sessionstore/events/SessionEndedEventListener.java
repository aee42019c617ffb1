package com.nimbusds.sessionstore.events;

/**
 * Listener of subject session ended events.
 */
public interface SessionEndedEventListener {


	/**
	 * Notifies the listener of a subject session ended event.
	 *
	 * @param event The event. Not {@code null}.
	 */
	void notify(final SessionEndedEvent event);
}
