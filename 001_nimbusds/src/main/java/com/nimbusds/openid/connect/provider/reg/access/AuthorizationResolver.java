package com.nimbusds.openid.connect.provider.reg.access;

import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.expended.ExpendedTokenKey;
import com.nimbusds.authzstore.expended.ExpendedTokenType;
import com.nimbusds.common.oauth2.SHA256BasedAccessTokenValidator;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ProtectedResourceRequest;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.client.ClientInformation;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.BearerTokenError;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.spi.reg.AuthorizationCredentialType;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.tls.ClientX509CertificateBindingValidator;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Supplier;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorisation permission resolver for client registration / management
 * requests.
 */
@ThreadSafe
public class AuthorizationResolver {

	
	/**
	 * Scope for full permissions.
	 */
	public static final Scope.Value FULL_SCOPE = new Scope.Value("client-reg");
	
	
	/**
	 * Scope for permission to use the OpenID Connect authorisation code
	 * grant type.
	 */
	public static final Scope.Value CODE_GRANT_SCOPE =
		new Scope.Value("client-reg:grant:code");
	
	
	/**
	 * Scope for permission to use the OpenID Connect implicit grant type.
	 */
	public static final Scope.Value IMPLICIT_GRANT_SCOPE =
		new Scope.Value("client-reg:grant:implicit");

	
	/**
	 * Scope for permission to use the refresh token grant type.
	 */
	public static final Scope.Value REFRESH_GRANT_SCOPE =
		new Scope.Value("client-reg:grant:refresh");

	
	/**
	 * Scope for permission to use the resource owner password credentials
	 * grant type.
	 */
	public static final Scope.Value PASSWORD_GRANT_SCOPE =
		new Scope.Value("client-reg:grant:password");

		
	/**
	 * Scope for permission to use the client credentials grant type.
	 */
	public static final Scope.Value CLIENT_GRANT_SCOPE =
		new Scope.Value("client-reg:grant:client");

	
	/**
	 * Scope for permission to use the JSON Web Token (JWT) bearer grant
	 * type.
	 */
	public static final Scope.Value JWT_GRANT_SCOPE =
		new Scope.Value("client-reg:grant:jwt");

	
	/**
	 * Scope for permission to use the SAML 2 bearer grant type.
	 */
	public static final Scope.Value SAML2_GRANT_SCOPE =
		new Scope.Value("client-reg:grant:saml2");

	
	/**
	 * Scope for permission to use the token exchange grant type.
	 */
	public static final Scope.Value TOKEN_EXCHANGE_GRANT_SCOPE =
		new Scope.Value("client-reg:grant:token_exchange");


	/**
	 * Scope for permission to use the CIBA (Client-Initiated Backchannel
	 * Authentication) grant type.
	 */
	public static final Scope.Value CIBA_GRANT_SCOPE =
			new Scope.Value("client-reg:grant:ciba");


	/**
	 * Scope for permission to use any combination of optional custom scope
	 * strings.
	 */
	public static final Scope.Value ANY_SCOPE_PARAM_SCOPE =
		new Scope.Value("client-reg:scope");
	
	
	/**
	 * Scope prefix for permission to use optional custom scope strings,
	 * for example {@code client-reg:scope:openid} will
	 * permit the {@code openid} custom scope to be set.
	 */
	public static final Scope.Value SCOPE_PARAM_PREFIX_SCOPE =
		new Scope.Value("client-reg:scope:");
	
	
	/**
	 * Scope for permission to use a sector identifier URI.
	 */
	public static final Scope.Value SET_SECTOR_ID_URN_SCOPE = 
		new Scope.Value("client-reg:set-sector-id-urn");
	
	
	/**
	 * Scope for permission to set a client ID.
	 */
	public static final Scope.Value SET_ID_SCOPE =
		new Scope.Value("client-reg:set-id");
	
	
	/**
	 * Scope for permission to set a client secret.
	 */
	public static final Scope.Value SET_SECRET_SCOPE =
		new Scope.Value("client-reg:set-secret");
	
	
	/**
	 * Scope for permission to set client data.
	 */
	public static final Scope.Value SET_DATA_SCOPE =
		new Scope.Value("client-reg:data");

	
	/**
	 * Mappings of scopes to permitted grant types.
	 */
	public static final Map<Scope.Value,GrantType> GRANT_TYPE_MAP = new HashMap<>();


	static {

		// Each grant scope maps to exactly one grant type. FULL_SCOPE, the scope-parameter scopes
		// and the other permission scopes are left out of the map on purpose, so they grant no
		// grant type.
		GRANT_TYPE_MAP.put(CODE_GRANT_SCOPE, GrantType.AUTHORIZATION_CODE);
		GRANT_TYPE_MAP.put(IMPLICIT_GRANT_SCOPE, GrantType.IMPLICIT);
		GRANT_TYPE_MAP.put(REFRESH_GRANT_SCOPE, GrantType.REFRESH_TOKEN);
		GRANT_TYPE_MAP.put(PASSWORD_GRANT_SCOPE, GrantType.PASSWORD);
		GRANT_TYPE_MAP.put(CLIENT_GRANT_SCOPE, GrantType.CLIENT_CREDENTIALS);
		GRANT_TYPE_MAP.put(JWT_GRANT_SCOPE, GrantType.JWT_BEARER);
		GRANT_TYPE_MAP.put(SAML2_GRANT_SCOPE, GrantType.SAML2_BEARER);
		GRANT_TYPE_MAP.put(TOKEN_EXCHANGE_GRANT_SCOPE, GrantType.TOKEN_EXCHANGE);
		GRANT_TYPE_MAP.put(CIBA_GRANT_SCOPE, GrantType.CIBA);
	}


	/**
	 * The authorisation store (provided at construction).
	 */
	private final AuthorizationStore authzStore;
	
	
	/**
	 * Creates a new authorisation resolver.
	 */
	public AuthorizationResolver(final AuthorizationStore authzStore) {
		// A null store is rejected here, at construction time, rather than on first use.
		this.authzStore = Objects.requireNonNull(authzStore);
	}


	/**
	 * Marks an access token as expended in the authorisation store,
	 * unless it is already expended.
	 *
	 * @param tokenAuthz The access token authorisation. Must not be
	 *                   {@code null}.
	 * @param token      The access token. Must not be {@code null}.
	 * @param tenantID   The tenant ID, {@code null} if not specified.
	 *
	 * @return {@code false} if the token was already expended, else
	 *         {@code true}.
	 */
	private boolean markAsExpended(final AccessTokenAuthorization tokenAuthz,
				       final AccessToken token,
				       final @Nullable TID tenantID) {

		// A token whose authorisation has no expiry time is remembered as expended for one hour
		// from now. Example: no expiry at 10:00 means it is kept until 11:00.
		Instant now = Instant.now();

		Instant exp = tokenAuthz.getExpirationTime();
		if (exp == null)
			exp = now.plus(1L, ChronoUnit.HOURS);

		// This is the time left until expiry, in milliseconds. A token that has already expired is
		// not recorded, because the store inspection should no longer accept it anyway. Example:
		// exp 10:30 with now 10:00 gives 1,800,000 and the token is stored. Exp 09:59 gives a
		// negative value and nothing is stored.
		long remainingLifetime = exp.toEpochMilli() - now.toEpochMilli();
		if (remainingLifetime < 0)
			return true;

		// The registry entry is given the token's own expiry time, so it is kept only as long as
		// the token could still be presented. The lookup is keyed by the token value and the
		// tenant, so the same token value under another tenant is a separate entry.
		return authzStore.getExpendedTokenRegistry().expend(ExpendedTokenKey.ofAccessToken(token), ExpendedTokenType.ACCESS_TOKEN, exp, null, tenantID);
	}


	/**
	 * Resolves the authorisation permissions for a client registration
	 * / management request with the specified checked access token.
	 *
	 * @param checkedToken             The checked access token, can be
	 *                                 {@code null} if open client
	 *                                 registration is allowed.
	 * @param submittedCertCnf         The submitted X.509 certificate
	 *                                 confirmation, for
	 *                                 x5t#S256-bound access tokens.
	 *                                 {@code null} if not specified.
	 * @param allowOpenRegistration    If {@code true} open client
	 *                                 registration to be supported and
	 *                                 therefore if access token is
	 *                                 specified it must be valid.
	 * @param masterTokenValidator     The master API access token
	 *                                 validator. Must not be
	 *                                 {@code null}.
	 * @param requireTokenAud          If {@code true} the access token
	 *                                 audience is required and not
	 *                                 {@code null}.
	 * @param expectedAudience         The expected registration access
	 *                                 token audience. Must not be
	 *                                 {@code null} or empty.
	 * @param tenantCtx                The tenant context. Must not be
	 *                                 {@code null}.
	 *
	 * @return The authorisation permissions.
	 *
	 * @throws RequestDeniedException If the access token is missing,
	 *                                invalid, or has no correct scope.
	 */
	public Authorization resolve(final @Nullable AccessToken checkedToken,
				     final @Nullable X509CertificateConfirmation submittedCertCnf,
				     final boolean allowOpenRegistration,
				     final SHA256BasedAccessTokenValidator masterTokenValidator,
				     final boolean requireTokenAud,
				     final List<Audience> expectedAudience,
				     final TenantContext tenantCtx)
		throws RequestDeniedException {

		// The assertion runs only when assertions are enabled. Otherwise an empty expected
		// audience is not caught here.
		assert CollectionUtils.isNotEmpty(expectedAudience);

		// Open registration applies only when no token is sent. If a token is present, it must
		// still pass every check below, even when open registration is allowed.
		if (allowOpenRegistration && checkedToken == null) {

			ProviderLoggers.REGISTRATION.debug("[OP5000]{} Client registration authorized: Open registration allowed", new Supplier[]{() -> LogUtils.log(tenantCtx)});
			return Authorization.OPEN_REG.withCredentialType(AuthorizationCredentialType.OPEN);
		}

		if (checkedToken == null) {

			throw new RequestDeniedException(BearerTokenError.MISSING_TOKEN);
		}

		// Check master API token
		if (matchesMasterAccessToken(masterTokenValidator, checkedToken)) {
			// Master control access token
			ProviderLoggers.REGISTRATION.debug("[OP5001]{} Client registration authorized: Master API access token", new Supplier[]{() -> LogUtils.log(tenantCtx)});
			// The master token is checked before the store inspection, so it is never looked up in
			// the store or marked as expended and can be reused.
			return Authorization.FULL.withCredentialType(AuthorizationCredentialType.MASTER_TOKEN);
		}

		// Scope values with no entry in this map are ignored when collecting grant types.
		Map<Scope.Value,GrantType> grantTypes = GRANT_TYPE_MAP;

		AccessTokenAuthorization tokenAuthz;

		// A null result means the token is unknown, has expired or is otherwise not accepted. It
		// is rejected as invalid.
		tokenAuthz = authzStore.inspect(checkedToken, false, null, tenantCtx);
		final AccessTokenAuthorization tokenAuthzFin = tokenAuthz;

		if (tokenAuthz == null)
			throw new RequestDeniedException(BearerTokenError.INVALID_TOKEN, "Invalid or expired token");

		ProviderLoggers.REGISTRATION.debug("[OP5002]{} Claims for registration access token {}: {}", new Supplier[]{() -> LogUtils.log(tenantCtx),
				() -> StringUtils.abbreviate(checkedToken.getValue(), 24),
				tokenAuthzFin::toString});

		// Check x5t#S256 opt-in binding
		if (! ClientX509CertificateBindingValidator.isValid(tokenAuthz, submittedCertCnf, ProviderLoggers.REGISTRATION)) {

			String msg = "Missing / invalid client X.509 certificate for x5t#S256 bound access token";
			// The certificate binding is checked before the audience, the scope and the
			// one-time-use checks.
			throw new RequestDeniedException(BearerTokenError.INVALID_TOKEN.setDescription(msg), msg);
		}

		// Check expected audience if required
		if (requireTokenAud) {

			List<Audience> audList = tokenAuthz.getAudienceList();

			// Access is allowed when at least one of the token's audiences appears in the expected
			// list. A token with no audience list fails here when an audience is required.
			if (! Audience.matchesAny(expectedAudience, audList)) {

				// Token is designated for other server
				String msg = "Missing / invalid required audience for registration access token: " + (audList != null ? audList : "none");
				throw new RequestDeniedException(BearerTokenError.INVALID_TOKEN.appendDescription(": Missing / invalid audience, expects " + expectedAudience), msg);
			}
		}

		Scope scope = tokenAuthz.getScope();

		// A token with no scope is rejected here, before the expended check and marking below.
		// Such a token is therefore not used up.
		if (scope == null)
			throw new RequestDeniedException(BearerTokenError.INVALID_TOKEN, "Missing scope for registration access token");

		// Mark the token as used, unless it has already been used
		if (! markAsExpended(tokenAuthz, checkedToken, tenantCtx.getTenantID())) {

			// An initial registration token is good for one request only. The first successful
			// pass marks it as expended here, so presenting it again fails.
			String msg = "Token already expended";
			throw new RequestDeniedException(BearerTokenError.INVALID_TOKEN.setDescription(msg), msg);
		}

		// Full API access allowed
		if (scope.contains(FULL_SCOPE))
			return Authorization.FULL.withCredentialType(AuthorizationCredentialType.INITIAL_TOKEN);	
		
		// Permitted OIDC grant types
		Set<GrantType> permittedGrantTypes = new HashSet<>();
		// FULL_SCOPE was already handled above, so these permissions are collected only for tokens
		// that do not carry it.
		GrantType grantType;
		for (Scope.Value sv: scope) {
			
			grantType = grantTypes.get(sv);
			if (grantType != null)
				permittedGrantTypes.add(grantType);
		}
						
		// Permitted optional params
		boolean permitAnyScopeParam = scope.contains(ANY_SCOPE_PARAM_SCOPE);
		Scope permittedScopeParams = new Scope();
		
		for (Scope.Value sv: scope) {
			
			// The prefix ends with a colon, so the bare ANY_SCOPE_PARAM_SCOPE value
			// "client-reg:scope" does not match here. It is handled through the flag above
			// instead.
			if (sv.toString().startsWith(SCOPE_PARAM_PREFIX_SCOPE.getValue())) {
				
				// The prefix is removed and the rest is kept as the permitted scope value.
				// Example: "client-reg:scope:openid" becomes "openid", and
				// "client-reg:scope:email" becomes "email".
				permittedScopeParams.add(sv.getValue().substring(SCOPE_PARAM_PREFIX_SCOPE.getValue().length()));
			}
		}
		
		// Access identity selection
		boolean identitySelection = scope.contains(SET_SECTOR_ID_URN_SCOPE);
				
		// Change client ID?
		boolean changeClientID = scope.contains(SET_ID_SCOPE);
		
		// Change client secret?
		boolean changeClientSecret = scope.contains(SET_SECRET_SCOPE);
		
		// Edit data
		boolean editData = scope.contains(SET_DATA_SCOPE);
		
		// Each boolean is true only when the matching scope value is present in the token. Grant
		// types and scope parameters are empty when no matching values were found.
		return new Authorization(
			permittedGrantTypes, 
			permittedScopeParams, permitAnyScopeParam, 
			identitySelection, changeClientID, changeClientSecret, editData).withCredentialType(AuthorizationCredentialType.INITIAL_TOKEN);
	}


	/**
	 * Resolves the authorisation permissions for an existing client
	 * registration via the OpenID Connect registration_access_token
	 * sent in the client metadata retrieval request.
	 *
	 * @param request               The request to process (for the
	 *                              access token). Must not be
	 *                              {@code null}.
	 * @param clientInfo            The registered client information.
	 *                              Must not be {@code null}.
	 * @param masterTokenValidator  The master API access token
	 *                              validator. Must not be
	 *                              {@code null}.
	 *
	 * @return The authorisation permissions.
	 *
	 * @throws RequestDeniedException If the access token is missing,
	 *                                invalid, or has no correct scope.
	 */
	public Authorization resolve(final ProtectedResourceRequest request,
				     final ClientInformation clientInfo,
				     final SHA256BasedAccessTokenValidator masterTokenValidator)
		throws RequestDeniedException {

		// The token is cast to a bearer token, so the request must carry a bearer access token.
		BearerAccessToken accessToken = (BearerAccessToken) request.getAccessToken();
		
		if (accessToken == null)
			throw new RequestDeniedException(BearerTokenError.MISSING_TOKEN);

		ProviderLoggers.REGISTRATION.trace("[OP5007] Validating client registration token: {}", new Supplier[]{() -> StringUtils.abbreviate(accessToken.getValue(), 19)});

		// Check master API token
		if (matchesMasterAccessToken(masterTokenValidator, accessToken)) {

			// Master control access token
			return Authorization.FULL.withCredentialType(AuthorizationCredentialType.MASTER_TOKEN);
		}

		// Clients without a stored registration access token can be managed only with the master
		// token.
		AccessToken registeredAccessToken = clientInfo.getRegistrationAccessToken();

		if (registeredAccessToken == null)
			throw new RequestDeniedException(BearerTokenError.INVALID_TOKEN, "No registration access token for client ID " + clientInfo.getID());

		// The sent token must equal the token stored for this client. A valid registration token
		// issued for another client does not match.
		if (! registeredAccessToken.equals(accessToken))
			throw new RequestDeniedException(BearerTokenError.INVALID_TOKEN);
		
		// The permissions are decoded from the stored registration token itself. They are not
		// looked up in the authorisation store, and this token is never marked as expended.
		return Authorization.decode(registeredAccessToken)
			.withCredentialType(AuthorizationCredentialType.REGISTRATION_TOKEN);
	}


	/**
	 * Returns {@code true} if the specified access token matches the
	 * master access token.
	 *
	 * @param validator The master access token validator. Must not be
	 *                  {@code null}.
	 * @param token     The access token to check, or {@code null}.
	 *
	 * @return {@code true} if the specified access token is the master
	 *         access token, otherwise {@code false}.
	 */
	public static boolean matchesMasterAccessToken(final SHA256BasedAccessTokenValidator validator,
						       final @Nullable AccessToken token) {

		if (token == null) {

			return false;
		}

		// The token value is rewrapped as a bearer token, so only its value decides the match,
		// whatever the token type.
		return validator.isValid(new BearerAccessToken(token.getValue()));
	}


	/**
	 * Validates a master access token.
	 *
	 * @param validator The master access token validator. Must not be
	 *                  {@code null}.
	 * @param token     The master access token to validate, or
	 *                  {@code null}.
	 *
	 * @throws RequestDeniedException On a missing or invalid master
	 *                                token.
	 */
	public void ensureMasterAccessToken(final SHA256BasedAccessTokenValidator validator,
					    final @Nullable AccessToken token)
		throws RequestDeniedException {

		// A missing token and a wrong token are reported with different bearer errors.
		if (token == null) {
			throw new RequestDeniedException(BearerTokenError.MISSING_TOKEN, "Missing master token");
		}

		if (! matchesMasterAccessToken(validator, token)) {
			throw new RequestDeniedException(BearerTokenError.INVALID_TOKEN, "Invalid master token");
		}
	}
}
