package com.nimbusds.openid.connect.provider.idtoken;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.tenants.manager.TenantContext;

/**
 * Interface for validation of ID token hints. The JWT signature is verified
 * with the key sources configured for the OP.
 */
public interface IDTokenHintValidator {
	
	
	/**
	 * Validates the specified ID token hint.
	 *
	 * @param idTokenHint        The ID token hint. Must be of type
	 *                           {@link SignedJWT signed JWT} (nested is
	 *                           allowed). Must not be {@code null}.
	 * @param clientInfoSupplier The client information supplier. Must
	 *                           support providing the client
	 *                           credentials needed to validate an ID
	 *                           token hint without previous knowledge
	 *                           on the client.
	 * @param tenantCtx          The OP tenant context. Must not be
	 *                           {@code null}.
	 *
	 * @return The hinted authenticated end-user subject and any
	 *         impersonated subject.
	 *
	 * @throws BadJWTException                 If the JWT is plain
	 *                                         (unsecured) or the
	 *                                         signature is invalid.
	 * @throws ClientMetadataConflictException If the client metadata is
	 *                                         invalid or the request
	 *                                         resulted in client
	 *                                         metadata conflict.
	 * @throws GeneralException                If the issuer
	 *                                         verification failed or
	 *                                         the {@code sub} claim
	 *                                         was invalid.
	 */
	HintedSubject validateIDTokenHint(final JWT idTokenHint, final OIDCClientInformationSupplier clientInfoSupplier, final TenantContext tenantCtx)
		throws BadJWTException, ClientMetadataConflictException, GeneralException;
}
