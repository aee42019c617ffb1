package com.nimbusds.openid.connect.provider.sts.clientauth;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.provider.jwt.JWTFacility;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.time.Instant;
import java.util.Date;
import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

/**
 * Mints client authentication JWTs, for use by the OAuth 2.0 client.
 */
@ThreadSafe
public class PrivateKeyJWTIssuer {
	

	/**
	 * The JWT facility.
	 */
	private final JWTFacility jwtFacility;
	
	
	/**
	 * Creates a new client authentication JWT issuer.
	 *
	 * @param jwtFacility The JWT facility. Must not be {@code null}.
	 */
	public PrivateKeyJWTIssuer(final JWTFacility jwtFacility) {
		this.jwtFacility = Objects.requireNonNull(jwtFacility);
	}
	
	
	/**
	 * Creates the JWT claims set.
	 *
	 * @param request The private_key_jwt issuance request.
	 *
	 * @return The JWT claims set.
	 */
	static JWTClaimsSet createJWTClaimsSet(final PrivateKeyJWTRequest request) {
		
		// Takes one instant so that iat and exp come from the same clock reading.
		Instant now = Instant.now();
		
		// Issuer and subject are both the client's iss value, as a client-authentication assertion
		// requires.
		return new JWTClaimsSet.Builder()
			.issuer(request.iss().getValue())
			.subject(request.iss().getValue())
			.audience(request.aud().getValue())
			.jwtID(new JWTID(8).getValue())
			.expirationTime(Date.from(now.plusSeconds(request.expiresIn())))
			.issueTime(Date.from(now))
			.build();
	}
	
	
	/**
	 * Issues a new client authentication JWT.
	 *
	 * @param request       The private_key_jwt issuance request. Must not
	 *                      be {@code null}.
	 * @param tenantCtx     The tenant context. Must not be {@code null}.
	 *
	 * @return The JWT.
	 */
	public JWT issue(final PrivateKeyJWTRequest request, final TenantContext tenantCtx) {
		
		JWT jwt;
		
		try {
			// The null and false arguments leave the facility's optional minting features unused;
			// only claims, algorithm and tenant drive the result.
			jwt = jwtFacility.mintJWT(
				createJWTClaimsSet(request),
				request.alg(),
				null,
				false,
				null,
				tenantCtx);
		} catch (ClientMetadataConflictException e) {
			// Rethrown unchecked so callers of issue need not handle a client metadata conflict.
			throw new ProviderException(e.getMessage(), e);
		}
		
		// Logs only iss and aud, never the JWT itself.
		ProviderLoggers.STS.info("[OP2920]{} Issued private_key_jwt: iss={} aud={}",
			LogUtils.log(tenantCtx),
			request.iss(),
			request.aud());
		
		return jwt;
	}
}
