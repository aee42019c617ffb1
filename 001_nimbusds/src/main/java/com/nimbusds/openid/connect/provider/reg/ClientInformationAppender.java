package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

/**
 * Receives OpenID Connect client information entries one by one, for
 * example when listing or loading all registered clients.
 */
@FunctionalInterface
public interface ClientInformationAppender {
	
	
	/**
	 * Appends the specified client information entry.
	 *
	 * @param entry The client information. Must not be {@code null}.
	 */
	void append(final OIDCClientInformation entry);
}
