package com.nimbusds.openid.connect.provider.authz;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.AuthorizationErrorResponse;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.AuthorizationResponse;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.openid.connect.provider.authz.jarm.JARMFactory;
import com.nimbusds.openid.connect.provider.authz.messages.out.DecoratedAuthorizationResponse;
import com.nimbusds.openid.connect.provider.authz.messages.out.MessageWithDetails;
import com.nimbusds.openid.connect.provider.authz.messages.out.NonRedirectingError;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.tenants.manager.TenantContext;

import java.net.URI;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorization response factory.
 */
@ThreadSafe
class AuthorizationResponseFactory {
	
	
	// JARM factory
	private final JARMFactory jarmFactory;

	// Session store
	private final SubjectSessionStore subjectSessionStore;
	
	
	/**
	 * Creates a new authorisation response factory.
	 *
	 * @param jarmFactory      The JWT secured authorisation response
	 *                         mode (JARM) factory. Must not be
	 *                         {@code null}.
	 * @param subjectSessionStore The subject session store. Must not
	 *                            be {@code null}.
	 */
	AuthorizationResponseFactory(final JARMFactory jarmFactory,
				     final SubjectSessionStore subjectSessionStore) {
		
		// Fails fast at construction rather than at the first response.
		this.jarmFactory = Objects.requireNonNull(jarmFactory);
		this.subjectSessionStore = Objects.requireNonNull(subjectSessionStore);
		
	}


	/**
	 * Composes an error response message.
	 *
	 * @param e                          The general exception
	 *                                   encapsulating an error. Must
	 *                                   not be {@code null}. To get a
	 *                                   redirectable response it must
	 *                                   have a non-{@code null}
	 *                                   {@link
	 *                                   GeneralException#getRedirectionURI()
	 *                                   redirection URI}, otherwise
	 *                                   the response will be
	 *                                   non-redirectable.
	 * @param newSubjectSessionCreated   {@code true} if a new subject
	 *                                   session has been created.
	 * @param subjectSessionEntry        The subject session entry of
	 *                                   the authenticated End-User.
	 *                                   Must not be {@code null} if
	 *                                   {@code newSubjectSessionCreated}
	 *                                   is {@code true}.
	 * @param clientInfo                 The validated client
	 *                                   information for redirectable
	 *                                   responses. For
	 *                                   non-redirectable responses
	 *                                   this parameter will be
	 *                                   {@code null}
	 * @param data                       Optional miscellaneous data
	 *                                   to be passed in the response
	 *                                   context, {@code null} if not
	 *                                   specified.
	 * @param tenantCtx                  The tenant context to lookup
	 *                                   configuration. Must not be
	 *                                   {@code null}.
	 *
	 * @return The authorization response message.
	 */
	MessageWithDetails composeErrorResponse(final GeneralException e,
						final boolean newSubjectSessionCreated,
						final Map.Entry<SID,SubjectSession> subjectSessionEntry,
						final @Nullable OIDCClientInformation clientInfo,
						final @Nullable JSONObject data,
						final TenantContext tenantCtx) {

		// An error can be redirected back to the client only when client info, an error object and
		// a redirection URI are all known. Otherwise a non-redirecting error is returned.
		if (clientInfo != null &&
		    e.getErrorObject() != null &&
		    e.getRedirectionURI() != null) {

			ErrorObject errorObject;

			// A description already set is kept. Otherwise the exception message is used as the
			// description, and the returned object is the one sent.
			if (e.getErrorObject().getDescription() != null) {
				errorObject = e.getErrorObject();
			} else {
				errorObject = e.getErrorObject().setDescription(e.getMessage());
			}

			return composeErrorResponse(errorObject,
					e.getRedirectionURI(),
					e.getState(),
					e.getResponseMode(),
					newSubjectSessionCreated,
					subjectSessionEntry,
					clientInfo,
					data,
					tenantCtx);
		}

		AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);
		// The subject session entry is exposed only when the tenant configuration asks for it.
		return new NonRedirectingError(
				e,
				config.includeSubjectSessionInFinalResponse ? subjectSessionEntry : null,
				data);
	}
	
	
	/**
	 * Composes a redirectable error response message.
	 *
	 * @param errorObject                The error object to pass to
	 *                                   the redirection URI. Must not
	 *                                   be {@code null}.
	 * @param redirectURI                The redirection URI. Must not
	 *                                   be {@code null}.
	 * @param state                      The original authorisation
	 *                                   request state, {@code null} if
	 *                                   none was specified.
	 * @param responseMode               The response mode. Must not
	 *                                   be {@code null}.
	 * @param newSubjectSessionCreated   {@code true} if a new subject
	 *                                   session has been created.
	 * @param subjectSessionEntry        The subject session entry of
	 *                                   the authenticated End-User.
	 *                                   Must not be {@code null} if
	 *                                   {@code newSubjectSessionCreated}
	 *                                   is {@code true}.
	 * @param clientInfo                 The validated client
	 *                                   information. Must not be
	 *                                   {@code null}.
	 * @param data                       Optional miscellaneous data
	 *                                   to be passed in the response
	 *                                   context, {@code null} if not
	 *                                   specified.
	 * @param tenantCtx                  The tenant context to lookup
	 *                                   configuration. Must not be
	 *                                   {@code null}.
	 *
	 * @return The authorization response message.
	 */
	DecoratedAuthorizationResponse composeErrorResponse(final ErrorObject errorObject,
							    final URI redirectURI,
							    final @Nullable State state,
							    final ResponseMode responseMode,
							    final boolean newSubjectSessionCreated,
							    final Map.Entry<SID,SubjectSession> subjectSessionEntry,
							    final OIDCClientInformation clientInfo,
							    final @Nullable JSONObject data,
							    final TenantContext tenantCtx) {

		// Both values are used to build and seal the response, so neither may be null.
		assert responseMode != null;
		assert clientInfo != null;

		AuthorizationResponse authzResponse = new AuthorizationErrorResponse(
				redirectURI,
				errorObject,
				state,
				tenantCtx.getIssuer(),
				responseMode);

		// Seal with JARM and switch to response JWT
		authzResponse = jarmFactory.applyOptionalJARM(authzResponse, clientInfo, tenantCtx);

		// Only a newly created session passes its SID on, and the key is taken only if an entry is
		// present. The session entry and client info are each included only when configured.
		AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);
		return new DecoratedAuthorizationResponse(
				authzResponse,
				newSubjectSessionCreated && subjectSessionEntry != null ? subjectSessionEntry.getKey() : null,
				config.includeSubjectSessionInFinalResponse ? subjectSessionEntry : null,
				config.includeClientInfoInFinalResponse ? clientInfo : null,
				data);
	}


	/**
	 * Composes an authorization response message.
	 *
	 * @param authzRequest      The authorization request. Must not be
	 *                          {@code null}.
	 * @param clientInfo        The information for the requesting 
	 *                          client. Must not be {@code null}.
	 * @param subjectSID        The subject session identifier. Must
	 *                          not be {@code null}.
	 * @param includeSubjectSID {@code true} to include it in the
	 *                          final response.
	 * @param subjectSession    The subject session, {@code null} to
	 *                          look it up in the session store.
	 * @param securityObjects   The generated security objects. Must
	 *                          not be {@code null}.
	 * @param sessionState      The session state, to be used by a
	 *                          RP-frame JavaScript to detect changes
	 *                          in the End-User's login status at the
	 *                          OpenID Provider. {@code null} if none.
	 * @param data              Optional miscellaneous data to be
	 *                          passed in the response context,
	 *                          {@code null} if not specified.
	 * @param tenantCtx         The tenant context to lookup
	 *                          configuration. Must not be
	 *                          {@code null}.
	 *
	 * @return The authorization response message.
	 */
	DecoratedAuthorizationResponse composeAuthorizationResponse(final AuthorizationRequest authzRequest,
								    final OIDCClientInformation clientInfo,
								    final SID subjectSID,
								    final boolean includeSubjectSID,
								    final @Nullable SubjectSession subjectSession,
								    final OIDCSecurityObjects securityObjects,
								    final @Nullable State sessionState,
								    final @Nullable JSONObject data,
								    final TenantContext tenantCtx) {

		// This could be the pre-registered redirect_uri
		URI redirectURI = authzRequest.getRedirectionURI() != null
			? authzRequest.getRedirectionURI()
			: clientInfo.getMetadata().getRedirectionURI();
			
		// Prepare OpenID authz success response
		AuthorizationResponse authzResponse = new AuthenticationSuccessResponse(
			redirectURI,
			securityObjects.getAuthorizationCode(),
			securityObjects.getIDToken(),
			securityObjects.getAccessToken(),
			authzRequest.getState(),
			sessionState,
			tenantCtx.getIssuer(),
			authzRequest.impliedResponseMode());

		// Seal with JARM and switch to response JWT
		authzResponse = jarmFactory.applyOptionalJARM(authzResponse, clientInfo, tenantCtx);

		// The configuration is looked up per call, so each tenant's settings apply to its own
		// responses.
		AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);
		Map.Entry<SID, SubjectSession> sessionEntry = null;
		// The session entry is resolved only when the configuration asks for it, which avoids a
		// store lookup otherwise.
		if (config.includeSubjectSessionInFinalResponse) {
			if (subjectSession != null) {
				// A session supplied by the caller is paired with its SID directly, avoiding a
				// store read.
				sessionEntry = new ImmutablePair<>(subjectSID, subjectSession);
			} else {
				sessionEntry = subjectSessionStore.getEntry(subjectSID, true, tenantCtx);
			}
		}

		// The SID is returned only when the caller requests it, independently of whether the
		// session entry is included.
		return new DecoratedAuthorizationResponse(
				authzResponse,
				includeSubjectSID ? subjectSID : null,
				sessionEntry,
				config.includeClientInfoInFinalResponse ? clientInfo : null,
				data);
	}
}
