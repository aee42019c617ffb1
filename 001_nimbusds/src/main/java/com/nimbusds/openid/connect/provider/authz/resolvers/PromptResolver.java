package com.nimbusds.openid.connect.provider.authz.resolvers;

import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.openid.connect.provider.authz.AlwaysPromptMode;
import com.nimbusds.openid.connect.provider.authz.AuthorizationEndpointConfiguration;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.ResolvedClaimsRequest;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.OIDCError;
import com.nimbusds.openid.connect.sdk.Prompt;
import com.nimbusds.tenants.manager.TenantContext;

import net.jcip.annotations.ThreadSafe;

/**
 * Resolves the OpenID Connect {@code prompt} parameter for authentication
 * and (optionally) for consent.
 */
@ThreadSafe
public final class PromptResolver {


	/**
	 * If {@code true} the OP MUST always send prompt=login to the AS even
	 * when a prompt parameter is not received from the client, or prompt
	 * is set to prompt=consent.
	 */
	protected final boolean alwaysPromptForAuth;


	/**
	 * If {@code true} the OP MUST always display the consent screen even
	 * when a prompt parameter is not received from the client, or prompt
	 * is set to a different value. (Only applies if the OP also asks
	 * consent.)
	 */
	protected final boolean alwaysPromptForConsent;


	/**
	 * The always prompt for authentication mode.
	 */
	protected final AlwaysPromptMode alwaysPromptMode;


	/**
	 * If {@code true} the OP MUST always require and validate the ID
	 * token hint with the {@code prompt=none} parameter.
	 */
	protected final boolean requireIDTokenHintWithPromptNone;


	/**
	 * Creates a new prompt resolver.
	 *
	 * @param alwaysPromptForAuth             {@code true} if the OP
	 *                                        MUST always send
	 *                                        {@code prompt=login} (login)
	 *                                        to the AS even when a
	 *                                        prompt parameter is not
	 *                                        received from the client,
	 *                                        or prompt is set to
	 *                                        {@code prompt=consent}.
	 * @param alwaysPromptForConsent          {@code true} if the OP MUST
	 *                                        always display the consent
	 *                                        screen even when a prompt
	 *                                        parameter is not received
	 *                                        from the client, or prompt
	 *                                        is set to a different
	 *                                        value. Only applies if the
	 *                                        OP also asks consent.)
	 * @param alwaysPromptMode                The always prompt for
	 *                                        authentication mode. Must
	 *                                        not be {@code null}.
	 * @param requireIDTokenHintWithPromptNone {@code true} if OP MUST
	 *                                        always require and
	 *                                        validate the ID token hint
	 *                                        with the
	 *                                        {@code prompt=none}
	 *                                        parameter.
	 */
	public PromptResolver(final boolean alwaysPromptForAuth,
	                      final boolean alwaysPromptForConsent,
	                      final AlwaysPromptMode alwaysPromptMode,
	                      final boolean requireIDTokenHintWithPromptNone) {
		this.alwaysPromptForAuth = alwaysPromptForAuth;
		this.alwaysPromptForConsent = alwaysPromptForConsent;
		// Checked after the two booleans are set, but a throw here still prevents the object from
		// being created.
		if (alwaysPromptMode == null) {
			throw new IllegalArgumentException("The always prompt mode must not be null");
		}
		this.alwaysPromptMode = alwaysPromptMode;
		this.requireIDTokenHintWithPromptNone = requireIDTokenHintWithPromptNone;
	}


	/**
	 * Creates a new prompt resolver from the OpenID Provider settings.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The prompt resolver.
	 */
	public static PromptResolver from(final TenantContext tenantCtx) {

		AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);

		return new PromptResolver(
			config.alwaysPromptForAuth,
			config.alwaysPromptForConsent,
			config.alwaysPromptMode,
			config.requireIDTokenHintWithPromptNone
		);
	}


	/**
	 * Checks if the request has the prompt parameter set to the
	 * {@code none} value.
	 *
	 * @param authzRequest The authorisation request. Must not be
	 *                     {@code null}.
	 *
	 * @return {@code true} if the request includes prompt=none, else
	 *         {@code false}.
	 */
	public static boolean isPromptNone(final AuthorizationRequest authzRequest) {

		return authzRequest.getPrompt() != null && authzRequest.getPrompt().contains(Prompt.Type.NONE);
	}


	/**
	 * Checks the subject authentication from an authorisation request
	 * with the prompt parameter set to the {@code none} value. Throws a
	 * "login_required" (Subject not logged in) error if a subject
	 * authentication is required.
	 *
	 * @param authzRequest       The authorisation request. Must not be
	 *                           {@code null}.
	 * @param subjectAuthRequest The pending subject authentication
	 *                           request, {@code null} if none.
	 *
	 * @throws GeneralException Thrown on a prompt none violation.
	 */
	public void checkSubjectAuthenticationOnPromptNone(final AuthorizationRequest authzRequest,
							   final SubjectAuthenticationRequest subjectAuthRequest)
		throws GeneralException {

		if (authzRequest.getPrompt() == null) {
			// No prompt parameter
			return;
		}

		if (! authzRequest.getPrompt().contains(Prompt.Type.NONE)) {
			// Not a prompt=none request
			return;
		}

		// A plain OAuth 2.0 request can never supply the hint, so with this setting it always
		// fails a prompt=none check.
		if (requireIDTokenHintWithPromptNone &&
			(! (authzRequest instanceof AuthenticationRequest) || ((AuthenticationRequest)authzRequest).getIDTokenHint() == null)) {
			throw new GeneralException(
				"ID token hint required with prompt none",
				OAuth2Error.INVALID_REQUEST.appendDescription(": id_token_hint required with prompt none"),
				authzRequest.getClientID(),
				authzRequest.getRedirectionURI(),
				authzRequest.impliedResponseMode(),
				authzRequest.getState()
			);
		}

		// A pending subject authentication means the user must log in, which prompt=none forbids.
		if (subjectAuthRequest != null) {

			// This exception applies only when always-prompt is on and its mode is not
			// PROMPT_NONE_WITH_INTERACTION_ERRORS.
			if (alwaysPromptForAuth && ! AlwaysPromptMode.PROMPT_NONE_WITH_INTERACTION_ERRORS.equals(alwaysPromptMode)) {
				// OK, auth and consent UI will always be shown
				return;
			}

			throw new GeneralException(
				"Subject not logged in",
				OIDCError.LOGIN_REQUIRED,
				authzRequest.getClientID(),
				authzRequest.getRedirectionURI(),
				authzRequest.impliedResponseMode(),
				authzRequest.getState()
			);
		}
	}


	/**
	 * Checks if the consent prompt can be bypassed based on the OP
	 * configuration, the prompt request parameter, the requested scope
	 * and claims and the consented scope and claims.
	 *
	 * @param prompt        The prompt request parameter.
	 * @param scopeRequest  The resolved requested and consented scope.
	 * @param claimsRequest The resolved requested and consented claims.
	 *
	 * @return {@code true} the consent prompt can be bypassed, else
	 *         {@code false}.
	 */
	public boolean bypassConsentPrompt(final Prompt prompt,
					   final ResolvedScopeRequest scopeRequest,
					   final ResolvedClaimsRequest claimsRequest) {

		if (alwaysPromptForConsent) {
			return false;
		}

		if (prompt != null && prompt.contains(Prompt.Type.CONSENT)) {
			return false;
		}

		// When nothing is newly requested and nothing is consented, for example an empty requested
		// scope, the prompt is still shown.
		if (scopeRequest.noNewlyRequestedScopeValues() && scopeRequest.consentedScope().isEmpty()) {
			return false;
		}

		// The prompt is skipped only when neither new scope values nor new claims are requested.
		return scopeRequest.noNewlyRequestedScopeValues() && claimsRequest.noNewlyRequestedClaims();
	}
}
