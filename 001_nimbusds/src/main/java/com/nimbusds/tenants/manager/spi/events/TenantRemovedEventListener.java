package com.nimbusds.tenants.manager.spi.events;

import com.nimbusds.tenants.manager.TID;

/**
 * Listener of tenant removed events.
 */
public interface TenantRemovedEventListener {


	/**
	 * Called after a tenant was removed.
	 *
	 * @param tid The ID of the removed tenant.
	 */
	void onTenantRemoved(final TID tid);
}
