package com.nimbusds.openid.connect.provider.authz.resolvers.claims;

import com.nimbusds.langtag.LangTag;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Resolved claims request.
 */
@Immutable
public final class ResolvedClaimsRequest {


	/**
	 * The newly requested, non-consented and to be consented claims.
	 */
	private final Pair<Set<String>, Set<String>> newlyRequestedClaims;


	/**
	 * The user-consented claims (from previous consent sessions).
	 */
	private final Pair<Set<String>, Set<String>> consentedClaims;


	/**
	 * Auto-consented claims granted by admin-config or client.
	 */
	private final Set<String> otherConsentedClaims;


	/**
	 * All user-consented claims for the ID token.
	 */
	private final Set<String> claimsInIDToken;


	/**
	 * All user-consented claims for the UserInfo.
	 */
	private final Set<String> claimsInUserInfo;


	/**
	 * Optional desired claims UI locales, {@code null} if unspecified.
	 */
	private final List<LangTag> claimsLocales;


	/**
	 * Requested and default purposes, keyed by claim name.
	 *
	 * <p>Related specifications:
	 *
	 * <ul>
	 *     <li>OpenID Connect Core 1.0, section 5.5.
	 * </ul>
	 */
	private final Map<String, String> purposes;


	/**
	 * The verification claims for the ID token.
	 */
	private final JSONObject verificationIDTokenClaims;


	/**
	 * The verification claims for the UserInfo.
	 */
	private final JSONObject verificationUserInfoClaims;


	/**
	 * Creates a new resolved claims request.
	 *
	 * @param newlyRequestedClaims       The newly requested
	 *                                   non-consented and
	 *                                   to-be-consented claims.
	 * @param consentedClaims            The user-consented claims (from
	 *                                   previous consent sessions).
	 * @param otherConsentedClaims       The auto-consented claims
	 *                                   granted by admin-config or
	 *                                   client policy. Must not be
	 *                                   {@code null}.
	 * @param claimsInIDToken            The claims for the ID token.
	 * @param claimsInUserInfo           The claims for the UserInfo.
	 * @param claimsLocales              The optional desired claims UI
	 *                                   locales, {@code null} if
	 *                                   unspecified.
	 * @param purposes                   The requested and default
	 *                                   purposes, {@code null} if none.
	 * @param verIDTokenClaims           The verification claims for the
	 *                                   ID token, {@code null} if
	 *                                   none.
	 * @param verUserInfoClaims          The verification claims for the
	 *                                   UserInfo, {@code null} if none.
	 */
	public ResolvedClaimsRequest(final Pair<Set<String>, Set<String>> newlyRequestedClaims,
				     final Pair<Set<String>, Set<String>> consentedClaims,
				     final Set<String> otherConsentedClaims,
				     final Set<String> claimsInIDToken,
				     final Set<String> claimsInUserInfo,
				     final @Nullable List<LangTag> claimsLocales,
				     final @Nullable Map<String, String> purposes,
				     final @Nullable JSONObject verIDTokenClaims,
				     final @Nullable JSONObject verUserInfoClaims) {

		// The two pairs and the consented and target claim sets must be non-null. Locales,
		// purposes and the verification objects are optional and may be null.
		this.newlyRequestedClaims = Objects.requireNonNull(newlyRequestedClaims);
		this.consentedClaims = Objects.requireNonNull(consentedClaims);
		this.otherConsentedClaims = Objects.requireNonNull(otherConsentedClaims);
		this.claimsInIDToken = Objects.requireNonNull(claimsInIDToken);
		this.claimsInUserInfo = Objects.requireNonNull(claimsInUserInfo);
		this.claimsLocales = claimsLocales;
		this.purposes = purposes;
		this.verificationIDTokenClaims = verIDTokenClaims;
		this.verificationUserInfoClaims = verUserInfoClaims;
	}


	/**
	 * Gets the newly requested claims. The included and excluded claims
	 * are returned on the left and right of the {@link Pair} container.
	 *
	 * @return The included and excluded claims.
	 */
	public Pair<Set<String>,Set<String>> getNewlyRequestedClaims() {
		// The left side holds the included claims and the right side the excluded ones. Callers
		// must not swap them.
		return newlyRequestedClaims;
	}


	/**
	 * Checks if there are no newly requested claims.
	 *
	 * @return {@code true} if there are no newly requested claims, else
	 *         {@code false}.
	 */
	public boolean noNewlyRequestedClaims() {

		// Consent is needed only if something is newly included or newly excluded. Both sides must
		// be empty for this to return true.
		return newlyRequestedClaims.getLeft().isEmpty() && newlyRequestedClaims.getRight().isEmpty();
	}


	/**
	 * Gets the previously granted consented claims. The included and
	 * excluded claims are returned on the left and right of the
	 * {@link Pair} container.
	 *
	 * @return The included and excluded claims.
	 */
	public Pair<Set<String>,Set<String>> getConsentedClaims() {
		// The pairing follows the same left/right convention as the newly requested claims.
		return consentedClaims;
	}


	/**
	 * Gets the other consented claims granted by admin-config or client
	 * policy.
	 *
	 * @return The other consented claims.
	 */
	public Set<String> getOtherConsentedClaims() {
		// These claims are granted without asking the user, so they are kept separate from the
		// claims the user consented to.
		return otherConsentedClaims;
	}


	/**
	 * Gets all claims to include in the ID token.
	 *
	 * @return The claims.
	 */
	public Set<String> getClaimsInIDToken() {
		// The stored set is returned as it is. The class is marked immutable, so callers are
		// expected not to modify it.
		return claimsInIDToken;
	}


	/**
	 * Gets all claims to include in the UserInfo.
	 *
	 * @return The claims.
	 */
	public Set<String> getClaimsInUserInfo() {
		return claimsInUserInfo;
	}


	/**
	 * Gets the optional desired claims locales.
	 *
	 * @return The desired claims locales, {@code null} if unspecified.
	 */
	public @Nullable List<LangTag> getClaimsLocales() {
		// A null value means no locale preference, which is distinct from an empty list.
		return claimsLocales;
	}


	/**
	 * Gets the requested and default purposes, if any.
	 *
	 * @return The purposes, {@code null} if none.
	 */
	public @Nullable Map<String, String> getPurposes() {
		// A null value means no purposes, which callers must handle separately from an empty map.
		return purposes;
	}


	/**
	 * Returns the verification claims for the ID token.
	 *
	 * @return The verification claims for the ID token, {@code null}
	 *         if none.
	 */
	public @Nullable JSONObject getVerificationForIDTokenClaims() {
		// The verification claims are held as raw JSON and returned as they are, null if none.
		return verificationIDTokenClaims;
	}


	/**
	 * Returns the verification claims for the UserInfo.
	 *
	 * @return The verification claims for the UserInfo, {@code null} if
	 *         none.
	 */
	public @Nullable JSONObject getVerificationForUserInfoClaims() {
		return verificationUserInfoClaims;
	}
}
