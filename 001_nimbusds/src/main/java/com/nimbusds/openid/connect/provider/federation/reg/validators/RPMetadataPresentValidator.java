/*
 * Rejects relying party entity metadata that is null or an empty JSON object, and accepts anything
 * else without inspecting its contents.
 */
package com.nimbusds.openid.connect.provider.federation.reg.validators;

import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityType;
import com.nimbusds.openid.connect.sdk.federation.trust.EntityMetadataValidator;
import com.nimbusds.openid.connect.sdk.federation.trust.InvalidEntityMetadataException;

import net.minidev.json.JSONObject;

/**
 * RP metadata presence validator.
 *
 * <p>Validates that an RP metadata JSON object is present.
 */
public class RPMetadataPresentValidator implements EntityMetadataValidator {


	@Override
	public EntityType getType() {
		// Ties this validator to the OpenID relying party entity type.
		return EntityType.OPENID_RELYING_PARTY;
	}


	@Override
	public void validate(final EntityID entityID, final JSONObject metadata)
		throws InvalidEntityMetadataException {

		// An empty object counts as missing. The exception message names the entity ID.
		if (metadata == null || metadata.isEmpty()) {
			throw new InvalidEntityMetadataException("Missing required RP metadata for entity " + entityID);
		}
	}
}
