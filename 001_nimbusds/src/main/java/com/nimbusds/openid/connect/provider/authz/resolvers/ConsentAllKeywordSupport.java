package com.nimbusds.openid.connect.provider.authz.resolvers;

import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.OIDCClaimsRequest;
import com.nimbusds.openid.connect.sdk.assurance.claims.VerifiedClaimsSetRequest;
import com.nimbusds.openid.connect.sdk.claims.ClaimsSetRequest;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Support for the {@code *} keyword in consent.
 */
public final class ConsentAllKeywordSupport {
	
	
	static final Scope.Value SCOPE_VALUE_KEYWORD = new Scope.Value("*");
	
	
	static final String CLAIM_NAME_KEYWORD = "*";
	
	
	/**
	 * Sanitises the scope and claims in a new authorisation request if
	 * they contain the {@link #SCOPE_VALUE_KEYWORD consent-all-scopes}
	 * and {@link #CLAIM_NAME_KEYWORD consent-all-claims} keywords.
	 *
	 * @param request The authorisation (OAuth 2.0 or OpenID Connect) to
	 *                sanitise. May be {@code null}.
	 *
	 * @return A sanitised version of the specified request.
	 */
	public static AuthorizationRequest sanitize(final AuthorizationRequest request) {
		
		// A null request passes through as null, so callers may sanitise without checking first.
		if (request == null) {
			return null;
		}
		
		// OIDC requests also carry a claims parameter that can hold the keyword, so they need
		// their own builder.
		if (request instanceof AuthenticationRequest oidcAuthRequest) {
			return new AuthenticationRequest.Builder(oidcAuthRequest)
				.scope(sanitize(request.getScope()))
				.claims(sanitize(oidcAuthRequest.getOIDCClaims()))
				.build();
		}
		
		// Default to non-OIDC sanitising
		return new AuthorizationRequest.Builder(request)
			.scope(sanitize(request.getScope()))
			.build();
	}
	
	
	/**
	 * Returns a new scope and leaves the input untouched. A scope that held only the keyword comes
	 * back empty, not null.
	 */
	static Scope sanitize(final Scope scope) {
		
		if (scope == null) {
			return null;
		}
		
		final Scope sanitizedScope = new Scope();
		for (Scope.Value v: scope) {
			if (v.equals(SCOPE_VALUE_KEYWORD)) {
				continue;
			}
			sanitizedScope.add(v);
		}
		return sanitizedScope;
	}
	
	
	private static Collection<ClaimsSetRequest.Entry> sanitize(final Collection<ClaimsSetRequest.Entry> entries) {
		Collection<ClaimsSetRequest.Entry> out = new LinkedList<>();
		for (ClaimsSetRequest.Entry in: entries) {
			// The match ignores case, unlike the plain claim name set check, which trims
			// whitespace but is case sensitive.
			if (in.getClaimName(false).equalsIgnoreCase(CLAIM_NAME_KEYWORD)) {
				continue;
			}
			out.add(in);
		}
		return out;
	}
	
	
	static OIDCClaimsRequest sanitize(final OIDCClaimsRequest claimsRequest) {
		
		if (claimsRequest == null) {
			return null;
		}
		
		OIDCClaimsRequest sanitizedClaimsRequest = new OIDCClaimsRequest();
		
		if (claimsRequest.getIDTokenClaimsRequest() != null) {
			Collection<ClaimsSetRequest.Entry> in = claimsRequest.getIDTokenClaimsRequest().getEntries();
			Collection<ClaimsSetRequest.Entry> out = sanitize(in);
			// A claims set left empty after removing the keyword is dropped entirely, not kept as
			// an empty set.
			if (! out.isEmpty()) {
				sanitizedClaimsRequest = sanitizedClaimsRequest.withIDTokenClaimsRequest(new ClaimsSetRequest(out));
			}
		}
		
		if (claimsRequest.getUserInfoClaimsRequest() != null) {
			Collection<ClaimsSetRequest.Entry> in = claimsRequest.getUserInfoClaimsRequest().getEntries();
			Collection<ClaimsSetRequest.Entry> out = sanitize(in);
			if (! out.isEmpty()) {
				sanitizedClaimsRequest = sanitizedClaimsRequest.withUserInfoClaimsRequest(new ClaimsSetRequest(out));
			}
		}
		
		// Verified claims sets are kept even when they end up with no entries, so their
		// verification element is preserved.
		List<VerifiedClaimsSetRequest> out = new LinkedList<>();
		for (VerifiedClaimsSetRequest in: claimsRequest.getIDTokenVerifiedClaimsRequestList()) {
			Collection<ClaimsSetRequest.Entry> entries = in.getEntries();
			Collection<ClaimsSetRequest.Entry> sanitizedEntries = sanitize(entries);
			out.add(new VerifiedClaimsSetRequest(sanitizedEntries, in.getVerificationJSONObject()));
		}
		
		sanitizedClaimsRequest = sanitizedClaimsRequest.withIDTokenVerifiedClaimsRequestList(out);
		
		out = new LinkedList<>();
		for (VerifiedClaimsSetRequest in: claimsRequest.getUserInfoVerifiedClaimsRequestList()) {
			Collection<ClaimsSetRequest.Entry> entries = in.getEntries();
			Collection<ClaimsSetRequest.Entry> sanitizedEntries = sanitize(entries);
			out.add(new VerifiedClaimsSetRequest(sanitizedEntries, in.getVerificationJSONObject()));
		}
		
		sanitizedClaimsRequest = sanitizedClaimsRequest.withUserInfoVerifiedClaimsRequestList(out);
		
		return sanitizedClaimsRequest;
	}
	
	
	/**
	 * Names are compared after trimming, so " * " is also removed, but the names that are kept are
	 * added unchanged.
	 */
	static Set<String> sanitize(final Set<String> claimNames) {
		
		if (claimNames == null) {
			return null;
		}
		
		Set<String> sanitizedClaimNames = new HashSet<>();
		
		for (String name: claimNames) {
			if (CLAIM_NAME_KEYWORD.equals(name.trim())) {
				continue;
			}
			sanitizedClaimNames.add(name);
		}
		
		return sanitizedClaimNames;
	}
	
	
	/**
	 * Checks if an authorisation request includes the
	 * {@link #SCOPE_VALUE_KEYWORD consent-all-scopes} keyword.
	 *
	 * @param scope The scope to check. May be {@code null}.
	 *
	 * @return {@code true} if the keyword is present, else {@code false}.
	 */
	public static boolean containsKeyword(final Scope scope) {
		
		return scope != null && scope.contains(SCOPE_VALUE_KEYWORD);
	}
	
	
	/**
	 * Checks if an authorisation request includes the
	 * {@link #CLAIM_NAME_KEYWORD consent-all-claims} keyword.
	 * <p>
	 * Note that it is assumed the {@link #sanitize} method was called on
	 * this claims set beforehand, otherwise it may not detect the
	 * presence of a nested keyword in a VCIX claims request.
	 *
	 * @param claims The claims to check. May be {@code null}.
	 *
	 * @return {@code true} if the keyword is present, else {@code false}.
	 */
	public static boolean containsKeyword(final Set<String> claims) {
		
		// Plain contains check: a keyword with surrounding whitespace is not detected here.
		return claims != null && claims.contains(CLAIM_NAME_KEYWORD);
	}
	
	
	/**
	 * Resolves the final consented scope for an authorisation request
	 * that includes the
	 * {@link #SCOPE_VALUE_KEYWORD consent-all-scopes} keyword. The
	 * keyword is substituted with all scope values requested by the
	 * client.
	 *
	 * @param requestedScope The scope requested by the client. May be
	 *                       {@code null} if none.
	 * @param consentedScope The scope the subject consented to. May be
	 *                       {@code null} if the keyword {@link #SCOPE_VALUE_KEYWORD}
	 *                       is not present in the authorisation request.
	 *
	 * @return The resolved (and sanitised) consented scope for the
	 *         authorisation request.
	 */
	public static Scope resolveFinalConsentedScope(final Scope requestedScope,
						       final Scope consentedScope) {
		
		// Example: requested "openid email" and consented "* profile" gives "openid email
		// profile".
		if (containsKeyword(consentedScope)) {
			final Scope finalScope = new Scope();
			if (requestedScope != null) {
				finalScope.addAll(requestedScope);
			}
			// Any consented values besides the keyword are also kept, even ones the client did not
			// request.
			finalScope.addAll(sanitize(consentedScope)); // other scopes
			return finalScope;
		} else {
			return consentedScope;
		}
	}
	
	
	/**
	 * Resolves the final consented claim names for an authorisation
	 * request that includes the
	 * {@link #CLAIM_NAME_KEYWORD consent-all-claims} keyword. The
	 * keyword is substituted with all claim names requested by the
	 * client. Does not currently distinguish between id_token and
	 * userinfo claims (both sets are included).
	 *
	 * @param requestedClaims The claim names requested by the client.
	 *                        May be {@code null} if none.
	 * @param consentedClaims The claim names the subject consented to.
	 *                        May be {@code null} if the keyword
	 *                        {@link #CLAIM_NAME_KEYWORD} is not present
	 *                        in the authorisation request.
	 *
	 * @return The resolved (and sanitised) consented claim names for the
	 *         authorisation request.
	 */
	public static Set<String> resolveFinalConsentedClaimNames(final Set<String> requestedClaims,
								  final Set<String> consentedClaims) {
		
		// Both sets are merged without splitting out id_token and userinfo claims.
		if (containsKeyword(consentedClaims)) {
			final Set<String> finalClaims = new HashSet<>();
			if (requestedClaims != null) {
				finalClaims.addAll(requestedClaims);
			}
			// The keyword itself is removed, so "*" never appears in the result.
			finalClaims.addAll(sanitize(consentedClaims));
			return finalClaims;
		} else {
			return consentedClaims;
		}
	}
	
	
	/**
	 * Prevents public instantiation.
	 */
	private ConsentAllKeywordSupport() { }
}
