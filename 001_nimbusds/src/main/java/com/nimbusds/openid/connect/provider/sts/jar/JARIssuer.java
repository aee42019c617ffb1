package com.nimbusds.openid.connect.provider.sts.jar;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.provider.jwt.JWTFacility;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

/**
 * JAR issuer.
 */
@ThreadSafe
public class JARIssuer {
	
	
	/**
	 * JWT type header value for JARs.
	 */
	public static final JOSEObjectType JWT_TYPE = new JOSEObjectType("oauth-authz-req+jwt");
	
	
	/**
	 * The JWT facility.
	 */
	private final JWTFacility jwtFacility;
	
	
	/**
	 * Creates a new JAR issuer.
	 *
	 * @param jwtFacility The JWT facility. Must not be {@code null}.
	 */
	public JARIssuer(final JWTFacility jwtFacility) {
		this.jwtFacility = Objects.requireNonNull(jwtFacility);
	}
	
	
	/**
	 * Issues a JAR.
	 *
	 * @param request   The JAR request from the client. Must not be
	 *                  {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The JAR.
	 *
	 * @throws ParseException On a parsing error.
	 */
	public JWT issue(final JARRequest request, final TenantContext tenantCtx)
		throws ParseException {
		
		// Get JAR claims set
		final JWTClaimsSet claimsSet;
		
		// A parsed authorization request takes precedence; the raw parameters are read only when
		// no request is present. Having neither is rejected as an illegal request.
		if (request.request() != null) {
			claimsSet = request.request().toJWTClaimsSet();
		} else if (request.parameters() != null) {
			try {
				claimsSet = JWTClaimsSet.parse(request.parameters());
			} catch (java.text.ParseException e) {
				throw new ParseException("Illegal parameters: " + e.getMessage());
			}
		} else {
			throw new ParseException("Illegal STS JAR request");
		}
		
		// Set the iss + aud claims, overwrites any existing
		JWTClaimsSet modifiedClaimsSet = new JWTClaimsSet.Builder(claimsSet)
			.issuer(request.iss().getValue())
			.audience(request.aud().getValue())
			.build();
		
		// The check runs after the rebuild, so a sub carried over from the original claims is
		// still caught and refused.
		if (modifiedClaimsSet.getSubject() != null) {
			throw new ParseException("The sub parameter is not allowed");
		}
		
		// Mint the JAR
		final JWT jar;
		
		try {
			jar = jwtFacility.mintJWT(
				modifiedClaimsSet,
				request.alg(),
				JWT_TYPE,
				false,
				null,
				tenantCtx);
			
		} catch (ClientMetadataConflictException e) {
			// A client metadata conflict is surfaced as a provider error rather than as a parse
			// error, because it isn't caused by malformed input.
			throw new ProviderException(e.getMessage(), e);
		}
		
		ProviderLoggers.STS.info("[OP2921]{} Issued JAR: iss={} aud={}", LogUtils.log(tenantCtx), request.iss(), request.aud());
		
		return jar;
	}
}
