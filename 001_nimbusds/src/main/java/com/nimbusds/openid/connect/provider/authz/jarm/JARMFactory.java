package com.nimbusds.openid.connect.provider.authz.jarm;

import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.AuthorizationErrorResponse;
import com.nimbusds.oauth2.sdk.AuthorizationResponse;
import com.nimbusds.oauth2.sdk.AuthorizationSuccessResponse;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.jarm.JARMUtils;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderMetadataFactory;
import com.nimbusds.openid.connect.provider.authz.AuthorizationEndpointConfiguration;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.provider.jwt.JWTFacility;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;

import java.sql.Date;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import net.jcip.annotations.ThreadSafe;

/**
 * JARM factory and support utilities.
 */
@ThreadSafe
public class JARMFactory {
	
	
	/**
	 * The default JWT lifetime.
	 */
	public static final Duration JWT_LIFETIME = Duration.of(10, ChronoUnit.MINUTES);
	
	
	/** The OpenID Connect Provider metadata factory. */
	private final ProviderMetadataFactory opMetadataFactory;
	
	
	/** The JWT facility. */
	private final JWTFacility jwtFacility;
	
	
	/**
	 * Creates a new authorisation responses factory with support for
	 * JARM.
	 * 
	 * @param opMetadataFactory The OpenID Connect Provider metadata
	 *                          factory. Must not be {@code null}.
	 * @param jwtFacility       The JWT facility. Must not be
	 *                          {@code null}.
	 */
	public JARMFactory(final ProviderMetadataFactory opMetadataFactory,
			   final JWTFacility jwtFacility) {
		assert opMetadataFactory != null;
		this.opMetadataFactory = opMetadataFactory;
		assert jwtFacility != null;
		this.jwtFacility = jwtFacility;
	}
	
	
	/**
	 * Applies optional JWT Secured Authorization Response Mode (JARM)
	 * wrapping based on the OpenID Connect Provider (OP) and client
	 * metadata.
	 *
	 * @param authzResponse The authorization response. Must not be
	 *                      {@code null}.
	 * @param clientInfo    The client information for the response
	 *                      target. Must not be {@code null}.
	 * @param tenantCtx     The current tenant context.
	 *
	 * @return If applicable wraps the response into a JWT, as mandated
	 *         by JARM and nessesary configuration is present. Otherwise
	 *         the original response is returned.
	 */
	public AuthorizationResponse applyOptionalJARM(final AuthorizationResponse authzResponse,
						       final OIDCClientInformation clientInfo,
						       final TenantContext tenantCtx) {
		
		assert authzResponse != null;
		assert clientInfo != null;
		
		// Metadata is composed per call from the tenant context, so JARM support and algorithms
		// can differ between tenants.
		final OIDCProviderMetadata opMetadata = opMetadataFactory.compose(tenantCtx);
		
		// OP support?
		if (! JARMUtils.supportsJARM(opMetadata)) {
			// No way
			return authzResponse;
		}
		
		// Client required or explicitly requested JARM?
		if (! JARM.isRequiredByClient(clientInfo.getMetadata()) && ! JARM.isExplicitlyRequested(authzResponse)) {
			// JARM not in effect
			return authzResponse;
		}
		
		// Prepare signing / encryption
		
		final JARMAlgorithmResolver algResolver = new JARMAlgorithmResolver(opMetadata);
		
		// Create JWT
		final JWT jwt;
		// mintJWT gets no sender-constraint binding; the x5c header depends on the tenant's
		// authorization endpoint config, and the resolver picks the signing and encryption
		// algorithms.
		try {
			jwt = jwtFacility.mintJWT(
				JARMUtils.toJWTClaimsSet(tenantCtx.getIssuer(), clientInfo.getID(), Date.from(Instant.now().plus(JWT_LIFETIME.toSeconds(), ChronoUnit.SECONDS)), authzResponse),
				null, // not sender constrained
				AuthorizationEndpointConfiguration.from(tenantCtx).responseJWTIncludeX5C,
				clientInfo,
				algResolver,
				tenantCtx);
		} catch (ClientMetadataConflictException e) {
			// Algorithm conflicts become unchecked ProviderExceptions, so callers of this method
			// see no checked exception.
			throw new ProviderException(e.getMessage(), e);
		}
		
		assert jwt != null;
		
		// The response mode is derived from the mode implied by the original response, so the JWT
		// goes back by the same channel, only in its JARM form.
		final ResponseMode responseMode = JARM.resolveJARM(authzResponse.impliedResponseMode());
		
		// The success or error type is kept from the original response; the JWT carries all the
		// original parameters.
		if (authzResponse.indicatesSuccess()) {
			return new AuthorizationSuccessResponse(authzResponse.getRedirectionURI(), jwt, responseMode);
		} else {
			return new AuthorizationErrorResponse(authzResponse.getRedirectionURI(), jwt, responseMode);
		}
	}
}
