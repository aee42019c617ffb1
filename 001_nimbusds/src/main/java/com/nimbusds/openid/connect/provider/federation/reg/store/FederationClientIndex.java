package com.nimbusds.openid.connect.provider.federation.reg.store;

import com.nimbusds.openid.connect.provider.federation.reg.FederationClient;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;
import com.nimbusds.tenants.manager.TID;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Index of the clients registered with OpenID Connect Federation
 * (explicit or automatic registration), by entity ID. An entity may have
 * up to two registrations at a time.
 */
public interface FederationClientIndex {


	/**
	 * Adds the specified client registration to the index. If the entity
	 * has two registrations already, the least recently issued one is
	 * replaced.
	 *
	 * @param client   The federation client. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if none.
	 */
	void add(final FederationClient client, final @Nullable TID tenantID);


	/**
	 * Gets the registrations of the specified entity.
	 *
	 * @param entityID The entity ID. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if none.
	 *
	 * @return The federation clients, empty set if none.
	 */
	Set<FederationClient> get(final EntityID entityID, final @Nullable TID tenantID);


	/**
	 * Gets the registration type of the specified entity.
	 *
	 * @param entityID The entity ID. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if none.
	 *
	 * @return The registration type, {@code null} if the entity has no
	 *         registration.
	 */
	@Nullable ClientRegistrationType getFederationClientRegistrationType(final EntityID entityID, final @Nullable TID tenantID);


	/**
	 * Passes all registrations of the specified tenant to the consumer.
	 *
	 * @param consumer The consumer. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} for all.
	 */
	void getAll(final Consumer<FederationClient> consumer, final @Nullable TID tenantID);


	/**
	 * Removes the expired registrations from the index, passing each one
	 * with its tenant ID to the consumer before it is removed.
	 *
	 * @param expiredConsumer The consumer of the expired registrations
	 *                        and their tenant IDs ({@code null} if none).
	 *                        Must not be {@code null}.
	 */
	void expire(final BiConsumer<TID, FederationClient> expiredConsumer);


	/**
	 * Deletes the registrations of the specified entity.
	 *
	 * @param entityID The entity ID. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if none.
	 *
	 * @return {@code true} if a registration was deleted, else
	 *         {@code false}.
	 */
	boolean delete(final EntityID entityID, final @Nullable TID tenantID);


	/**
	 * Deletes all registrations of the specified tenant.
	 *
	 * @param tenantID The tenant ID, {@code null} for all.
	 */
	void clear(final @Nullable TID tenantID);
}
