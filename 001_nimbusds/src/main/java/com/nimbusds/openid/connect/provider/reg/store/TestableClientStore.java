package com.nimbusds.openid.connect.provider.reg.store;

import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import org.infinispan.Cache;

/**
 * Client store exposing its registrations map, keyed by ClientIDWithTID,
 * for testing.
 */
public interface TestableClientStore extends ClientStore {
	


	/**
	 * Gets the OIDC client information and metadata registrations, for
	 * test purposes only.
	 *
	 * @return The registrations.
	 */
	Cache<ClientIDWithTID, OIDCClientInformation> getClientRegistrationMap();
}
