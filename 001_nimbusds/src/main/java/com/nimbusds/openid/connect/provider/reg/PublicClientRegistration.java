package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.oauth2.sdk.client.ClientRegistrationResponse;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientRegistrationRequest;

/**
 * Public interface for the registration of new OpenID Connect clients.
 *
 */
public interface PublicClientRegistration {


	/**
	 * Registers a client using the specified OpenID Connect client
	 * metadata, generating identifier, secret (confidential clients) and
	 * registration access token as required. The implementation must store
	 * the provided metadata and setup an endpoint for the retrieval and
	 * optional update of the provided and generated client metadata.
	 *
	 *  <p>The implementation must also assign client-specific ID token
	 * signature and encryption JWKs if requested by the
	 * {@link com.nimbusds.openid.connect.sdk.rp.ApplicationType#NATIVE
	 * native} client.
	 *
	 * @param request    As parsed from the HTTP request. Must not be
	 *                   {@code null}.
	 * @param requestCtx The request context. Must not be {@code null}.
	 *
	 * @return The client registration response.
	 */
	default ClientRegistrationResponse registerClient(final OIDCClientRegistrationRequest request, final RequestContext requestCtx) {
		// Convenience overload that always performs a real registration. It is never a dry run.
		return registerClient(request, false, requestCtx);
	}


	/**
	 * Registers a client using the specified OpenID Connect client
	 * metadata, generating identifier, secret (confidential clients) and
	 * registration access token as required. The implementation must store
	 * the provided metadata and setup an endpoint for the retrieval and
	 * optional update of the provided and generated client metadata.
	 *
	 *  <p>The implementation must also assign client-specific ID token
	 * signature and encryption JWKs if requested by the
	 * {@link com.nimbusds.openid.connect.sdk.rp.ApplicationType#NATIVE
	 * native} client.
	 *
	 * @param request    As parsed from the HTTP request. Must not be
	 *                   {@code null}.
	 * @param dryRun     If {@code true} does a dry run of the operation
	 *                   without making any changes in the client registry.
	 * @param requestCtx The request context. Must not be {@code null}.
	 *
	 * @return The client registration response.
	 */
	ClientRegistrationResponse registerClient(final OIDCClientRegistrationRequest request,
						  final boolean dryRun,
						  final RequestContext requestCtx);
}
