package com.nimbusds.openid.connect.provider.authz.resolvers.claims;

import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.openid.connect.provider.authz.messages.in.Consent;
import com.nimbusds.openid.connect.provider.authz.resolvers.ConsentAllKeywordSupport;
import com.nimbusds.openid.connect.provider.authz.session.ConsentSession;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenTaggedClaim;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.OIDCClaimsRequest;
import com.nimbusds.openid.connect.sdk.OIDCResponseTypeValue;
import com.nimbusds.openid.connect.sdk.assurance.claims.VerifiedClaimsSetRequest;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Claims to include in the subsequent ID token and/or UserInfo response
 * after obtaining the user's consent for the release of the requested claims.
 *
 * <p>Related specifications:
 *
 * <ul>
 *      <li>OpenID Connect Core 1.0, sections 5.5 and 12.
 *      <li>OpenID Connect Assurance 1.0
 * </ul>
 */
@Immutable
public final class ClaimsResponse {


	/**
	 * The claims to include in the ID token, may be tagged (e.g. "verified:email") or
	 * untagged (e.g. "email").
	 */
	private final Set<String> claimsInIDToken;


	/**
	 * The claims to include in the UserInfo, may be tagged (e.g. "verified:email") or
	 * untagged (e.g. "email").
	 */
	private final Set<String> claimsInUserInfo;


	/**
	 * The authorised OPTIONAL data aggregation parameters for the
	 * granted claims.
	 */
	private final JSONObject claimsData;


	/**
	 * Creates a new claims response.
	 *
	 * @param claimsInIDToken The claims to include in the ID token.
	 *                        Must not be {@code null}.
	 * @param claimsInUserInfo The claims to include in the UserInfo.
	 *                         Must not be {@code null}.
	 * @param claimsData       The authorised OPTIONAL data aggregation
	 *                         parameters for the granted claims,
	 *                         {@code null} if unspecified.
	 */
	private ClaimsResponse(final Set<String> claimsInIDToken,
			       final Set<String> claimsInUserInfo,
			       final @Nullable JSONObject claimsData) {

		// Both sets are required. An empty set means no claims for that target, and null is
		// rejected.
		this.claimsInIDToken = Objects.requireNonNull(claimsInIDToken);
		this.claimsInUserInfo = Objects.requireNonNull(claimsInUserInfo);
		this.claimsData = claimsData;
	}


	/**
	 * Gets the claims to include in the ID token.
	 *
	 * @param stripLangTags {@code true} to strip language tags
	 *                      (if any) from the names.
	 *
	 * @return The claims to include.
	 */
	public Set<String> getClaimsInIDToken(final boolean stripLangTags) {

		// Without stripping, the stored set itself is returned, tags intact, e.g. "name#de".
		return stripLangTags ? LangTagUtils.strip(claimsInIDToken) : claimsInIDToken;
	}


	/**
	 * Gets the claims to include in the ID token with prefix.
	 *
	 * <p>Example prefixed claim names: "id_token:name", "id_token:email",
	 * etc.
	 *
	 * @param stripLangTags {@code true} to strip language tags
	 *                      (if any) from the names.
	 *
	 * @return The claims to include in the ID token prefixed with
	 *         "id_token:".
	 */
	public Set<String> getClaimsInIDTokenWithPrefix(final boolean stripLangTags) {

		Set<String> out = new HashSet<>();

		for (String claim: getClaimsInIDToken(stripLangTags)) {
			// The prefix is applied after the optional tag stripping, e.g. "name#de" becomes
			// "id_token:name" when stripping is on.
			out.add("id_token:" + claim);
		}

		return out;
	}


	/**
	 * Gets the claims to include in the UserInfo.
	 *
	 * @param stripLangTags {@code true} to strip language tags
	 *                      (if any) from the names.
	 *
	 * @return The claims to include.
	 */
	public Set<String> getClaimsInUserInfo(final boolean stripLangTags) {

		return stripLangTags ? LangTagUtils.strip(claimsInUserInfo) : claimsInUserInfo;
	}


	/**
	 * Gets all the claims to include / were consented to, for the ID
	 * token and UserInfo.
	 *
	 * @param stripLangTags {@code true} to strip language tags
	 *                      (if any) from the names.
	 *
	 * @return The claims to include / were consented to.
	 */
	public Set<String> getAllClaims(final boolean stripLangTags) {

		// A claim present in both the ID token and UserInfo sets appears once in the union.
		var superSet = new HashSet<String>();
		superSet.addAll(getClaimsInIDToken(stripLangTags));
		superSet.addAll(getClaimsInUserInfo(stripLangTags));
		return superSet;
	}


	/**
	 * Gets the authorised OPTIONAL data aggregation parameters for the
	 * granted claims.
	 *
	 * @return The authorised data aggregation parameters for the
	 *         granted claims, {@code null} if unspecified.
	 */
	public @Nullable JSONObject getClaimsData() {

		return claimsData;
	}


	/**
	 * Resolves the claims to include in the subsequent ID token and
	 * UserInfo response based on the claims consented to by the user.
	 *
	 * @param consentSession The consent session. Must not be
	 *                       {@code null}.
	 * @param consent        The consent information submitted by the
	 *                       user. Must not be {@code null}.
	 *
	 * @return The claims response.
	 */
	public static ClaimsResponse resolve(final ConsentSession consentSession,
					     final Consent consent) {
		Set<String> claimsInIDToken = new HashSet<>();
		Set<String> claimsInUserInfo = new HashSet<>();

		// Check which of the requested claims were consented, comparing
		// the names without language tags
		Set<String> finalConsentedClaims = ConsentAllKeywordSupport.resolveFinalConsentedClaimNames(consentSession.getAllClaims(true), consent.getClaimsSpec().getNames());

		for (var requestedClaim : consentSession.getClaimsInIDToken(false)) {
			// Requested names keep their language tags (e.g. "name#de"), but consent is matched on
			// the stripped name, so consenting to "name" releases every tagged variant of it that
			// was requested.
			if (finalConsentedClaims.contains(LangTagUtils.strip(requestedClaim))) {
				claimsInIDToken.add(requestedClaim);
			}
		}

		for (var requestedClaim : consentSession.getClaimsInUserInfo(false)) {
			if (finalConsentedClaims.contains(LangTagUtils.strip(requestedClaim))) {
				claimsInUserInfo.add(requestedClaim);
			}
		}

		// Consented claims which the client did not request
		final var nonRequestedConsentedClaims = new HashSet<String>();
		nonRequestedConsentedClaims.addAll(finalConsentedClaims);
		// The removal compares against the stripped request names, the same form used to resolve
		// consent, so a consented "name" is not treated as new when "name#de" was requested.
		nonRequestedConsentedClaims.removeAll(consentSession.getAllClaims(true));

		// Where untagged claims go depends on the original response type
		final ResponseType responseType = consentSession.getAuthorizationRequest().getResponseType();

		// A consented claim the client never requested is routed by its tag. An id_token: tagged
		// claim goes into the ID token with the tag removed. An untagged claim goes into the ID
		// token only when the response type is exactly "id_token", because no access token is
		// issued to call UserInfo then. In every other case it goes to UserInfo.
		for (final String c: nonRequestedConsentedClaims) {
			if (IDTokenTaggedClaim.isTagged(c)) {
				claimsInIDToken.add(IDTokenTaggedClaim.stripPrefix(c));
			} else if (responseType.equals(new ResponseType(OIDCResponseTypeValue.ID_TOKEN))) {
				claimsInIDToken.add(c);
			} else {
				claimsInUserInfo.add(c);
			}
		}

		return new ClaimsResponse(claimsInIDToken, claimsInUserInfo, consent.getClaimsSpec().getData());
	}


	/**
	 * Resolves the claims to include in the subsequent ID token and
	 * UserInfo response for a {@code prompt=none} request, given that
	 * the user has already consented to it.
	 *
	 * @param authzRequest  The authorisation request. Must not be
	 *                      {@code null}.
	 * @param customClaimsMap The provider configuration for admin-defined
	 *                        mapping of scope values to claims. Must not
	 *                        be {@code null}.
	 *
	 * @return The resolved claims response.
	 */
	public static ClaimsResponse resolveForPromptNone(final AuthorizationRequest authzRequest,
							  final CustomClaimsMap customClaimsMap) {
		// What claims to include for the ID token / UserInfo depends on:
		// * the response type and scope
		// * the OIDC claims request, if any
		// * the custom scope value to claims map
		var mergedClaimsRequest = OIDCClaimsRequest.resolve(
			authzRequest.getResponseType(),
			authzRequest.getScope(),
			authzRequest instanceof AuthenticationRequest ? (((AuthenticationRequest)authzRequest).getOIDCClaims()) : null,
			customClaimsMap.map());

		var claimsInIDToken = new HashSet<String>();
		// A null ID token claims request contributes nothing, which leaves the set empty rather
		// than failing.
		if (mergedClaimsRequest.getIDTokenClaimsRequest() != null) {
			claimsInIDToken.addAll(mergedClaimsRequest.getIDTokenClaimsRequest().getClaimNames(true));
		}

		for (var vcsr : mergedClaimsRequest.getIDTokenVerifiedClaimsRequestList()) {
			for (var claimName : vcsr.getClaimNames(true)) {
				// Verified claims are stored with a "verified:" prefix so they stay distinct from
				// a plain claim of the same name, e.g. "email" and "verified:email".
				claimsInIDToken.add("verified:" + claimName);
			}
		}

		var claimsInUserInfo = new HashSet<String>();
		if (mergedClaimsRequest.getUserInfoClaimsRequest() != null) {
			claimsInUserInfo.addAll(mergedClaimsRequest.getUserInfoClaimsRequest().getClaimNames(true));
		}

		for (var vcsr : mergedClaimsRequest.getUserInfoVerifiedClaimsRequestList()) {
			for (var claimName : vcsr.getClaimNames(true)) {
				claimsInUserInfo.add("verified:" + claimName);
			}
		}

		// No consent form is shown for prompt=none, so there are no authorised aggregation
		// parameters to carry over.
		return new ClaimsResponse(claimsInIDToken, claimsInUserInfo, null);
	}
}
