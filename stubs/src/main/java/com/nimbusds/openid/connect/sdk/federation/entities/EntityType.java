/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.federation.entities;


import net.jcip.annotations.Immutable;

import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * OpenID Federation 1.0 entity type, the key of a metadata object in
 * an entity statement.
 */
@Immutable
public final class EntityType extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * OpenID relying party ({@code openid_relying_party}).
	 */
	public static final EntityType OPENID_RELYING_PARTY = new EntityType("openid_relying_party");


	/**
	 * OpenID provider ({@code openid_provider}).
	 */
	public static final EntityType OPENID_PROVIDER = new EntityType("openid_provider");


	/**
	 * Federation entity ({@code federation_entity}).
	 */
	public static final EntityType FEDERATION_ENTITY = new EntityType("federation_entity");


	/**
	 * Creates a new entity type.
	 *
	 * @param value The entity type value. Must not be {@code null} or
	 *              blank.
	 */
	public EntityType(final String value) {
		super(value);
	}
}
