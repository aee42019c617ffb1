package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.JWTBearerGrant;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.clientauth.ClientType;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.endpoints.TokenEndpointResolver;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.grants.SelfIssuedJWTGrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.ThirdPartyJWTGrantHandler;
import com.nimbusds.openid.connect.provider.token.ExtractedTokenRequestParameters;
import com.nimbusds.openid.connect.provider.token.grants.validators.ExpectedAssertionAudience;
import com.nimbusds.openid.connect.provider.token.grants.validators.JWTGrantValidator;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.text.ParseException;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Delegating JWT bearer grant handler. An assertion issued by a registered
 * client, the requesting one or, if the requester didn't identify itself,
 * the one named by the issuer, is verified with the client's registered
 * keys and handed to the self-issued grant handler SPI; any other assertion
 * has its claims verified and is handed to the third-party grant handler
 * SPI.
 */
@ThreadSafe
public class DelegatingJWTGrantHandler extends DelegatingAssertionGrantHandler<JWTBearerGrant> {
	
	
	/**
	 * The self-issued JWT bearer grant handler SPI, {@code null} if not
	 * available.
	 */
	private final @Nullable SelfIssuedJWTGrantHandler selfIssuedGrantHandler;
	
	
	/**
	 * The third-party JWT bearer grant handler SPI, {@code null} if not
	 * available.
	 */
	private final @Nullable ThirdPartyJWTGrantHandler thirdPartyGrantHandler;
	
	
	/**
	 * The JWT grant validator.
	 */
	private final JWTGrantValidator validator = new JWTGrantValidator();
	
	
	/**
	 * Creates a new delegating JWT bearer grant handler.
	 *
	 * @param tokenEndpointResolver  The token endpoint resolver. Must not
	 *                               be {@code null}.
	 * @param clientReg              The client registry. Must not be
	 *                               {@code null}.
	 * @param authzStore             The authorisation store. Must not be
	 *                               {@code null}.
	 * @param idTokenFactory         The ID token factory. Must not be
	 *                               {@code null}.
	 * @param selfIssuedGrantHandler The self-issued JWT bearer grant
	 *                               handler SPI, {@code null} if not
	 *                               available.
	 * @param thirdPartyGrantHandler The third-party JWT bearer grant
	 *                               handler SPI, {@code null} if not
	 *                               available.
	 */
	public DelegatingJWTGrantHandler(final TokenEndpointResolver tokenEndpointResolver,
					 final ReadOnlyClientRegistry clientReg,
					 final AuthorizationStore authzStore,
					 final IDTokenFactory idTokenFactory,
					 final @Nullable SelfIssuedJWTGrantHandler selfIssuedGrantHandler,
					 final @Nullable ThirdPartyJWTGrantHandler thirdPartyGrantHandler) {
		// Both SPIs go to the base class, so the handler counts as available if either one is
		// present.
		super(tokenEndpointResolver, clientReg, authzStore, idTokenFactory, selfIssuedGrantHandler, thirdPartyGrantHandler);
		this.selfIssuedGrantHandler = selfIssuedGrantHandler;
		this.thirdPartyGrantHandler = thirdPartyGrantHandler;
	}
	
	
	@Override
	public TokenResponse process(final JWTBearerGrant grant,
				     final ExtractedTokenRequestParameters tokenRequestParams,
				     final ClientDetails clientDetails,
				     final RequestContext requestCtx) {
		
		if (! isAvailable()) {
			return createTokenErrorResponseForUnavailable(GrantType.JWT_BEARER);
		}
		
		JWT jwt = grant.getJWTAssertion();
		
		JWTClaimsSet claimsSet;
		try {
			claimsSet = jwt.getJWTClaimsSet();
		} catch (ParseException e) {
			// A JWT whose claims can't be parsed and one with no claims set are both rejected as
			// invalid_grant.
			claimsSet = null;
		}
		
		if (claimsSet == null) {
			return invalidGrant("Invalid JWT assertion claims", requestCtx);
		}
		
		// Both the token endpoint URI and the issuer are given to the audience check.
		ExpectedAssertionAudience expAud = new ExpectedAssertionAudience(
			getTokenEndpointResolver().resolveTokenEndpointURI(requestCtx.getIssuer()),
			requestCtx.getIssuer());
		
		// Null for an unidentified client
		OIDCClientInformation clientInfo = clientDetails.getInfo();
		
		// An authenticated client is used as is. Only for an unidentified requester is the iss
		// claim looked up as a client ID.
		OIDCClientInformation issuerClientInfo = clientInfo;
		if (issuerClientInfo == null && claimsSet.getIssuer() != null) {
			issuerClientInfo = getClientRegistry().getClient(new ClientID(claimsSet.getIssuer()), requestCtx);
		}
		
		try {
			// The self-issued path needs iss to equal the client's ID. An authenticated client
			// whose ID differs from iss falls through to the third-party route.
			if (selfIssuedGrantHandler != null && issuerClientInfo != null && issuerClientInfo.getID().getValue().equals(claimsSet.getIssuer())) {
				
				// validateSelfIssued takes a SignedJWT, so plain and encrypted JWTs are rejected
				// before any validation.
				if (! (jwt instanceof SignedJWT)) {
					return invalidGrant("The JWT assertion must be signed", requestCtx);
				}
				
				validator.validateSelfIssued((SignedJWT) jwt, expAud, issuerClientInfo);
				
				// This check runs after validation, so an assertion with a bad signature gets
				// invalid_grant even when the grant type isn't registered.
				if (! issuerClientInfo.getMetadata().getGrantTypes().contains(GrantType.JWT_BEARER)) {
					ProviderLoggers.TOKEN.info("[OP6018]{} Unauthorized client: grant_type={} not registered for client_id={}", LogUtils.log(requestCtx), GrantType.JWT_BEARER, issuerClientInfo.getID());
					return new TokenErrorResponse(OAuth2Error.UNAUTHORIZED_CLIENT.appendDescription(": The grant type is not registered for the client"));
				}
				
				return processSPIResponse(
					issuerClientInfo,
					selfIssuedGrantHandler.processSelfIssuedGrant(
						claimsSet,
						tokenRequestParams,
						issuerClientInfo.getID(),
						issuerClientInfo.getOIDCMetadata(),
						new DefaultGrantHandlerContext(requestCtx)),
					requestCtx);
			}
			
			// With no third-party SPI, any assertion that missed the self-issued path is rejected.
			if (thirdPartyGrantHandler == null) {
				return invalidGrant("Invalid JWT assertion issuer", requestCtx);
			}
			
			// Only the claims set is verified here. The SPI receives the whole JWT.
			validator.verify(claimsSet, expAud);
			
			// Client ID and metadata are null for an unidentified requester. The confidential flag
			// follows the client authentication type.
			return processSPIResponse(
				thirdPartyGrantHandler.processThirdPartyGrant(
					jwt,
					tokenRequestParams,
					clientInfo != null ? clientInfo.getID() : null,
					ClientType.CONFIDENTIAL.equals(clientDetails.getType()),
					clientInfo != null ? clientInfo.getOIDCMetadata() : null,
					new DefaultGrantHandlerContext(requestCtx)),
				requestCtx);
			
		} catch (BadJOSEException e) {
			// JOSE validation failures map to invalid_grant with the exception message as
			// description. SPI GeneralExceptions keep their own error.
			return invalidGrant("Invalid JWT assertion: " + e.getMessage(), requestCtx);
		} catch (GeneralException e) {
			return toTokenResponse(e);
		}
	}
	
	
	/**
	 * Logs and returns an {@code invalid_grant} error response.
	 *
	 * @param message    The error message. Must not be {@code null}.
	 * @param requestCtx The request context. Must not be {@code null}.
	 *
	 * @return The token error response.
	 */
	private static TokenErrorResponse invalidGrant(final String message, final RequestContext requestCtx) {
		
		// Logged at info level with the request context. The same message becomes the error
		// description returned to the client.
		ProviderLoggers.TOKEN.info("[OP6017]{} {}", LogUtils.log(requestCtx), message);
		return new TokenErrorResponse(OAuth2Error.INVALID_GRANT.setDescription(message));
	}
}
