package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.IDTokenClaimsSpec;
import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.TokensMetadata;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.events.EventDispatcher;
import com.nimbusds.openid.connect.provider.events.SubjectAuthAndConsentEventWithLazySubjectSessionLoading;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.provider.spi.events.SubjectAuthAndConsentEventListener;
import com.nimbusds.openid.connect.provider.sso.NativeClientGroupSSOUtils;
import com.nimbusds.openid.connect.provider.wsb.IDTokenBindingsForWebSessionBootstrap;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecret;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.Objects;
import java.util.function.Supplier;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Abstract base class for grant handlers where the subject was
 * authenticated in a subject (end-user) session at the OpenID provider,
 * such as the authorisation code and CIBA grants.
 */
abstract class SubjectSessionBasedGrantHandler<T extends AuthorizationGrant> extends AbstractGrantHandler<T> {
	
	
	/**
	 * The subject session store.
	 */
	protected final SubjectSessionStore subjectSessionStore;
	
	
	/**
	 * The subject authentication and consent event listener,
	 * {@code null} if none.
	 */
	private final @Nullable SubjectAuthAndConsentEventListener eventListener;
	
	
	/**
	 * Creates a new subject session based grant handler.
	 *
	 * @param authzStore          The authorisation store. Must not be
	 *                            {@code null}.
	 * @param subjectSessionStore The subject session store. Must not be
	 *                            {@code null}.
	 * @param idTokenFactory      The ID Token factory. Must not be
	 *                            {@code null}.
	 * @param eventListener       The authentication and consent events
	 *                            listener, {@code null} if none.
	 */
	SubjectSessionBasedGrantHandler(final AuthorizationStore authzStore,
					final SubjectSessionStore subjectSessionStore,
					final IDTokenFactory idTokenFactory,
					final @Nullable SubjectAuthAndConsentEventListener eventListener) {
		super(authzStore, idTokenFactory);
		// The session store is required, but the event listener may be null.
		this.subjectSessionStore = Objects.requireNonNull(subjectSessionStore);
		this.eventListener = eventListener;
	}
	
	
	/**
	 * Completes the processing of the grant with the tokens issued by
	 * the authorisation store. If the tokens come with a serialised ID
	 * token (created at the authorisation endpoint) it is returned as
	 * is; if they come with an ID token claims spec the ID token is
	 * created now, with the claims from the advanced claims source. The
	 * subject authentication and consent event is fired, with the
	 * subject session loaded only if a listener asks for it.
	 *
	 * @param clientDetails The client details. Must not be {@code null}.
	 * @param tokens        The issued tokens. Must not be {@code null}.
	 * @param deviceSecret  The device secret for native SSO,
	 *                      {@code null} if none.
	 * @param requestCtx    The request context. Must not be
	 *                      {@code null}.
	 *
	 * @return The token response.
	 */
	TokenResponse completeProcess(final ClientDetails clientDetails,
				      final Tokens tokens,
				      final @Nullable DeviceSecret deviceSecret,
				      final RequestContext requestCtx) {
		
		// The client info is dereferenced below without a null check whenever an authorisation is
		// present.
		final OIDCClientInformation clientInfo = clientDetails.getInfo();
		
		// Both values must be read before the metadata is cleared below, or they would be lost.
		AuthorizationRecord authz = TokensMetadata.getAuthorization(tokens);
		final Base64URL sidKey = TokensMetadata.getSubjectSIDKey(tokens);
		
		// The metadata is internal, it must not go into the token response
		TokensMetadata.clear(tokens);
		
		// Without an authorisation record the tokens are returned with no ID token, and no event
		// is fired.
		if (authz == null) {
			return toTokenResponse(tokens, (String) null, deviceSecret);
		}
		
		// Created at the authorisation endpoint (web flow), else null
		String idTokenString = authz.getIDTokenString();
		
		IDTokenClaimsSpec spec = authz.getIDTokenClaimsSpec();
		
		// Null when no access token was issued.
		final Scope scope = tokens.getAccessToken() != null ? tokens.getAccessToken().getScope() : null;
		
		final Subject localSubject = authz.getSubject();
		
		// The session is looked up once at most
		final SubjectSession[] sessionHolder = new SubjectSession[1];
		// A one-element array lets the lambda cache its lookup. The same supplier is shared by the
		// claims factory and the event, so the store is hit at most once for both. With no sid key
		// it always yields null. If the store returns null, the next call looks it up again.
		final Supplier<SubjectSession> sessionSupplier = () -> {
			if (sessionHolder[0] == null && sidKey != null) {
				sessionHolder[0] = subjectSessionStore.get(sidKey, true, requestCtx);
			}
			return sessionHolder[0];
		};
		
		IDTokenClaimsSet claimsSet = null;
		
		// An ID token is built only when none was serialised earlier and a claims spec exists.
		// With neither, the response carries no ID token.
		if (idTokenString == null && spec != null) {
			
			// Binds an ID token for web session bootstrap to the DPoP key / client certificate of the request
			IDTokenBindingsForWebSessionBootstrap.addBindings(spec, requestCtx);
			
			// Native SSO: ds_hash and sid of the device secret
			NativeClientGroupSSOUtils.addDeviceSSOClaims(deviceSecret, clientInfo.getID(), spec);
			
			try {
				claimsSet = getIDTokenFactory().createIDTokenClaimsSet(
					clientInfo,
					spec,
					() -> null,
					sessionSupplier,
					scope,
					requestCtx);
				
				// The claims set is kept for the event. When the ID token came pre-serialised, the
				// event gets a null claims set.
				idTokenString = getIDTokenFactory().createIDToken(claimsSet, localSubject, clientInfo, requestCtx).serialize();
				
			} catch (ClientMetadataConflictException e) {
				// A conflict in the client metadata ends the request with invalid_client; no
				// tokens are returned and no event is fired.
				ProviderLoggers.TOKEN.info("[OP6231]{} Couldn't create ID token: {}: client_id={}", LogUtils.log(requestCtx), e.getMessage(), clientInfo.getID());
				return new TokenErrorResponse(OAuth2Error.INVALID_CLIENT.setDescription("Invalid client: " + e.getMessage()));
			}
		}
		
		// The event needs a local subject; without one it is skipped even if a listener is set.
		if (eventListener != null && localSubject != null) {
			
			eventListener.subjectAuthenticatedAndConsented(
				new SubjectAuthAndConsentEventWithLazySubjectSessionLoading(
					this,
					localSubject,
					clientInfo.getID(),
					claimsSet,
					scope,
					authz.getClaimNames(),
					authz.getData(),
					sessionSupplier),
				EventDispatcher.createEventContext(clientInfo, requestCtx));
		}
		
		return toTokenResponse(tokens, idTokenString, deviceSecret);
	}
}
