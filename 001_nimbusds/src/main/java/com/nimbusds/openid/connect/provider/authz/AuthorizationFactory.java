package com.nimbusds.openid.connect.provider.authz;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.common.id.IdentifierWithHMAC;
import com.nimbusds.common.id.SID;
import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.authz.messages.in.Consent;
import com.nimbusds.openid.connect.provider.authz.messages.in.DirectAuthorizationRequest;
import com.nimbusds.openid.connect.provider.authz.resolvers.ConsentAllKeywordSupport;
import com.nimbusds.openid.connect.provider.authz.resolvers.ConsentRecord;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.ClaimsResponse;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.CustomClaimsMap;
import com.nimbusds.openid.connect.provider.authz.session.ConsentSession;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenTaggedClaim;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Stateless factory with no fields, so one instance can be shared across threads. It builds an
 * Authorization from an interactive consent, from a stored record for prompt=none, or from a
 * direct request.
 */
@ThreadSafe
public class AuthorizationFactory {


	/**
	 * Returns the final granted scope.
	 *
	 * @param grantedScope The granted scope, {@code null} if not
	 *                     requested.
	 * @param responseType The effective response type to use. Must
	 *                     not be {@code null}.
	 *
	 * @return The final granted scope, {@code null} if none.
	 */
	static @Nullable Scope computeScope(final Scope grantedScope, final ResponseType responseType) {

		// A plain id_token response issues no access token, so no scope is granted to it.
		// computeNewSavedScope keeps that scope in the saved scope instead.
		if (responseType.equals(ResponseType.IDTOKEN)) {
			// Access token omitted
			return null;
		}
		return grantedScope;
	}


	/**
	 * Returns the new saved scope.
	 *
	 * @param grantedScope The granted scope, {@code null} if not
	 *                     requested
	 * @param savedScope   The saved scope, {@code null} if not
	 *                     requested.
	 * @param responseType The effective response type to use. Must
	 *                     not be {@code null}.
	 *
	 * @return The new saved scope, {@code null} if none.
	 */
	static @Nullable Scope computeNewSavedScope(final @Nullable Scope grantedScope,
						    final @Nullable Scope savedScope,
						    final ResponseType responseType) {
		// Passes the granted scope as the requested scope, so no value counts as requested but
		// denied. Saved values are then only dropped when they are granted again for an access
		// token.
		return computeNewSavedScope(grantedScope, grantedScope, savedScope, responseType);
	}


	/**
	 * Returns the new saved scope.
	 *
	 * <p>Upon reauthorisation within a SSO session the new saved scope
	 * is composed of the existing saved scope and the granted scope,
	 * with any scope values that were requested but not granted
	 * removed from the existing saved scope.
	 *
	 * @param requestedScope The requested scope, {@code null} if not
	 *                       requested.
	 * @param grantedScope   The granted scope, {@code null} if not
	 *                       requested.
	 * @param savedScope     The saved scope, {@code null} if not
	 *                       requested.
	 * @param responseType   The effective response type to use. Must
	 *                       not be {@code null}.
	 *
	 * @return The new saved scope, {@code null} if none.
	 */
	static @Nullable Scope computeNewSavedScope(final @Nullable Scope requestedScope,
						    final @Nullable Scope grantedScope,
						    final @Nullable Scope savedScope,
						    final ResponseType responseType) {

		// Works on a copy so the caller's saved scope is never modified.
		Scope newSavedScope = new Scope();
		if (savedScope != null) {
			newSavedScope.addAll(savedScope);
		}
		// Drops saved values the user was asked for again but did not grant. Example: saved
		// {email, phone}, requested {email, phone}, granted {email} gives {email}.
		if (requestedScope != null && grantedScope != null) {
			for (Scope.Value v: requestedScope) {
				if (!grantedScope.contains(v)) {
					newSavedScope.remove(v);
				}
			}
		}
		// With id_token only, the granted values are kept in the saved scope. Otherwise they go
		// into the access token scope and are removed from the saved scope. Example: saved
		// {profile}, granted {openid, email}; with id_token the result is {profile, openid,
		// email}, with code it is {profile}.
		if (grantedScope != null && responseType.equals(ResponseType.IDTOKEN)) {
			// Access token omitted
			newSavedScope.addAll(grantedScope);
		} else if (grantedScope != null) {
			for (Scope.Value v: grantedScope) {
				newSavedScope.remove(v);
			}
		}
		// An empty result becomes null, so an empty saved scope is never stored.
		if (newSavedScope.isEmpty()) {
			return null;
		}
		return newSavedScope;
	}


	/**
	 * Returns {@code true} if ID Token refresh is applicable to be
	 * allowed for the specified configuration.
	 *
	 * @param allowIDTokenRefresh The allow ID Token refresh flag
	 *                            specified in the authorisation.
	 * @param responseType        The effective response type to use.
	 *                            Must not be {@code null}.
	 *
	 * @return {@code true} if applicable.
	 */
	static boolean isIDTokenRefreshApplicable(final boolean allowIDTokenRefresh,
						  final ResponseType responseType) {

		// Holds only for code or hybrid flows; an implicit response type never qualifies, even
		// with the flag set.
		return allowIDTokenRefresh && (responseType.impliesCodeFlow() || responseType.impliesHybridFlow());
	}


	/**
	 * Computes the new saved claims for the given authorisation record.
	 *
	 * @param requestedIDTokenClaims The requested ID Token claims,
	 *                               should not be {@code null} or
	 *                               empty.
	 * @param requestedUserInfoClaims The requested UserInfo claims,
	 *                                should not be {@code null} or
	 *                                empty.
	 * @param grantedClaims           The granted claims, should not be
	 *                                {@code null} or empty.
	 * @param allowIDTokenRefresh     {@code true} if ID Token refresh
	 *                                is allowed, in which case granted
	 *                                ID Token claims are not saved,
	 *                                {@code false} otherwise.
	 * @param savedClaims             The saved claims, {@code null} if
	 *                                not requested.
	 *
	 * @return The new saved claims, {@code null} if none.
	 */
	static @Nullable Set<String> computeNewSavedClaims(final Set<String> requestedIDTokenClaims,
							   final Set<String> requestedUserInfoClaims,
							   final Set<String> grantedClaims,
							   final boolean allowIDTokenRefresh,
							   final @Nullable Set<String> savedClaims) {

		// Copies so the consent record's set is never modified.
		Set<String> newSavedClaims = savedClaims != null ? new HashSet<>(savedClaims) : new HashSet<>();

		// Remove from the saved claims if requested but not granted
		Set<String> allRequestedClaims = new HashSet<>();
		allRequestedClaims.addAll(requestedIDTokenClaims);
		allRequestedClaims.addAll(requestedUserInfoClaims);
		Set<String> bareGrantedClaims = new HashSet<>();
		for (String grantedClaim: grantedClaims) {
			// Removes any ID Token prefix so tagged grants match the bare requested names, e.g.
			// "id_token:email" matches "email".
			bareGrantedClaims.add(IDTokenTaggedClaim.stripPrefix(grantedClaim));
		}
		for (String requestedClaim: allRequestedClaims) {
			if (!bareGrantedClaims.contains(requestedClaim)) {
				newSavedClaims.remove(requestedClaim);
			}
		}

		// Conditionally move any granted claims to the new saved
		// claims based on the allow ID Token refresh policy
		for (String grantedClaim: grantedClaims) {

			// Strip any ID Token prefix
			String bareGrantedClaim = IDTokenTaggedClaim.stripPrefix(grantedClaim);

			// A claim requested for UserInfo is carried by the authorisation's claim names, so it
			// is not saved, even if it was also requested for the ID Token.
			if (requestedUserInfoClaims.contains(bareGrantedClaim)) {
				newSavedClaims.remove(bareGrantedClaim);  // always in UserInfo

			} else if (requestedIDTokenClaims.contains(bareGrantedClaim) || IDTokenTaggedClaim.isTagged(grantedClaim)) {

				// With ID Token refresh the claim is carried as a prefixed claim name, so it is
				// not saved. Without refresh it must be saved to be remembered. Example: a granted
				// "id_token:email" with refresh off adds "email".
				if (allowIDTokenRefresh) {
					newSavedClaims.remove(bareGrantedClaim);
				} else {
					newSavedClaims.add(bareGrantedClaim);
				}

			}
		}

		// Null rather than empty, matching computeNewSavedScope.
		if (newSavedClaims.isEmpty()) {
			return null; // no reconciled claims to save
		}

		return newSavedClaims;
	}


	/**
	 * Patches the specified authorisation for an ID Token response
	 * type (that is with no access tokens issued). Sets
	 * {@code issuesRtoken = false}, {@code rtLifetime = 0},
	 * {@code atLifetime = 0} and {@code claimsLocales = null}.
	 *
	 * @param authz The authorisation. Must not be {@code null}.
	 */
	private static void conditionForIDTokenResponseType(final Authorization authz) {

		// Consistency
		authz.setAudienceList(null);
		// With no access token there is nothing for a refresh token, token lifetimes or locales to
		// apply to. Callers run this last so no later setter restores these values.
		authz.setIssuesRefreshToken(false);
		authz.setRefreshTokenLifetime(0L);
		authz.setAccessTokenLifetime(0L);
		authz.setClaimsLocales(null);

		// No preset userinfo claims
		authz.setPresetUserInfoClaims(null);
	}


	/**
	 * Creates a new authorisation.
	 *
	 * @param issuer         The OpenID Provider issuer. Must not be
	 *                       {@code null}.
	 * @param consentSession The consent session. Must not be
	 *                       {@code null}.
	 * @param consent        The consent. Must not be {@code null}.
	 * @param grantTypes     The grant types supported by the client.
	 *                       Must not be {@code null}.
	 *
	 * @return The new authorisation.
	 */
	public Authorization createAuthorization(final Issuer issuer,
						 final ConsentSession consentSession,
						 final Consent consent,
						 final Set<GrantType> grantTypes) {

		AuthorizationRequest authzRequest = consentSession.getAuthorizationRequest();

		Authorization authz;

		// When impersonating, the authorisation belongs to the impersonated subject, and the
		// authenticated subject is recorded as the actor.
		if (consent.getImpersonatedSubject() == null) {
			authz = new Authorization(
					consentSession.getSubjectAuthentication().getSubject(),
					authzRequest.getClientID());
		} else {
			// impersonating another Subject
			authz = new Authorization(
					consent.getImpersonatedSubject(),
					authzRequest.getClientID());

			authz.setActor(new Actor(consentSession.getSubjectAuthentication().getSubject()));
		}

		// Scopes
		Scope finalConsentedScope = ConsentAllKeywordSupport.resolveFinalConsentedScope(
				consentSession.getAuthorizationRequest().getScope(),
				consent.getScope());
		// Uses the consented scope after resolving the consent-all keyword. The saved scope is
		// reconciled against the originally requested scope, so denied values are dropped.
		authz.setScope(computeScope(finalConsentedScope, consentSession.getAuthorizationRequest().getResponseType()));
		ConsentRecord consentRecord = consentSession.getConsentRecord();
		Scope savedScope = consentRecord != null ? consentRecord.scope() : null;
		authz.setSavedScope(computeNewSavedScope(
				authzRequest.getScope(),
				finalConsentedScope,
				savedScope,
				consentSession.getAuthorizationRequest().getResponseType()));

		// Code binding
		if (consentSession.getAuthorizationRequest().getResponseType().contains(ResponseType.Value.CODE)) {
			// Binding values are set only for response types containing code; other flows leave
			// them unset.
			authz.setRedirectionURI(authzRequest.getRedirectionURI()); // may be null
			authz.setCodeChallenge(authzRequest.getCodeChallenge()); // may be null
			authz.setCodeChallengeMethod(authzRequest.getCodeChallengeMethod()); // may be null
			authz.setDPoPJWKThumbprintConfirmation(authzRequest.getDPoPJWKThumbprintConfirmation()); // may be null
		}

		// Allocations
		authz.setLongLived(consent.isLongLived());
		// Refresh token settings apply only if the client has the refresh_token grant. ID Token
		// refresh is enabled only when a refresh token is actually issued.
		if (grantTypes.contains(GrantType.REFRESH_TOKEN)) {
			authz.setIssuesRefreshToken(consent.getRefreshTokenSpec().issue());
			if (authz.issuesRefreshToken()) {
				authz.setRefreshTokenLifetime(consent.getRefreshTokenSpec().getLifetime());
				authz.setRefreshTokenMaxIdle(consent.getRefreshTokenSpec().getMaxIdleTime());
				authz.setRotatesRefreshToken(consent.getRefreshTokenSpec().getRotate());
				authz.setAllowsIDTokenRefresh(consent.getIDTokenSpec().isAllowRefresh());
			}
		}
		authz.setAccessTokenLifetime(consent.getAccessTokenSpec().getLifetime());
		authz.setAccessTokenEncoding(consent.getAccessTokenSpec().getEncoding());
		authz.setAccessTokenJWSAlg(consent.getAccessTokenSpec().getJWSAlg().orElse(null));
		// A missing encryption choice means not encrypted.
		authz.setIssuesEncryptedAccessToken(consent.getAccessTokenSpec().getEncryptSelfContained().orElse(false));
		authz.setAccessTokenSubjectType(consent.getAccessTokenSpec().getSubjectType());
		assert issuer != null;
		authz.setIssuer(issuer);
		authz.setAudienceList(consent.getAudienceList());

		// Claims
		ClaimsResponse claimsResponse = ClaimsResponse.resolve(consentSession, consent);
		// UserInfo claims are always listed. ID Token claims are added with their prefix only when
		// ID Token refresh applies. This must follow the refresh settings above, which it reads.
		Set<String> claimNames = new HashSet<>(claimsResponse.getClaimsInUserInfo(false));
		if (isIDTokenRefreshApplicable(authz.allowsIDTokenRefresh(), authzRequest.getResponseType())) {
			claimNames.addAll(claimsResponse.getClaimsInIDTokenWithPrefix(false));
		}
		// An empty set is not stored, so the authorisation keeps its default claim names.
		if (! claimNames.isEmpty()) {
			authz.setClaimNames(claimNames);
		}
		Set<String> savedClaims = consentRecord != null ? consentRecord.claims() : null;
		// Language tags are stripped so tagged and untagged forms of a claim compare equal in the
		// reconciliation.
		authz.setSavedClaimNames(
				computeNewSavedClaims(
						LangTagUtils.strip(consentSession.getClaimsInIDToken(false)),
						LangTagUtils.strip(consentSession.getClaimsInUserInfo(false)),
						ConsentAllKeywordSupport.resolveFinalConsentedClaimNames(
								consentSession.getAllClaims(true),
								LangTagUtils.strip(consent.getClaimsSpec().getNames())),
						isIDTokenRefreshApplicable(authz.allowsIDTokenRefresh(), authzRequest.getResponseType()),
						savedClaims
					)
		);
		// Claims locales exist only on OpenID authentication requests; plain OAuth requests leave
		// them unset.
		if (authzRequest instanceof AuthenticationRequest) {
			authz.setClaimsLocales(((AuthenticationRequest) authzRequest).getClaimsLocales());
		}
		authz.setClaimsData(claimsResponse.getClaimsData());
		authz.setPresetUserInfoClaims(consent.getClaimsSpec().getPresetUserInfoClaims());

		// Must stay last among the setters, or audience, refresh and locale values set above would
		// survive for an id_token-only response.
		if (consentSession.getAuthorizationRequest().getResponseType().equals(ResponseType.IDTOKEN)) {
			conditionForIDTokenResponseType(authz);
		}

		// Miscellaneous data
		authz.setData(consent.getData());

		return authz;
	}


	/**
	 * Creates a new authorisation for a {@code prompt=none} request
	 * where the user has previously consented.
	 *
	 * @param issuer         The OpenID Provider issuer. Must not be
	 *                       {@code null}.
	 * @param authzRequest   The authorisation request. Must not be
	 *                       {@code null}.
	 * @param authzRecord    The authorisation record. Must not be
	 *                       {@code null}.
	 * @param consentRecord  The consent record. Must not be
	 *                       {@code null}.
	 * @param customClaimsMap Stored custom claims. Must not be
	 *                       {@code null}.
	 * @param grantTypes     The grant types supported by the client.
	 *                       Must not be {@code null}.
	 *
	 * @return The authorisation.
	 */
	Authorization createPromptNoneAuthorization(final Issuer issuer,
						    final AuthorizationRequest authzRequest,
						    final AuthorizationRecord authzRecord,
						    final ConsentRecord consentRecord,
						    final CustomClaimsMap customClaimsMap,
						    final Set<GrantType> grantTypes) {

		assert authzRecord.getClientID().equals(authzRequest.getClientID());

		// Starts from the stored record, so anything not overwritten below is carried over
		// unchanged.
		Authorization authz = new Authorization(authzRecord);

		// Coarser for prompt=none, at least consistency check
		if (! grantTypes.contains(GrantType.REFRESH_TOKEN)) {
			authz.setIssuesRefreshToken(false);
			authz.setRefreshTokenLifetime(Optional.empty());
			authz.setRotatesRefreshToken(Optional.empty());
			authz.setAllowsIDTokenRefresh(false);
		}

		assert issuer != null;
		authz.setIssuer(issuer);

		// Use requested scope
		authz.setScope(computeScope(authzRequest.getScope(), authzRequest.getResponseType()));

		authz.setSavedScope(
				computeNewSavedScope(
						authzRequest.getScope(),
						consentRecord.scope(),
						authzRequest.getResponseType()));

		if (authzRequest.getResponseType().contains(ResponseType.Value.CODE)) {
			// Code binding
			authz.setRedirectionURI(authzRequest.getRedirectionURI()); // may be null
			authz.setCodeChallenge(authzRequest.getCodeChallenge()); // may be null
			authz.setCodeChallengeMethod(authzRequest.getCodeChallengeMethod()); // may be null
			authz.setDPoPJWKThumbprintConfirmation(authzRequest.getDPoPJWKThumbprintConfirmation()); // may be null
		}

		// Claims
		ClaimsResponse claimsResponse = ClaimsResponse.resolveForPromptNone(authzRequest, customClaimsMap);
		Set<String> claimNames = new HashSet<>(claimsResponse.getClaimsInUserInfo(false));
		if (isIDTokenRefreshApplicable(authz.allowsIDTokenRefresh(), authzRequest.getResponseType())) {
			claimNames.addAll(claimsResponse.getClaimsInIDTokenWithPrefix(false));
		}
		// An explicit null here is needed to clear claim names copied from the record, unlike
		// createAuthorization, which leaves them unset.
		authz.setClaimNames(claimNames.isEmpty() ? null : claimNames);
		authz.setSavedClaimNames(
				computeNewSavedClaims(
						claimsResponse.getClaimsInIDToken(true),
						claimsResponse.getClaimsInUserInfo(true),
						claimsResponse.getAllClaims(true),
						isIDTokenRefreshApplicable(authz.allowsIDTokenRefresh(), authzRequest.getResponseType()),
						consentRecord.claims()
				)
		);
		if (authzRequest instanceof AuthenticationRequest) {
			authz.setClaimsLocales(((AuthenticationRequest) authzRequest).getClaimsLocales());
		}

		if (authzRequest.getResponseType().equals(ResponseType.IDTOKEN)) {
			conditionForIDTokenResponseType(authz);
		}

		return authz;
	}


	/**
	 * Creates a new authorisation for a direct authorisation request.
	 *
	 * @param issuer           The OpenID Provider issuer. Must not be
	 *                         {@code null}.
	 * @param subject          The subject. Must not be {@code null}.
	 * @param subjectSID       The subject session identifier, if one
	 *                         has been created for the subject, else
	 *                         {@code null}.
	 * @param authzRequest     The authorisation request. Must not be
	 *                         {@code null}.
	 * @param consentRecord    The consent record. Must not be
	 *                         {@code null}.
	 * @param grantTypes       The grant types supported by the
	 *                         client. Must not be {@code null}.
	 *
	 * @return The authorisation.
	 */
	Authorization createDirectAuthorization(final Issuer issuer,
						final Subject subject,
						final @Nullable SID subjectSID,
						final DirectAuthorizationRequest authzRequest,
						final ConsentRecord consentRecord,
						final Set<GrantType> grantTypes) {

		Authorization authz;

		if (authzRequest.getImpersonatedSubject() == null) {
			authz = new Authorization(
					subject,
					authzRequest.getClientID());
		} else {
			// impersonating another Subject
			authz = new Authorization(
					authzRequest.getImpersonatedSubject(),
					authzRequest.getClientID());

			authz.setActor(new Actor(subject));
		}

		assert issuer != null;
		authz.setIssuer(issuer);

		authz.setScope(authzRequest.getScope());
		authz.setSavedScope(
				computeNewSavedScope(
						authzRequest.getScope(),
						consentRecord.scope(),
						ResponseType.IDTOKEN_TOKEN));

		authz.setLongLived(authzRequest.isLongLived());
		if (grantTypes.contains(GrantType.REFRESH_TOKEN)) {
			if (authzRequest.getRefreshTokenSpec().issue()) {
				authz.setIssuesRefreshToken(true);
				authz.setRefreshTokenLifetime(authzRequest.getRefreshTokenSpec().getLifetime());
				authz.setRotatesRefreshToken(authzRequest.getRefreshTokenSpec().getRotate());
				authz.setAllowsIDTokenRefresh(authzRequest.getIDTokenSpec().isAllowRefresh());
			}
		}
		authz.setAccessTokenLifetime(authzRequest.getAccessTokenSpec().getLifetime());
		authz.setAccessTokenEncoding(authzRequest.getAccessTokenSpec().getEncoding());
		authz.setAccessTokenJWSAlg(authzRequest.getAccessTokenSpec().getJWSAlg().orElse(null));
		authz.setIssuesEncryptedAccessToken(authzRequest.getAccessTokenSpec().getEncryptSelfContained().orElse(false));
		authz.setAccessTokenSubjectType(authzRequest.getAccessTokenSpec().getSubjectType());
		authz.setAudienceList(authzRequest.getAudienceList());

		// Claims
		Set<String> claimNames;
		Set<String> requestedClaims = authzRequest.getResolvedClaims();
		ClaimsTransport claimsTransport = authzRequest.getClaimsSpec().getTransport();
		// The transport decides where claims go. Any transport other than USERINFO or ID_TOKEN,
		// including null, is rejected.
		if (ClaimsTransport.USERINFO.equals(claimsTransport)) {
			claimNames = requestedClaims;
		} else if (ClaimsTransport.ID_TOKEN.equals(claimsTransport)) {
			claimNames = new HashSet<>();
			// ID Token claims are listed only when refresh is allowed, with the prefix, e.g.
			// "email" becomes "id_token:email". Otherwise the set stays empty and no claim names
			// are set.
			if (authz.allowsIDTokenRefresh()) {
				for (String claimName: requestedClaims) {
					claimNames.add("id_token:" + claimName);
				}
			}
		} else {
			throw new ProviderException();
		}
		if (! claimNames.isEmpty()) {
			authz.setClaimNames(claimNames);
		}
		Set<String> newSavedClaims;
		// Requested and granted are the same set, so no saved claim is dropped as denied. Only the
		// UserInfo or ID Token placement decides what is saved.
		if (ClaimsTransport.USERINFO.equals(claimsTransport)) {
			newSavedClaims = computeNewSavedClaims(
					Collections.emptySet(),
					LangTagUtils.strip(requestedClaims),
					LangTagUtils.strip(requestedClaims),
					false,
					consentRecord.claims()
			);
		} else {
			newSavedClaims = computeNewSavedClaims(
					LangTagUtils.strip(requestedClaims),
					Collections.emptySet(),
					LangTagUtils.strip(requestedClaims),
					authz.allowsIDTokenRefresh(),
					consentRecord.claims()
			);
		}
		authz.setSavedClaimNames(newSavedClaims);
		authz.setClaimsLocales(authzRequest.getClaimsSpec().getLocales());
		authz.setClaimsData(authzRequest.getClaimsSpec().getData());
		authz.setPresetUserInfoClaims(authzRequest.getClaimsSpec().getPresetUserInfoClaims());

		// Subject session key
		if (subjectSID != null) {
			// Only the first element of the parsed SID is stored as the key.
			authz.setSubjectSIDKey(IdentifierWithHMAC.parseUnchecked(subjectSID.toString())[0]);
		}

		// Miscellaneous data
		authz.setData(authzRequest.getData());

		return authz;
	}
}
