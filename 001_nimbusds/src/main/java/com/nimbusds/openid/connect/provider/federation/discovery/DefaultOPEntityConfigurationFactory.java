/*
 * Builds a tenant's self-signed federation entity configuration. It reads the tenant's federation
 * settings and loads its federation JWK set. It then fills an entity statement claims set with the
 * issuer as subject, issue and expiry times, the public keys, authority hints, trust marks, OP
 * metadata, federation entity metadata and optional constraints, and signs it with the first key
 * of that set. It returns null when federation is off for the tenant, and turns key loading or
 * signing failures into ProviderException.
 */
package com.nimbusds.openid.connect.provider.federation.discovery;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderMetadataFactory;
import com.nimbusds.openid.connect.provider.federation.FederationConfiguration;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatementClaimsSet;
import com.nimbusds.openid.connect.sdk.federation.entities.FederationEntityMetadata;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

@ThreadSafe
public class DefaultOPEntityConfigurationFactory implements OPEntityConfigurationFactory {


	private final ProviderMetadataFactory opMetadataFactory;


	/**
	 * Creates a new default OpenID Provider entity configuration factory.
	 *
	 * @param opMetadataFactory The OpenID Provider metadata factory used
	 *                          to compose the metadata. Must signal a
	 *                          signed JWK set URI. Must not be
	 *                          {@code null}.
	 */
	public DefaultOPEntityConfigurationFactory(final ProviderMetadataFactory opMetadataFactory) {

		assert opMetadataFactory != null;
		this.opMetadataFactory = opMetadataFactory;
	}


	@Override
	public @Nullable EntityStatement compose(final TenantContext tenantCtx) {

		FederationConfiguration config = FederationConfiguration.from(tenantCtx);

		if (! config.enable) {
			// Federation support not enabled for this tenant
			return null;
		}

		Instant now = Instant.now();
		// Expiry is the issue instant plus the configured lifetime in seconds, taken from the same
		// now; a lifetime of 86400 gives an exp one day after iat.
		Instant exp = now.plus(config.entityStatementLifetime, ChronoUnit.SECONDS);

		JWKSet federationJWKSet;
		try {
			federationJWKSet = CachingJWKSetLoader.loadForFederation(tenantCtx);
		} catch (Exception e) {
			// Any failure, checked or unchecked, is wrapped so callers see one exception type with
			// the cause kept.
			throw new ProviderException("Couldn't load federation JWK set: " + e.getMessage(), e);
		}

		// Issuer and subject carry the same value, which makes the statement self-issued; only the
		// public parts of the federation keys are published.
		EntityStatementClaimsSet claimsSet = new EntityStatementClaimsSet(
			tenantCtx.getIssuer(),
			new Subject(tenantCtx.getIssuer().getValue()),
			Date.from(now),
			Date.from(exp),
			federationJWKSet.toPublicJWKSet()
		);

		claimsSet.setAuthorityHints(config.authorityHints);
		claimsSet.setTrustMarks(config.trustMarks);

		// OP metadata
		OIDCProviderMetadata opMetadata = opMetadataFactory.compose(tenantCtx);
		// The constructor requires that the metadata factory signals a signed JWK set URI; this is
		// checked only when assertions are enabled.
		assert opMetadata.getSignedJWKSetURI() != null;
		claimsSet.setOPMetadata(opMetadata);

		// Federation entity metadata
		FederationEntityMetadata fedEntityMetadata = new FederationEntityMetadata();
		fedEntityMetadata.setOrganizationName(config.organizationName);
		fedEntityMetadata.setContacts(config.contacts);
		fedEntityMetadata.setLogoURI(config.logoURI);
		fedEntityMetadata.setPolicyURI(config.policyURI);
		fedEntityMetadata.setHomepageURI(config.homepageURI);

		claimsSet.setFederationEntityMetadata(fedEntityMetadata);

		// Constraints are set only when present and non-empty in JSON form, so an empty
		// constraints object is left out of the statement.
		if (config.constraints != null && ! config.constraints.toJSONObject().isEmpty()) {
			claimsSet.setConstraints(config.constraints);
		}

		// The federation JWK set must hold at least one key, because get(0) on an empty list
		// throws; the signing key pairs with the public keys published above.
		JWK signingJWK = federationJWKSet.getKeys().get(0);

		EntityStatement entityStatement;
		try {
			entityStatement = EntityStatement.sign(claimsSet, signingJWK);
		} catch (JOSEException e) {
			throw new ProviderException("Couldn't sign federation entity statement: " + e.getMessage(), e);
		}

		return entityStatement;
	}
}
