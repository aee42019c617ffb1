package com.nimbusds.authzstore;


import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

import net.jcip.annotations.Immutable;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Authorisation store configuration, from the tenant properties:
 *
 * <ul>
 *     <li>authzStore.code.lifetime -- The lifetime of the authorisation
 *         codes, in seconds. Defaults to 600.
 *     <li>authzStore.accessToken.defaultLifetime -- The lifetime of the
 *         access tokens, in seconds, when the authorisation doesn't set
 *         one. Defaults to 600.
 *     <li>authzStore.accessToken.jwsAlgorithm -- The JWS algorithm of
 *         the self-contained (JWT) access tokens and of the JWTs that
 *         the OpenID provider signs for others, when the authorisation
 *         doesn't set one. Defaults to RS256.
 *     <li>authzStore.accessToken.jwtType -- The {@code typ} header of
 *         the self-contained access tokens. Defaults to {@code at+jwt}
 *         (RFC 9068), empty for none.
 *     <li>authzStore.refreshToken.defaultLifetime -- The lifetime of the
 *         refresh tokens, in seconds, when the authorisation doesn't set
 *         one. Zero (the default) for no expiration.
 *     <li>authzStore.refreshToken.rotate -- The refresh token rotation
 *         when the authorisation doesn't set it. Defaults to false.
 * </ul>
 */
@Immutable
public final class Configuration implements LoggableConfiguration {


	/**
	 * The default authorisation code lifetime, in seconds.
	 */
	public static final long DEFAULT_CODE_LIFETIME = 600L;


	/**
	 * The default access token lifetime, in seconds.
	 */
	public static final long DEFAULT_ACCESS_TOKEN_LIFETIME = 600L;


	/**
	 * The authorisation code lifetime, in seconds.
	 */
	public final long codeLifetime;


	/**
	 * The access token lifetime to use when the authorisation doesn't
	 * specify one, in seconds.
	 */
	public final long defaultAccessTokenLifetime;


	/**
	 * The default JWS algorithm for self-contained access tokens and
	 * other JWTs signed by the OpenID provider.
	 */
	public final JWSAlgorithm jwsAlgorithm;


	/**
	 * The type header of self-contained access tokens, {@code null} if
	 * none.
	 */
	public final @Nullable JOSEObjectType accessTokenJWTType;


	/**
	 * The refresh token lifetime to use when the authorisation doesn't
	 * specify one, in seconds, zero for none.
	 */
	public final long defaultRefreshTokenLifetime;


	/**
	 * The refresh token rotation to use when the authorisation doesn't
	 * specify it.
	 */
	public final boolean defaultRotateRefreshToken;


	/**
	 * Creates a new authorisation store configuration from the
	 * specified properties.
	 *
	 * @param props The properties. Must not be {@code null}.
	 *
	 * @throws ConfigurationException On an invalid property.
	 */
	public Configuration(final Properties props)
		throws ConfigurationException {

		// The trimming flag and the property keys below must match the names listed in the class
		// comment.
		PropertyRetriever pr = new PropertyRetriever(props, true);

		try {
			// Code lifetime must be at least one second; zero or a negative value is rejected
			// rather than taken as "no expiry".
			codeLifetime = pr.getOptLong("authzStore.code.lifetime", DEFAULT_CODE_LIFETIME);
			if (codeLifetime < 1) {
				throw new PropertyParseException("The authorization code lifetime must be positive", "authzStore.code.lifetime", "" + codeLifetime);
			}

			// Same positive rule as the code lifetime: an access token can't be configured to
			// never expire.
			defaultAccessTokenLifetime = pr.getOptLong("authzStore.accessToken.defaultLifetime", DEFAULT_ACCESS_TOKEN_LIFETIME);
			if (defaultAccessTokenLifetime < 1) {
				throw new PropertyParseException("The default access token lifetime must be positive", "authzStore.accessToken.defaultLifetime", "" + defaultAccessTokenLifetime);
			}

			// JWSAlgorithm.parse accepts any name, so the family check below is what rejects the
			// value. Only RSA, EC and EdDSA signing pass; an HMAC name such as HS256 fails.
			String alg = pr.getOptString("authzStore.accessToken.jwsAlgorithm", JWSAlgorithm.RS256.getName());
			jwsAlgorithm = JWSAlgorithm.parse(alg);
			if (! JWSAlgorithm.Family.RSA.contains(jwsAlgorithm) &&
			    ! JWSAlgorithm.Family.EC.contains(jwsAlgorithm) &&
			    ! JWSAlgorithm.EdDSA.equals(jwsAlgorithm)) {
				throw new PropertyParseException("Unsupported JWS algorithm", "authzStore.accessToken.jwsAlgorithm", alg);
			}

			// A blank value, empty or spaces only, turns the typ header off (null). Any other
			// value is trimmed, so " at+jwt " becomes "at+jwt".
			String typ = pr.getOptString("authzStore.accessToken.jwtType", "at+jwt");
			accessTokenJWTType = StringUtils.isNotBlank(typ) ? new JOSEObjectType(typ.trim()) : null;

			// Unlike the two lifetimes above, zero is valid here and means the refresh tokens
			// never expire; only negative values fail.
			defaultRefreshTokenLifetime = pr.getOptLong("authzStore.refreshToken.defaultLifetime", 0L);
			if (defaultRefreshTokenLifetime < 0) {
				throw new PropertyParseException("The default refresh token lifetime must not be negative", "authzStore.refreshToken.defaultLifetime", "" + defaultRefreshTokenLifetime);
			}

			defaultRotateRefreshToken = pr.getOptBoolean("authzStore.refreshToken.rotate", false);

		} catch (PropertyParseException e) {
			// Every parse failure leaves as a ConfigurationException with the key appended, e.g.
			// "...: Property: authzStore.code.lifetime".
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	@Override
	public void log() {

		Loggers.MAIN_LOG.info("[AS0000] Authorization code lifetime: {} seconds", codeLifetime);
		Loggers.MAIN_LOG.info("[AS0001] Default access token lifetime: {} seconds", defaultAccessTokenLifetime);
		Loggers.MAIN_LOG.info("[AS0002] Access token JWS algorithm: {}", jwsAlgorithm);
		Loggers.MAIN_LOG.info("[AS0003] Access token JWT type: {}", accessTokenJWTType);
		// Zero is logged as "no expiration" to match its meaning above.
		Loggers.MAIN_LOG.info("[AS0004] Default refresh token lifetime: {}", defaultRefreshTokenLifetime > 0 ? defaultRefreshTokenLifetime + " seconds" : "no expiration");
		Loggers.MAIN_LOG.info("[AS0005] Default refresh token rotation: {}", defaultRotateRefreshToken);
	}


	/**
	 * Returns the authorisation store configuration of the specified
	 * tenant, parsed from its properties on first use and then cached in
	 * the tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The configuration.
	 *
	 * @throws ConfigurationException On an invalid property.
	 */
	public static Configuration from(final TenantContext tenantCtx) {

		// The cache key is the class name; anything else stored under that key in the tenant
		// context must be a Configuration.
		Configuration config = tenantCtx.getAttribute(Configuration.class.getName(), Configuration.class);

		if (config != null) {
			return config;
		}

		// If the properties are invalid this throws before setAttribute, so nothing is cached and
		// every later call parses and throws again.
		config = new Configuration(tenantCtx.getTenantProperties());
		tenantCtx.setAttribute(Configuration.class.getName(), config);
		return config;
	}
}
