/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.federation.trust;


import java.net.URI;

import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;


/**
 * Retriever of entity configurations and subordinate statements.
 */
public interface EntityStatementRetriever {


	/**
	 * Fetches the entity configuration of the specified entity.
	 *
	 * @param target The entity ID. Must not be {@code null}.
	 *
	 * @return The entity configuration, its signature not verified.
	 *
	 * @throws ResolveException If fetching or parsing failed.
	 */
	EntityStatement fetchEntityConfiguration(final EntityID target)
		throws ResolveException;


	/**
	 * Fetches the statement that an issuer makes about a subordinate,
	 * from the issuer's fetch endpoint.
	 *
	 * @param fetchEndpoint The fetch endpoint of the issuer. Must not be
	 *                      {@code null}.
	 * @param issuer        The issuer entity ID. Must not be
	 *                      {@code null}.
	 * @param subject       The subject entity ID. Must not be
	 *                      {@code null}.
	 *
	 * @return The subordinate statement, its signature not verified.
	 *
	 * @throws ResolveException If fetching or parsing failed.
	 */
	EntityStatement fetchEntityStatement(final URI fetchEndpoint, final EntityID issuer, final EntityID subject)
		throws ResolveException;
}
