package com.nimbusds.openid.connect.provider.federation.discovery;

import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.federation.FederationConfiguration;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;
import com.nimbusds.tenants.manager.TenantContext;

import jakarta.servlet.ServletContext;

import java.text.ParseException;
import java.util.Date;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Caches an up to date self-signed OpenID Provider entity configuration.
 */
@ThreadSafe
public class OPEntityConfigurationCache extends AbstractCache {


	/**
	 * The cache attribute name prefix.
	 */
	static final String ATTRIBUTE_NAME_PREFIX = "op.federation.opEC:";


	/**
	 * The OpenID Provider entity configuration factory.
	 */
	private final OPEntityConfigurationFactory opECFactory;


	/**
	 * Creates a new non-static OpenID Provider entity config cache. The
	 * servlet context is used to store the cached entity statements.
	 *
	 * @param opECFactory    The OpenID Provider entity configuration
	 *                       factory. Must not be {@code null}.
	 * @param servletContext The servlet context used for caching. Must
	 *                       not be {@code null}.
	 */
	public OPEntityConfigurationCache(final OPEntityConfigurationFactory opECFactory,
					  final ServletContext servletContext) {
		super(servletContext);
		assert opECFactory != null;
		this.opECFactory = opECFactory;
	}


	/**
	 * Returns {@code true} if the specified entity statement is
	 * {@code null} or past its half life.
	 *
	 * @param entityStatement         The entity statement. May be
	 *                                {@code null}.
	 * @param entityStatementLifetime The entity statement lifetime, in
	 *                                seconds.
	 *
	 * @return {@code true} if the entity statement is {@code null} or
	 *         past its half life since the issue date, else
	 *         {@code false}.
	 */
	static boolean isNullOrPastHalfLife(final @Nullable EntityStatement entityStatement,
					    final long entityStatementLifetime) {

		if (entityStatement == null) {
			return true;
		}

		Date iat;
		try {
			// The issue time comes from the signed JWT claims, so it matches the "iat" that was
			// actually signed.
			iat = entityStatement.getSignedStatement().getJWTClaimsSet().getIssueTime();
		} catch (ParseException e) {
			throw new ProviderException(e.getMessage());
		}
		// Composed statements always carry an issue time, which the half-life check below needs.
		assert iat != null;

		return isPastHalfLifetime(iat, entityStatementLifetime);
	}


	/**
	 * Returns the entity configuration for the specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The entity configuration, or {@code null} if OpenID
	 *         Federation 1.0 is not enabled for the tenant.
	 */
	public @Nullable EntityStatement getEntityConfiguration(final TenantContext tenantCtx) {

		// The enable flag is read on every call, so disabling a tenant takes effect at once even
		// if a statement is still cached.
		FederationConfiguration config = FederationConfiguration.from(tenantCtx);

		if (! config.enable) {
			// Federation support not enabled for this tenant
			return null;
		}

		// Try cache
		EntityStatement ec = (EntityStatement) cachingServletContext
			.getAttribute(ATTRIBUTE_NAME_PREFIX + tenantCtx.getTenantID());

		// Concurrent requests may each find a stale entry and recompose. The last setAttribute
		// wins, and every version returned is freshly signed.
		if (isNullOrPastHalfLife(ec, config.entityStatementLifetime)) {

			// (re)compose
			ec = opECFactory.compose(tenantCtx);
			// Not null, because the factory returns null only when federation is disabled, and
			// that case returned above.
			assert ec != null;

			// (re)cache
			cachingServletContext.setAttribute(ATTRIBUTE_NAME_PREFIX + tenantCtx.getTenantID(), ec);
		}

		return ec;
	}
}
