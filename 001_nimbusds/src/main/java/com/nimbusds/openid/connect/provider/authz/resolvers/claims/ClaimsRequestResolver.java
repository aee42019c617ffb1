package com.nimbusds.openid.connect.provider.authz.resolvers.claims;


import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.openid.connect.sdk.OIDCClaimsRequest;
import com.nimbusds.openid.connect.sdk.claims.ClaimsSetRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Resolves the claims that an authorisation request asks for, from its
 * response type, scope (with the custom scope value to claims map) and
 * OpenID claims request, and sorts them into newly requested and already
 * consented ones, for the consent prompt.
 */
@ThreadSafe
public class ClaimsRequestResolver {
	
	
	/**
	 * The custom scope value to claim names map.
	 */
	private final CustomClaimsMap customClaimsMap;
	
	
	/**
	 * Creates a new claims request resolver.
	 *
	 * @param customClaimsMap The custom scope value to claim names map.
	 *                        Must not be {@code null}.
	 */
	public ClaimsRequestResolver(final CustomClaimsMap customClaimsMap) {
		if (customClaimsMap == null) {
			throw new IllegalArgumentException("The custom claims map must not be null");
		}
		this.customClaimsMap = customClaimsMap;
	}
	
	
	/**
	 * Adds the entries of a claims set request.
	 */
	private static void addEntries(final @Nullable ClaimsSetRequest request,
				       final String prefix,
				       final Set<String> target,
				       final Set<String> essential,
				       final Map<String, String> purposes) {
		if (request == null) {
			return;
		}
		for (ClaimsSetRequest.Entry en: request.getEntries()) {
			// The name keeps its language tag, e.g. name#de. The target set keeps the tag, while
			// the essential set and the purpose map key on the stripped name.
			String name = prefix + en.getClaimName(true);
			target.add(name);
			if (en.isEssential()) {
				// A claim that is essential in either the ID token or the UserInfo request counts
				// as essential for its stripped name.
				essential.add(LangTagUtils.strip(name));
			}
			JSONObject spec = en.getRequestObject();
			// Only string purposes are taken. For the same stripped name a later entry overwrites
			// an earlier one, so a UserInfo purpose replaces an ID token one.
			if (spec != null && spec.get("purpose") instanceof String) {
				purposes.put(LangTagUtils.strip(name), (String) spec.get("purpose"));
			}
		}
	}
	
	
	/**
	 * Resolves the claims request.
	 *
	 * @param responseType    The response type. Must not be {@code null}.
	 * @param scope           The requested scope, {@code null} if none.
	 * @param claimsRequest   The OpenID claims request, {@code null} if
	 *                        none.
	 * @param claimsLocales   The claims locales, {@code null} if not
	 *                        specified.
	 * @param consentedClaims The claim names already consented by the
	 *                        subject, without language tags. Must not be
	 *                        {@code null}.
	 *
	 * @return The resolved claims request.
	 */
	public ResolvedClaimsRequest resolve(final ResponseType responseType,
					     final @Nullable Scope scope,
					     final @Nullable OIDCClaimsRequest claimsRequest,
					     final @Nullable List<LangTag> claimsLocales,
					     final Set<String> consentedClaims) {
		
		// A missing scope is resolved as an empty scope, leaving the response type and claims
		// request to decide.
		OIDCClaimsRequest merged = OIDCClaimsRequest.resolve(
			responseType,
			scope != null ? scope : new Scope(),
			claimsRequest,
			customClaimsMap.map());
		
		Set<String> claimsInIDToken = new LinkedHashSet<>();
		Set<String> claimsInUserInfo = new LinkedHashSet<>();
		Set<String> essential = new HashSet<>();
		Map<String, String> purposes = new HashMap<>();
		
		addEntries(merged.getIDTokenClaimsRequest(), "", claimsInIDToken, essential, purposes);
		addEntries(merged.getUserInfoClaimsRequest(), "", claimsInUserInfo, essential, purposes);
		
		JSONObject verIDToken = null;
		if (merged.getIDTokenVerifiedClaimsRequestList() != null) {
			for (var vcsr: merged.getIDTokenVerifiedClaimsRequestList()) {
				for (String name: vcsr.getClaimNames(true)) {
					// Verified claims get a "verified:" prefix, so they don't merge with a plain
					// claim of the same name.
					claimsInIDToken.add("verified:" + name);
				}
			}
			// The verification element is read from the submitted claims request as JSON. It is
			// taken only when id_token.verified_claims is an object holding a verification object;
			// an array or anything else leaves it null.
			if (claimsRequest != null && claimsRequest.toJSONObject().get("id_token") instanceof JSONObject) {
				Object v = ((JSONObject) claimsRequest.toJSONObject().get("id_token")).get("verified_claims");
				if (v instanceof JSONObject && ((JSONObject) v).get("verification") instanceof JSONObject) {
					verIDToken = (JSONObject) ((JSONObject) v).get("verification");
				}
			}
		}
		
		JSONObject verUserInfo = null;
		if (merged.getUserInfoVerifiedClaimsRequestList() != null) {
			for (var vcsr: merged.getUserInfoVerifiedClaimsRequestList()) {
				for (String name: vcsr.getClaimNames(true)) {
					claimsInUserInfo.add("verified:" + name);
				}
			}
			if (claimsRequest != null && claimsRequest.toJSONObject().get("userinfo") instanceof JSONObject) {
				Object v = ((JSONObject) claimsRequest.toJSONObject().get("userinfo")).get("verified_claims");
				if (v instanceof JSONObject && ((JSONObject) v).get("verification") instanceof JSONObject) {
					verUserInfo = (JSONObject) ((JSONObject) v).get("verification");
				}
			}
		}
		
		// Sort the stripped names into new and consented, essential and voluntary
		Set<String> allRequested = new LinkedHashSet<>();
		// Stripping merges tagged variants, e.g. name and name#de become one name. ID token names
		// come first in the order.
		allRequested.addAll(LangTagUtils.strip(claimsInIDToken));
		allRequested.addAll(LangTagUtils.strip(claimsInUserInfo));
		
		Set<String> newEssential = new LinkedHashSet<>();
		Set<String> newVoluntary = new LinkedHashSet<>();
		Set<String> consentedEssential = new LinkedHashSet<>();
		Set<String> consentedVoluntary = new LinkedHashSet<>();
		
		for (String name: allRequested) {
			boolean isEssential = essential.contains(name);
			if (consentedClaims.contains(name)) {
				(isEssential ? consentedEssential : consentedVoluntary).add(name);
			} else {
				(isEssential ? newEssential : newVoluntary).add(name);
			}
		}
		
		// Claims consented earlier but not requested this time are passed on separately.
		Set<String> otherConsented = new LinkedHashSet<>(consentedClaims);
		otherConsented.removeAll(allRequested);
		
		return new ResolvedClaimsRequest(
			new ImmutablePair<>(newEssential, newVoluntary),
			new ImmutablePair<>(consentedEssential, consentedVoluntary),
			otherConsented,
			claimsInIDToken,
			claimsInUserInfo,
			claimsLocales,
			purposes.isEmpty() ? null : purposes,
			verIDToken,
			verUserInfo);
	}
}
