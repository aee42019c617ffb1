package com.nimbusds.openid.connect.provider.federation.discovery;

import jakarta.servlet.ServletContext;

import java.time.Instant;
import java.util.Date;

/**
 * Base for caches that keep one signed object per tenant as a servlet context attribute and
 * re-sign it once half the configured lifetime has passed.
 */
abstract class AbstractCache {


	/**
	 * The servlet context for caching data.
	 */
	protected final ServletContext cachingServletContext;


	/**
	 * Creates a new abstract cache.
	 *
	 * @param servletContext The servlet context used for caching. Must
	 *                       not be {@code null}.
	 */
	public AbstractCache(final ServletContext servletContext) {

		assert servletContext != null;
		this.cachingServletContext = servletContext;
	}


	/**
	 * Returns {@code true} if the specified date is more than half the
	 * specified lifetime ago.
	 *
	 * @param iat                      The date. Must not be {@code null}.
	 * @param entityStatementLifetime  The lifetime, in seconds.
	 *
	 * @return {@code true} if past half of lifetime since the issue
	 *         date, else {@code false}.
	 */
	static boolean isPastHalfLifetime(final Date iat,
					  final long entityStatementLifetime) {
		// Integer division rounds down: a lifetime of 3601 seconds refreshes after 1800 seconds.
		// Returns false until that moment, so a fresh issue time always counts as current.
		return iat.toInstant()
			.plusSeconds(entityStatementLifetime / 2L)
			.isBefore(Instant.now());
	}
}
