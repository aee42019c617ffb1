package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.common.id.SID;
import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.client.ClientType;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.provider.spi.grants.AccessTokenSpec;
import com.nimbusds.openid.connect.provider.spi.grants.ClaimsSpec;
import com.nimbusds.openid.connect.provider.spi.grants.GrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.IDTokenSpec;
import com.nimbusds.openid.connect.provider.spi.grants.SubjectAuthorization;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Abstract base class for grant handlers that delegate the grant
 * authorisation to one or more plugged-in grant handlers (SPI).
 */
public abstract class DelegatingGrantHandler<T extends AuthorizationGrant> extends AbstractGrantHandler<T> {
	
	
	/**
	 * The available grant handler SPI implementations, empty if none.
	 */
	private final GrantHandler[] grantHandlerSPIs;
	
	
	/**
	 * Creates a new delegating grant handler.
	 *
	 * @param authzStore      The authorisation store. Must not be
	 *                        {@code null}.
	 * @param idTokenFactory  The ID Token factory. Must not be
	 *                        {@code null}.
	 * @param grantHandlerSPI The grant handler SPI implementations,
	 *                        {@code null} elements for those not
	 *                        available.
	 */
	DelegatingGrantHandler(final AuthorizationStore authzStore,
			       final IDTokenFactory idTokenFactory,
			       final @Nullable GrantHandler... grantHandlerSPI) {
		
		super(authzStore, idTokenFactory);
		
		// A null array and null elements are both dropped, so grantHandlerSPIs is never null. Its
		// length counts only available SPIs: passing (spiA, null) gives length 1.
		if (grantHandlerSPI == null) {
			this.grantHandlerSPIs = new GrantHandler[0];
		} else {
			this.grantHandlerSPIs = Arrays.stream(grantHandlerSPI)
				.filter(Objects::nonNull)
				.toArray(GrantHandler[]::new);
		}
	}
	
	
	/**
	 * Returns {@code true} if at least one grant handler SPI
	 * implementation is available.
	 *
	 * @return {@code true} if available, else {@code false}.
	 */
	public boolean isAvailable() {
		// A single present SPI is enough. For a handler given two SPIs, either one alone makes it
		// available.
		return grantHandlerSPIs.length > 0;
	}
	
	
	/**
	 * Creates a token error response for a grant type for which no
	 * grant handler SPI implementation is available.
	 *
	 * @param grantType The grant type. Must not be {@code null}.
	 *
	 * @return The {@code unsupported_grant_type} token error response.
	 */
	static TokenErrorResponse createTokenErrorResponseForUnavailable(final GrantType grantType) {
		
		// The description carries the grant type value, for example "Unsupported grant type:
		// client_credentials".
		return new TokenErrorResponse(OAuth2Error.UNSUPPORTED_GRANT_TYPE
			.setDescription("Unsupported grant type: " + grantType.getValue()));
	}
	
	
	/**
	 * Creates a new authorisation from the specified grant handler
	 * response, with the required fields and the access token, claims
	 * and data settings.
	 *
	 * @param issuer         The issuer. Must not be {@code null}.
	 * @param clientID       The client ID. Must not be {@code null}.
	 * @param handlerResponse The grant handler response. Must not be
	 *                        {@code null}.
	 *
	 * @return The authorisation.
	 */
	Authorization createAuthorization(final Issuer issuer,
					  final ClientID clientID,
					  final SubjectAuthorization handlerResponse) {
		
		AccessTokenSpec atSpec = handlerResponse.getAccessTokenSpec();
		
		Authorization authz;
		
		// Without an impersonated subject, the authenticated subject is the authorisation subject
		// and no actor is set.
		if (atSpec.getImpersonatedSubject() == null) {
			authz = new Authorization(handlerResponse.getSubject(), clientID);
		} else {
			// The impersonated subject becomes the subject, the
			// authenticated one the actor (RFC 8693)
			authz = new Authorization(atSpec.getImpersonatedSubject(), clientID);
			authz.setActor(new Actor(handlerResponse.getSubject()));
		}
		
		authz.setIssuer(issuer);
		authz.setScope(handlerResponse.getScope());
		
		authz.setAccessTokenLifetime(atSpec.getLifetime());
		authz.setAccessTokenEncoding(atSpec.getEncoding());
		// An absent JWS algorithm is stored as null and an absent encryption flag as false, so no
		// Optional reaches the authorisation.
		authz.setAccessTokenJWSAlg(atSpec.getJWSAlg().orElse(null));
		authz.setIssuesEncryptedAccessToken(atSpec.getEncryptSelfContained().orElse(false));
		authz.setAccessTokenSubjectType(atSpec.getSubjectType());
		authz.setAudienceList(atSpec.getAudience());
		
		ClaimsSpec claimsSpec = handlerResponse.getClaimsSpec();
		
		// Claims to release at the UserInfo endpoint; those for the
		// ID token are sourced when the ID token is created
		if (ClaimsTransport.USERINFO.equals(claimsSpec.getTransport()) && ! claimsSpec.getNames().isEmpty()) {
			// Copied into a new set, so the authorisation doesn't share the SPI's set. An empty
			// name set leaves claim names unset.
			authz.setClaimNames(new HashSet<>(claimsSpec.getNames()));
		}
		
		// Locales, claims data and preset UserInfo claims are set whatever the claims transport.
		authz.setClaimsLocales(claimsSpec.getLocales());
		authz.setClaimsData(claimsSpec.getData());
		authz.setPresetUserInfoClaims(claimsSpec.getPresetUserInfoClaims());
		
		authz.setData(handlerResponse.getData());
		
		return authz;
	}
	
	
	/**
	 * Creates an ID token if one is requested in the specified grant
	 * handler response.
	 *
	 * @param clientInfo             The client information. Must not be
	 *                               {@code null}.
	 * @param handlerResponse        The grant handler response. Must not
	 *                               be {@code null}.
	 * @param subjectSessionIDSupplier Supplier of the subject session ID,
	 *                               or of {@code null} if none.
	 * @param subjectSessionSupplier Supplier of the subject session, or
	 *                               of {@code null} if none.
	 * @param claimsSetCustomizer    Optional customiser of the final ID
	 *                               token claims set, {@code null} if
	 *                               none.
	 * @param requestCtx             The request context. Must not be
	 *                               {@code null}.
	 *
	 * @return The ID token, {@code null} if none is issued.
	 */
	@Nullable JWT createIDToken(final OIDCClientInformation clientInfo,
				    final SubjectAuthorization handlerResponse,
				    final Supplier<SID> subjectSessionIDSupplier,
				    final Supplier<SubjectSession> subjectSessionSupplier,
				    final @Nullable Consumer<IDTokenClaimsSet> claimsSetCustomizer,
				    final RequestContext requestCtx) {
		
		IDTokenSpec idTokenSpec = handlerResponse.getIDTokenSpec();
		
		// With no ID token spec, or issue() false, null is returned and no ID token factory call
		// is made.
		if (idTokenSpec == null || ! idTokenSpec.issue()) {
			return null;
		}
		
		ClaimsSpec claimsSpec = handlerResponse.getClaimsSpec();
		
		// Claim names reach the ID token only with ID_TOKEN transport. Otherwise null is passed
		// here, and USERINFO names are stored by createAuthorization.
		Set<String> idTokenClaimNames = ClaimsTransport.ID_TOKEN.equals(claimsSpec.getTransport()) ? claimsSpec.getNames() : null;
		
		Subject subject = handlerResponse.getSubject();
		
		try {
			// Each supplier is called exactly once, here. processSPIResponse passes suppliers that
			// return null, so the claims set is then built without a session or session ID.
			IDTokenClaimsSet claimsSet = getIDTokenFactory().createIDTokenClaimsSet(
				clientInfo,
				subjectSessionIDSupplier.get(),
				// The subject is authenticated by the grant itself, now
				new SubjectAuthentication(subject, Instant.now(), null, null),
				idTokenSpec.getImpersonatedSubject(),
				idTokenSpec.getLifetime(),
				false,
				false,
				null,
				null,
				null,
				null,
				idTokenClaimNames,
				claimsSpec.getLocales(),
				claimsSpec.getPresetIDTokenClaims(),
				claimsSpec.getData(),
				subjectSessionSupplier.get(),
				handlerResponse.getScope(),
				requestCtx);
			
			// The customiser runs on the finished claims set before the token is created from it,
			// so its changes end up in the ID token.
			if (claimsSetCustomizer != null) {
				claimsSetCustomizer.accept(claimsSet);
			}
			
			// The authenticated subject is passed here. The impersonated subject from the spec
			// went into the claims set only.
			return getIDTokenFactory().createIDToken(claimsSet, subject, clientInfo, requestCtx);
			
		} catch (ClientMetadataConflictException e) {
			// A client metadata conflict is logged with the client ID and rethrown as
			// ProviderException, not turned into a token error response.
			ProviderLoggers.TOKEN.error("[OP6230]{} Couldn't create ID token: {}: client_id={}", LogUtils.log(requestCtx), e.getMessage(), clientInfo.getID());
			throw new ProviderException("Couldn't create ID token: " + e.getMessage(), e);
		}
	}
	
	
	/**
	 * Processes a response from an external OAuth 2.0 grant
	 * processing SPI. Issues access and refresh tokens.
	 *
	 * @param clientInfo   The OAuth 2.0 client information. Not
	 *                     {@code null}.
	 * @param authzResponse The authorisation response with the
	 *                     external SPI parameters. Not {@code null}.
	 * @param requestCtx   The HTTP request and response context. Not
	 *                     {@code null}.
	 *
	 * @return The access token response, with ID Token if one was
	 *         created.
	 */
	AccessTokenResponse processSPIResponse(final OIDCClientInformation clientInfo,
					       final SubjectAuthorization authzResponse,
					       final RequestContext requestCtx) {
		
		// The SPI result becomes a stored authorisation before any tokens exist, so the issued
		// tokens are backed by a store record.
		Authorization authz = createAuthorization(
			requestCtx.getIssuer(),
			clientInfo.getID(),
			authzResponse);

		// SPI-issued tokens are flagged as non-confidential-client bound according to the
		// client type.
		Tokens tokenPair = getAuthorizationStore().putAndGetTokens(
			authz,
			new TokenBinding(requestCtx.getClientX509CertificateConfirmation(), requestCtx.getJWKThumbprintConfirmationForVerifiedDPoP(), ClientType.PUBLIC.equals(clientInfo.inferClientType())),
			new TokenEncoderSPIContext(clientInfo, getAdvancedClaimsSource()),
			requestCtx);

		// No session or extra claims are provided to the ID token here; the factory decides
		// whether one is issued at all.
		JWT idToken = createIDToken(clientInfo, authzResponse, () -> null, () -> null, null, requestCtx);
		
		// A null ID token gives a plain OAuth response via the overload chain.
		return toTokenResponse(tokenPair, idToken);
	}
}
