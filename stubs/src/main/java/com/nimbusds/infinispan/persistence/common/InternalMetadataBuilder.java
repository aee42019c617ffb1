/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.infinispan.persistence.common;


import java.util.concurrent.TimeUnit;

import org.infinispan.metadata.EmbeddedMetadata;
import org.infinispan.metadata.InternalMetadata;
import org.infinispan.metadata.impl.InternalMetadataImpl;


/**
 * Builder of Infinispan internal entry metadata (creation time and
 * lifespan) for entries read back from a store. Unset values are -1.
 */
public class InternalMetadataBuilder {


	/**
	 * The creation time, in milliseconds since the epoch, -1 if not set.
	 */
	private long created = -1L;


	/**
	 * The lifespan, in milliseconds, -1 if not set.
	 */
	private long lifespan = -1L;


	/**
	 * Sets the creation time.
	 *
	 * @param created The creation time, in milliseconds since the epoch.
	 *
	 * @return This builder.
	 */
	public InternalMetadataBuilder created(final long created) {
		this.created = created;
		return this;
	}


	/**
	 * Sets the lifespan.
	 *
	 * @param lifespan The lifespan.
	 * @param unit     The time unit of the lifespan.
	 *
	 * @return This builder.
	 */
	public InternalMetadataBuilder lifespan(final long lifespan, final TimeUnit unit) {
		this.lifespan = unit.toMillis(lifespan);
		return this;
	}


	/**
	 * Builds the internal metadata.
	 *
	 * @return The internal metadata.
	 */
	public InternalMetadata build() {
		return new InternalMetadataImpl(
			new EmbeddedMetadata.Builder().lifespan(lifespan).maxIdle(-1L).build(),
			created,
			created);
	}
}
