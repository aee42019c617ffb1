package com.nimbusds.tenants.manager.spi.events;

/**
 * Registry of tenant event listeners.
 */
public interface TenantEventListenerRegistry {


	/**
	 * Registers the specified tenant removed event listener.
	 *
	 * @param listener The listener.
	 */
	void register(final TenantRemovedEventListener listener);


	/**
	 * Unregisters the specified tenant removed event listener.
	 *
	 * @param listener The listener.
	 *
	 * @return {@code true} if it was registered.
	 */
	boolean unregister(final TenantRemovedEventListener listener);
}
