package com.nimbusds.openid.connect.provider.wsb;

import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.impl.revocation.TokenRevocationCheck;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.Token;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.oauth2.sdk.token.TokenTypeURI;
import com.nimbusds.oauth2.sdk.tokenexchange.TokenExchangeGrant;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenValidator;
import com.nimbusds.openid.connect.provider.idtoken.SubjectCodec;
import com.nimbusds.openid.connect.provider.spi.grants.AccessTokenSpec;
import com.nimbusds.openid.connect.provider.spi.grants.ClaimsSpec;
import com.nimbusds.openid.connect.provider.spi.grants.TokenExchangeAuthorization;
import com.nimbusds.openid.connect.provider.spi.grants.TokenRequestParameters;
import com.nimbusds.openid.connect.provider.token.grants.IDTokenValidatorForTokenExchange;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.id.InvalidPairwiseSubjectException;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Web session bootstrap token exchange grant handler.
 */
public class WebSessionBootstrapTokenExchangeGrantHandler {


        /**
         * The ID token validator for tokens received at the token exchange
         * endpoint.
         */
        private final IDTokenValidatorForTokenExchange idTokenValidatorForTokenExchange;


        /**
	 * The authorisation store.
	 */
	private final AuthorizationStore authzStore;


        /**
         * Creates a new web session bootstrap token exchange grant
         * handler.
         *
         * @param idTokenValidator The ID token validator. Must not be
         *                         {@code null}.
         * @param authzStore       The authorisation store. Must not be
         *                         {@code null}.
         */
        public WebSessionBootstrapTokenExchangeGrantHandler(final IDTokenValidator idTokenValidator,
							    final AuthorizationStore authzStore) {
                // The validator is wrapped specifically for ID tokens presented as the subject
                // token in token exchange.
                idTokenValidatorForTokenExchange = new IDTokenValidatorForTokenExchange(idTokenValidator, true);
		this.authzStore = Objects.requireNonNull(authzStore);
	}


	/**
	 * Returns {@code true} if this handler is applicable for the
	 * specified token exchange grant.
	 *
	 * @param tokenExchangeGrant The token exchange grant. Must not be
	 *                           {@code null}.
	 * @param requestedScope     The requested scope, {@code null} if
	 *                           not specified.
	 * @param tenantCtx          The tenant context. Must not be
	 *                           {@code null}.
	 *
	 * @return {@code true} if this handler can be applied, else
	 *         {@code false}.
	 */
	static boolean isApplicable(final TokenExchangeGrant tokenExchangeGrant,
				    final @Nullable Scope requestedScope,
				    final TenantContext tenantCtx) {

		// Only subject tokens of the ID token type qualify, whatever scope was requested.
		if (! TokenTypeURI.ID_TOKEN.equals(tokenExchangeGrant.getSubjectTokenType())) {
			return false;
		}

		if (requestedScope == null) {
			// No scope specified
			return false;
		}

		WebSessionBootstrapConfiguration config = WebSessionBootstrapConfiguration.from(tenantCtx);
		// The same checks as WebSessionBootstrapIDTokenClaim.isRequired: WSB must be enabled and
		// the requested scope must include the configured token scope.
		return config.enable && requestedScope.contains(config.tokenScope);
	}


	/**
	 * Handles the specified web session bootstrap token exchange grant
	 * that comes with a subject ID token.
	 *
	 * @param tokenExchangeGrant      The token exchange grant. Must
	 *                                not be {@code null}.
	 * @param tokenRequestParameters  The token request parameters. Must
	 *                                not be {@code null}.
	 * @param clientDetails           The client details. Must not be
	 *                                {@code null}.
	 * @param requestCtx              The authorisation server request
	 *                                context. Must not be {@code null}.
	 *
	 * @return The token exchange authorisation, {@code null} if this
	 *         grant was not applied.
	 *
	 * @throws GeneralException If the ID token authorisation is not
	 *                          valid.
	 */
	@Nullable
	public TokenExchangeAuthorization handle(final TokenExchangeGrant tokenExchangeGrant,
						 final TokenRequestParameters tokenRequestParameters,
						 final ClientDetails clientDetails,
						 final RequestContext requestCtx)
		throws GeneralException {

		assert clientDetails != null;

		assert clientDetails.getInfo() != null;
		assert clientDetails.getInfo().getMetadata() != null;

		// A null return lets the caller try other grant handlers, so a non-WSB token exchange is
		// not an error here.
		if (! isApplicable(tokenExchangeGrant, tokenRequestParameters.getScope(), requestCtx)) {
			// No need to log WSB has not been requested
			return null;
		}

		final WebSessionBootstrapConfiguration config = WebSessionBootstrapConfiguration.from(requestCtx);
		assert config.enable; // this case already covered

		// Validate subject ID token
		Token idToken = tokenExchangeGrant.getSubjectToken();
		// Signature and claims validation must come first, because every later check reads these
		// validated claims.
		IDTokenClaimsSet idTokenClaims = idTokenValidatorForTokenExchange.validateIDToken(
                       idToken,
                        clientDetails,
                        requestCtx);

		// Apply the subject type for pairwise identifiers
		Subject idTokenLocalSubject;
		try {
			// The subject is decoded back to the local subject for clients using pairwise
			// identifiers; if decoding fails, the grant is invalid.
			idTokenLocalSubject = SubjectCodec.decode(
                                idTokenClaims.getSubject(),
                                clientDetails.getInfo().getOIDCMetadata(), CachingJWKSetLoader.loadForOP(requestCtx));
		} catch (InvalidPairwiseSubjectException e) {
			ProviderLoggers.TOKEN.warn("[OP7119]{} Invalid pairwise ID token subject: client_id={} sub={} {}", LogUtils.log(requestCtx),
				clientDetails.getInfo().getID(), idTokenClaims.getSubject(), e.getMessage());
			throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("Invalid pairwise ID token subject"));
		}

		// Apply token exchange grant type restrictions
		Boolean wsb = idTokenClaims.getBooleanClaim(WebSessionBootstrapIDTokenClaim.NAME);
		// A missing or false "wsb" claim rejects the token. Only an explicit true allows
		// bootstrap.
		if (wsb != null && wsb) {
			// OK, proceed
		} else {
			ProviderLoggers.TOKEN.info("[OP7120]{} ID token not authorized for web session bootstrap: client_id={} sub={}",
				LogUtils.log(requestCtx),
				clientDetails.getInfo().getID(), idTokenLocalSubject);
			throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("ID token not authorized for web session bootstrap"));
		}

		// Validate the ID token bindings
		try {
			// The binding error is logged with client and subject and then rethrown unchanged, so
			// the caller gets its original description.
			IDTokenBindingsForWebSessionBootstrap.validateBindings(idToken, idTokenClaims, requestCtx);
		} catch (GeneralException e) {
			ProviderLoggers.TOKEN.info("[OP7122]{} Invalid ID token binding for web session bootstrap: client_id={} sub={}",
				LogUtils.log(requestCtx),
				clientDetails.getInfo().getID(), idTokenLocalSubject);
			throw e;
		}

		// Determine current max. age of the ID token; do not issue
		// new session cookie if older
		if (idTokenClaims.getIssueTime().toInstant().plusSeconds(config.maxAgeIDToken).isBefore(Instant.now())) {

			ProviderLoggers.TOKEN.info("[OP7121]{} ID token iat exceeds allowed age for web session bootstrap: client_id={} sub={}",
				LogUtils.log(requestCtx),
				clientDetails.getInfo().getID(), idTokenLocalSubject);

			throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("ID token iat exceeds allowed age"));
		}

		// The revocation check uses the decoded local subject, not the subject as it appears
		// in the ID token. iat tells it whether the token was issued before a revocation.
		TokenRevocationCheck tokenRevocationCheck = authzStore.checkForRevocation(
			idTokenLocalSubject,
			null,
			clientDetails.getInfo().getID(),
			idTokenClaims.getIssueTime().toInstant(),
			requestCtx);

		if (tokenRevocationCheck.failed()) {

			ProviderLoggers.TOKEN.info("[OP7123]{} ID token revoked for web session bootstrap: client_id={} sub={}",
				LogUtils.log(requestCtx),
				clientDetails.getInfo().getID(), idTokenLocalSubject);

			throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("ID token revoked"));
		}

		// Success, prepare authorisation
		return new TokenExchangeAuthorization(
			idTokenLocalSubject,  // The authz subject
			new Scope(config.tokenScope),
			new AccessTokenSpec(
				config.tokenLifetime,
				new Audience(requestCtx.getIssuer()).toSingleAudienceList(),
				TokenEncoding.IDENTIFIER,
				Optional.empty()),
			ClaimsSpec.NONE,
			new WebSessionBootstrapTokenData(
				idTokenClaims.getIssueTime(),
				idTokenClaims.getAuthenticationTime(),
				idTokenClaims.getACR(),
				idTokenClaims.getAMR()
			).toJSONObject());
	}
}
