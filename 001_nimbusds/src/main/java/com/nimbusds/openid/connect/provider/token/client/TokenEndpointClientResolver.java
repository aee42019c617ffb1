package com.nimbusds.openid.connect.provider.token.client;

import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.clientauth.ClientAuthenticator;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.clientauth.ClientResolver;
import com.nimbusds.openid.connect.provider.clientauth.ClientType;
import com.nimbusds.openid.connect.provider.clientauth.RandomClientAuthenticationID;
import com.nimbusds.openid.connect.provider.clientauth.SanitizedInvalidClientException;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationID;
import com.nimbusds.tenants.manager.utils.LogUtils;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.util.Supplier;

/**
 * Resolves client authentications to the token endpoint.
 */
@ThreadSafe
public class TokenEndpointClientResolver extends ClientResolver {
	
	
	/**
	 * Creates a new token endpoint client resolver.
	 *
	 * @param clientReg         The read-only client registry, must not
	 *                          be {@code null}.
	 * @param clientAuthenticator The client authenticator, must not be
	 *                          {@code null}.
	 */
	public TokenEndpointClientResolver(final ReadOnlyClientRegistry clientReg,
					   final ClientAuthenticator clientAuthenticator) {
		
		// The null and the two true flags are passed to the shared resolver as they stand; their
		// meaning belongs to ClientResolver and is not restated here.
		super(clientReg, null, clientAuthenticator, true, true);
	}
	
	
	/**
	 * Resolves the client details of the specified request. If the
	 * client authentication fails appropriate log entries and an
	 * {@code invalid_client} exception thrown.
	 *
	 * @param tokenRequest The token request to resolve the client for.
	 *                     Must not be {@code null}.
	 * @param requestCtx   The HTTP request and response as request
	 *                     context.
	 *
	 * @return The client details.
	 *
	 * @throws SanitizedInvalidClientException Client authentication error,
	 *                                         with a sanitised error
	 *                                         object not exposing the
	 *                                         cause.
	 */
	public ClientDetails resolve(final TokenRequest tokenRequest,
				     final RequestContext requestCtx)
		throws SanitizedInvalidClientException {

		// A fresh random ID per call ties every log line of this one authentication attempt
		// together, and it is the only detail the sanitised exception carries back.
		ClientAuthenticationID clientAuthID = new RandomClientAuthenticationID();

		// The client ID is taken from the token request itself, so clients that send no
		// authentication still resolve, as UNIDENTIFIED.
		ClientDetails clientDetails = resolve(new TokenEndpointClientIDResolver(tokenRequest), tokenRequest.getClientAuthenticationCandidates(), clientAuthID, requestCtx, ProviderLoggers.TOKEN);

		// An unidentified client is rejected only when the grant type demands a client ID; other
		// grants let it through and return the UNIDENTIFIED details.
		if (ClientType.UNIDENTIFIED.equals(clientDetails.getType()) && tokenRequest.getAuthorizationGrant().getType().requiresClientID()) {
			// Suppliers defer building the log arguments until the info level is actually enabled.
			ProviderLoggers.TOKEN.info("[OP6202]{} Invalid client: Client didn't identify itself: grant_type={} client_auth_id={}", new Supplier[]{() -> LogUtils.log(requestCtx), tokenRequest.getAuthorizationGrant()::getType, clientAuthID::getValue});
			throw new SanitizedInvalidClientException(clientAuthID);
		}

		return clientDetails;
	}
}
