/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.infinispan.persistence.dynamodb;


import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.nimbusds.infinispan.persistence.common.InternalMetadataBuilder;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.metadata.InternalMetadata;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;


/**
 * Puts Infinispan entry metadata into DynamoDB items and reads it back.
 * The attributes are {@code iat} (creation time, milliseconds since the
 * epoch), {@code max} (lifespan, milliseconds) and, when TTL is enabled,
 * {@code ttl} (expiration time, seconds since the epoch).
 */
public final class MetadataUtils {


	/**
	 * The creation time attribute name.
	 */
	private static final String CREATED = "iat";


	/**
	 * The lifespan attribute name.
	 */
	private static final String LIFESPAN = "max";


	/**
	 * The time-to-live attribute name.
	 */
	private static final String TTL = "ttl";


	/**
	 * Adds the specified metadata to an item, without a TTL attribute.
	 *
	 * @param item     The item.
	 * @param metadata The metadata, {@code null} if none.
	 */
	public static void addMetadata(final Map<String, AttributeValue> item, final @Nullable InternalMetadata metadata) {
		addMetadata(item, metadata, false);
	}


	/**
	 * Adds the specified metadata to an item.
	 *
	 * @param item       The item.
	 * @param metadata   The metadata, {@code null} if none.
	 * @param ttlEnabled {@code true} to add a TTL attribute for entries
	 *                   with a lifespan.
	 */
	public static void addMetadata(final Map<String, AttributeValue> item,
				       final @Nullable InternalMetadata metadata,
				       final boolean ttlEnabled) {

		if (metadata == null) {
			return;
		}

		if (metadata.created() > -1) {
			item.put(CREATED, AttributeValue.fromN(Long.toString(metadata.created())));
		}

		if (metadata.lifespan() > -1) {
			item.put(LIFESPAN, AttributeValue.fromN(Long.toString(metadata.lifespan())));

			if (ttlEnabled && metadata.created() > -1) {
				long expiresAt = TimeUnit.MILLISECONDS.toSeconds(metadata.created() + metadata.lifespan() + 999L);
				item.put(TTL, AttributeValue.fromN(Long.toString(expiresAt)));
			}
		}
	}


	/**
	 * Parses the metadata from the specified item.
	 *
	 * @param item The item.
	 *
	 * @return The metadata, {@code null} if the item has none.
	 */
	public static @Nullable InternalMetadata parseMetadata(final Map<String, AttributeValue> item) {

		AttributeValue created = item.get(CREATED);
		AttributeValue lifespan = item.get(LIFESPAN);

		if (created == null && lifespan == null) {
			return null;
		}

		InternalMetadataBuilder builder = new InternalMetadataBuilder();

		if (created != null && created.n() != null) {
			builder = builder.created(Long.parseLong(created.n()));
		}

		if (lifespan != null && lifespan.n() != null) {
			builder = builder.lifespan(Long.parseLong(lifespan.n()), TimeUnit.MILLISECONDS);
		}

		return builder.build();
	}


	/**
	 * Prevents instantiation.
	 */
	private MetadataUtils() {}
}
