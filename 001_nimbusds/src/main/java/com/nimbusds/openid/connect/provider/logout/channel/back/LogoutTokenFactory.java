package com.nimbusds.openid.connect.provider.logout.channel.back;

import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderMetadataFactory;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenAlgorithmResolver;
import com.nimbusds.openid.connect.provider.idtoken.SessionIDGenerator;
import com.nimbusds.openid.connect.provider.jwt.JWTFacility;
import com.nimbusds.openid.connect.sdk.claims.LogoutTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.claims.SessionID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.validators.LogoutTokenValidator;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.net.URI;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

/**
 * Factory of logout tokens for back-channel logout with relying parties
 * (clients).
 */
@ThreadSafe
class LogoutTokenFactory {


	/**
	 * The OP metadata factory.
	 */
	private final ProviderMetadataFactory opMetadataFactory;


	/**
	 * The JWT facility.
	 */
	private final JWTFacility jwtFacility;


	/**
	 * Creates a new logout token factory for back-channel logout.
	 *
	 * @param opMetadataFactory The OP metadata factory. Must not be
	 *                          {@code null}.
	 * @param jwtFacility       The JWT facility. Must not be
	 *                          {@code null}.
	 */
	LogoutTokenFactory(final ProviderMetadataFactory opMetadataFactory,
			   final JWTFacility jwtFacility) {

		this.opMetadataFactory = Objects.requireNonNull(opMetadataFactory);

		this.jwtFacility = Objects.requireNonNull(jwtFacility);
	}


	/**
	 * Creates a new logout token.
	 *
	 * @param subject    The subject. Must not be {@code null}.
	 * @param sidKey     The session ID (sid) key. Must not be
	 *                   {@code null}.
	 * @param clientInfo The OIDC client information. Must not be
	 *                   {@code null}.
	 * @param tenantCtx  The tenant context required for JWS / JWE
	 *                   algorithm resolution and JWT signing /
	 *                   encryption. Must not be {@code null}.
	 *
	 * @return The URL of the client back-channel logout endpoint and the
	 *         generated logout token, {@code null} if the client doesn't
	 *         declare a back-channel logout URI or if logout token
	 *         creation failed.
	 */
	Map.Entry<URI, JWT> createLogoutToken(final Subject subject,
					final Base64URL sidKey,
					final OIDCClientInformation clientInfo,
					final TenantContext tenantCtx) {

		// Clients without a back-channel logout URI receive no token at all.
		URI logoutURI = clientInfo.getOIDCMetadata().getBackChannelLogoutURI();

		if (logoutURI == null) {
			return null; // relying party opted out from receiving back-channel logout tokens
		}

		SessionID sid = null;

		// A sid claim is included only if the client's metadata requires one; it is derived from
		// the client ID and sid key.
		if (clientInfo.getOIDCMetadata().requiresBackChannelLogoutSession()) {

			sid = SessionIDGenerator.generate(clientInfo.getID(), sidKey);
		}

		Instant now = Instant.now();
		// The token is valid for 300 seconds, i.e. 5 minutes, from issue.
		Instant exp = now.plusSeconds(300L);

		// The audience is the single client ID, and each token gets a fresh JWT ID.
		LogoutTokenClaimsSet claims = new LogoutTokenClaimsSet(
			tenantCtx.getIssuer(),
			subject,
			new Audience(clientInfo.getID()).toSingleAudienceList(),
			Date.from(now),
			Date.from(exp),
			new JWTID(),
			sid
		);

		// Resolve signing and encryption algorithms
		IDTokenAlgorithmResolver algResolver = new IDTokenAlgorithmResolver(
			opMetadataFactory.compose(tenantCtx)
		);

		// The configuration is cached per tenant on first use, so the typ setting is read from
		// properties once.
		final JOSEObjectType jwtType = BackChannelLogoutConfiguration.from(tenantCtx).jwtTypeExplicit ? LogoutTokenValidator.TYPE : null;

		JWT jwt;
		// Any exception while minting is logged and turned into null, so the caller skips this
		// client without propagating an error.
		try {
			jwt = jwtFacility.mintJWT(claims.toJWTClaimsSet(),
				jwtType,
				true,
				clientInfo,
				algResolver,
				tenantCtx);
		} catch (Exception e) {
			ProviderLoggers.BACK_CHANNEL_LOGOUT.error("[OP2783]{} Couldn't create logout token: {}: client_id={}", LogUtils.log(tenantCtx), e.getMessage(), LogSanitizer.sanitize(clientInfo.getID()), e);
			return null;
		}

		// The returned entry is immutable.
		return new AbstractMap.SimpleImmutableEntry<>(logoutURI, jwt);
	}
}
