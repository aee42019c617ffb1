package com.nimbusds.openid.connect.provider.federation.reg;

import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;

/**
 * Thrown when an OpenID Connect Federation relying party (RP) to register
 * automatically is already registered, for instance by a parallel
 * request.
 */
public class FederationClientAlreadyRegisteredException extends Exception {


	private static final long serialVersionUID = 1L;


	/**
	 * The entity ID of the RP.
	 */
	private final EntityID entityID;


	/**
	 * Creates a new federation client already registered exception.
	 *
	 * @param entityID The entity ID of the RP. Must not be
	 *                 {@code null}.
	 */
	public FederationClientAlreadyRegisteredException(final EntityID entityID) {

		// The entity ID is kept as a field as well, so callers can read it without parsing the
		// message.
		super("Federation client already registered: " + entityID);
		this.entityID = entityID;
	}


	/**
	 * Returns the entity ID of the RP.
	 *
	 * @return The entity ID.
	 */
	public EntityID getEntityID() {

		return entityID;
	}
}
