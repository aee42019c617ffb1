package com.nimbusds.openid.connect.provider.federation.discovery;

import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.discovery.AbstractProviderJWKSetServlet;
import com.nimbusds.openid.connect.provider.federation.FederationConfiguration;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import jakarta.servlet.ServletContext;

import java.text.ParseException;
import java.util.Date;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Provides the OpenID Provider's self-signed JWK set.
 */
@ThreadSafe
public class SignedJWKSetProvider extends AbstractCache {


	/**
	 * OpenID Connect Federation 1.0 content type for the signed JWK set
	 * document.
	 */
	public static final ContentType CONTENT_TYPE = new ContentType(
		"application", "jwk-set+jwt",
		ContentType.Parameter.CHARSET_UTF_8
	);


	/**
	 * OpenID Connect Federation 1.0 type (typ) parameter value indicating
	 * that the JWT is a JWK set document.
	 */
	public static final JOSEObjectType JOSE_OBJECT_TYPE = new JOSEObjectType("jwk-set+jwt");


	/**
	 * The cache attribute name prefix.
	 */
	static final String ATTRIBUTE_NAME_PREFIX = "op.signedJWKSet:";


	public SignedJWKSetProvider(final ServletContext servletContext) {
		super(servletContext);
	}
	
	
	/**
	 * Returns the specified JWK set as a self-signed JWT.
	 *
	 * @param issuer    The issuer, also used as subject. Must not be
	 *                  {@code null}.
	 * @param jwkSet    The JWK set to publish. Must not be
	 *                  {@code null}.
	 * @param signerJWK An RSA key to sign the JWT. Must include the
	 *                  private part. Must not be {@code null}.
	 *
	 * @return The self-signed JWK set as a JWT.
	 *
	 * @throws ParseException  If parse of {@code jwkSet} failed.
	 * @throws JOSEException   If the JWT couldn't be signed.
	 */
	static SignedJWT sign(final Issuer issuer, final JWKSet jwkSet, final JWK signerJWK)
		throws ParseException, JOSEException {

		// The algorithm is fixed at RS256, so signerJWK must be an RSA key. Otherwise toRSAKey
		// fails.
		JWSHeader header = new JWSHeader.Builder(JWSAlgorithm.RS256)
			.type(JOSE_OBJECT_TYPE)
			.keyID(signerJWK.getKeyID())
			.build();

		// The JWK set JSON becomes the claims, with its "keys" member at top level. Then iss, sub
		// and iat are added on top.
		JWTClaimsSet jwtClaimsSet = new JWTClaimsSet.Builder(JWTClaimsSet.parse(jwkSet.toJSONObject()))
			.issuer(issuer.getValue())
			.subject(issuer.getValue())
			.issueTime(new Date())
			.build();

		SignedJWT jwt =  new SignedJWT(header, jwtClaimsSet);
		jwt.sign(new RSASSASigner(signerJWK.toRSAKey().toRSAPrivateKey()));
		return jwt;
	}


	/**
	 * Returns {@code true} if the specified self-signed JWK set JWT is
	 * {@code null} or past its half life.
	 *
	 * @param jwt                     The JWK set JWT. May be
	 *                                {@code null}.
	 * @param entityStatementLifetime The JWT lifetime, in seconds.
	 *
	 * @return {@code true} if the JWT is {@code null} or past its half
	 *         life since the issue date, else {@code false}.
	 */
	static boolean isNullOrPastHalfLife(final @Nullable SignedJWT jwt,
					    final long entityStatementLifetime) {

		if (jwt == null) {
			return true;
		}

		Date iat;
		try {
			// A JWT without iat trips the assertion when assertions are enabled. Otherwise it
			// fails with a NullPointerException in isPastHalfLifetime.
			iat = jwt.getJWTClaimsSet().getIssueTime();
		} catch (ParseException e) {
			throw new ProviderException(e.getMessage());
		}
		assert iat != null;

		return isPastHalfLifetime(iat, entityStatementLifetime);
	}


	/**
	 * Returns the self-signed JWK set as a JWT for the specified tenant
	 * context. If federation is not enabled for the tenant context
	 * returns {@code null}.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The self-signed JWK set as a JWT or {@code null} if
	 *         federation is not enabled for the tenant context.
	 */
	public @Nullable SignedJWT getSignedJWKSet(final TenantContext tenantCtx) {

		FederationConfiguration config = FederationConfiguration.from(tenantCtx);

		if (! config.enable) {
			// Federation support not enabled for this tenant
			return null;
		}

		// Try cache
		SignedJWT jwt = (SignedJWT) cachingServletContext
			.getAttribute(ATTRIBUTE_NAME_PREFIX + tenantCtx.getTenantID());

		// Concurrent stale reads may each re-sign. Whichever write lands last stays cached.
		if (isNullOrPastHalfLife(jwt, config.entityStatementLifetime)) {

			// (re)sign
			JWKSet federationJWKSet = CachingJWKSetLoader.loadForFederation(tenantCtx);

			// The signing key is the first federation key, as for the entity configuration. The
			// published set comes from the provider's public JWK export, not from the federation
			// set.
			JWK signingJWK = federationJWKSet.getKeys().get(0);

			try {
				jwt = sign(tenantCtx.getIssuer(), AbstractProviderJWKSetServlet.exportPublicJWKSet(tenantCtx), signingJWK);
			} catch (ParseException | JOSEException e) {
				// Only the message is kept. The cause is dropped.
				throw new ProviderException(e.getMessage());
			}

			// (re)cache
			cachingServletContext.setAttribute(ATTRIBUTE_NAME_PREFIX + tenantCtx.getTenantID(), jwt);
		}

		return jwt;
	}
}
