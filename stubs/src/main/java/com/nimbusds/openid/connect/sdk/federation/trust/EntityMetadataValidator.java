/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.federation.trust;


import net.minidev.json.JSONObject;

import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityType;


/**
 * Validator of the metadata of one entity type, applied to the entity
 * configuration of the entity whose trust chains are resolved.
 */
public interface EntityMetadataValidator {


	/**
	 * Returns the entity type whose metadata this validator checks.
	 *
	 * @return The entity type.
	 */
	EntityType getType();


	/**
	 * Validates the metadata of the entity.
	 *
	 * @param entityID The entity ID. Must not be {@code null}.
	 * @param metadata The metadata JSON object, {@code null} if none.
	 *
	 * @throws InvalidEntityMetadataException If the metadata is
	 *                                        invalid.
	 */
	void validate(final EntityID entityID, final JSONObject metadata)
		throws InvalidEntityMetadataException;
}
