package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.openid.connect.provider.reg.access.Authorization;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;
import com.nimbusds.tenants.manager.TenantContext;

/**
 * Internal interface for the registration of OpenID Connect clients.
 *
 */
public interface InternalClientRegistration {


	/**
	 * Registers a client using the specified OpenID Connect client
	 * metadata, generating identifier, secret (confidential clients) and
	 * registration access token as required. The implementation must store
	 * the provided metadata and setup an endpoint for the retrieval and
	 * optional update of the provided and generated client metadata.
	 *
	 * <p>The implementation must also assign client-specific ID token
	 * signature and encryption JWKs if requested by the
	 * {@link com.nimbusds.openid.connect.sdk.rp.ApplicationType#NATIVE
	 * native} client.
	 *
	 * @param clientMetadata OIDC client metadata. Must not be
	 *                       {@code null}.
	 * @param callerAuth     Authorisation granted to register the new
	 *                       client. For open registration use
	 *                       {@link Authorization#OPEN}.
	 * @param dryRun         If {@code true} does a dry run of the
	 *                       operation without making any changes in the
	 *                       client registry.
	 * @param tenantCtx      The tenant context. Must not be {@code null}.
	 *
	 * @return The generated OIDC client information.
	 *
	 * @throws InvalidRegistrationException If the provided client
	 *                                      metadata is invalid.
	 */
	OIDCClientInformation registerClient(final OIDCClientMetadata clientMetadata,
					     final Authorization callerAuth,
					     final boolean dryRun,
					     final TenantContext tenantCtx)
		throws InvalidRegistrationException;
}
