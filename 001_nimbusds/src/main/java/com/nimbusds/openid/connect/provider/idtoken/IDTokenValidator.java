package com.nimbusds.openid.connect.provider.idtoken;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.tenants.manager.TenantContext;

/**
 * ID Token validator.
 */
public interface IDTokenValidator {


	/**
	 * Validates the specified ID Token with the specified OpenID Connect
	 * client information. Upon successful validation the claims set of the
	 * ID Token is returned.
	 *
	 * @param idToken           The ID Token to validate. Must not be
	 *                          {@code null}.
	 * @param clientInfoSupplier An OpenID Connect client information
	 *                           supplier. Must not be {@code null}.
	 * @param tenantCtx         The tenant context. Must not be
	 *                          {@code null}.
	 *
	 * @return The ID Token claims set.
	 *
	 * @throws BadJWTException              If the ID Token validation
	 *                                      failed.
	 * @throws ClientMetadataConflictException
	 *                                      If a client metadata conflict
	 *                                      occurred.
	 * @throws GeneralException             If an internal error occurred.
	 */
	IDTokenClaimsSet validateIDToken(final JWT idToken,
					 final OIDCClientInformationSupplier clientInfoSupplier,
					 final TenantContext tenantCtx)
		throws BadJWTException, ClientMetadataConflictException, GeneralException;
}
