/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jwt.proc;


import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.util.DateUtils;

import net.jcip.annotations.ThreadSafe;


/**
 * JWT claims verifier (RFC 7519, section 4.1): accepted audience,
 * exact-match claims, required and prohibited claims, and the
 * expiration ({@code exp}) and not-before ({@code nbf}) times with a
 * clock skew.
 *
 * @param <C> The security context type.
 */
@ThreadSafe
public class DefaultJWTClaimsVerifier<C extends SecurityContext> implements JWTClaimsSetVerifier<C> {


	/**
	 * The default maximum clock skew, in seconds.
	 */
	public static final int DEFAULT_MAX_CLOCK_SKEW_SECONDS = 60;


	/**
	 * The accepted audience values, {@code null} if not checked; a
	 * {@code null} element makes the audience optional.
	 */
	private final Set<String> acceptedAudience;


	/**
	 * The claims that must match exactly.
	 */
	private final JWTClaimsSet exactMatchClaims;


	/**
	 * The names of the required claims.
	 */
	private final Set<String> requiredClaims;


	/**
	 * The names of the prohibited claims.
	 */
	private final Set<String> prohibitedClaims;


	/**
	 * The maximum clock skew, in seconds.
	 */
	private int maxClockSkew = DEFAULT_MAX_CLOCK_SKEW_SECONDS;


	/**
	 * Creates a new verifier which only checks the {@code exp} and
	 * {@code nbf} times.
	 */
	public DefaultJWTClaimsVerifier() {
		this((Set<String>) null, null, null, null);
	}


	/**
	 * Creates a new verifier.
	 *
	 * @param exactMatchClaims The claims that must match exactly,
	 *                         {@code null} if none.
	 * @param requiredClaims   The names of the required claims,
	 *                         {@code null} if none.
	 */
	public DefaultJWTClaimsVerifier(final JWTClaimsSet exactMatchClaims,
					final Set<String> requiredClaims) {
		this((Set<String>) null, exactMatchClaims, requiredClaims, null);
	}


	/**
	 * Creates a new verifier.
	 *
	 * @param requiredAudience The required audience value, {@code null}
	 *                         if not checked.
	 * @param exactMatchClaims The claims that must match exactly,
	 *                         {@code null} if none.
	 * @param requiredClaims   The names of the required claims,
	 *                         {@code null} if none.
	 */
	public DefaultJWTClaimsVerifier(final String requiredAudience,
					final JWTClaimsSet exactMatchClaims,
					final Set<String> requiredClaims) {
		this(requiredAudience != null ? Collections.singleton(requiredAudience) : null,
			exactMatchClaims, requiredClaims, null);
	}


	/**
	 * Creates a new verifier.
	 *
	 * @param acceptedAudience The accepted audience values, {@code null}
	 *                         if not checked. A {@code null} element
	 *                         makes the audience optional.
	 * @param exactMatchClaims The claims that must match exactly,
	 *                         {@code null} if none.
	 * @param requiredClaims   The names of the required claims,
	 *                         {@code null} if none.
	 * @param prohibitedClaims The names of the prohibited claims,
	 *                         {@code null} if none.
	 */
	public DefaultJWTClaimsVerifier(final Set<String> acceptedAudience,
					final JWTClaimsSet exactMatchClaims,
					final Set<String> requiredClaims,
					final Set<String> prohibitedClaims) {
		this.acceptedAudience = acceptedAudience != null ? Collections.unmodifiableSet(new HashSet<>(acceptedAudience)) : null;
		this.exactMatchClaims = exactMatchClaims != null ? exactMatchClaims : new JWTClaimsSet.Builder().build();
		Set<String> req = new HashSet<>(this.exactMatchClaims.getClaimNames());
		if (this.acceptedAudience != null && ! this.acceptedAudience.contains(null)) {
			req.add("aud");
		}
		if (requiredClaims != null) {
			req.addAll(requiredClaims);
		}
		this.requiredClaims = Collections.unmodifiableSet(req);
		this.prohibitedClaims = prohibitedClaims != null ? Collections.unmodifiableSet(new HashSet<>(prohibitedClaims)) : Collections.emptySet();
	}


	/**
	 * Gets the accepted audience values.
	 *
	 * @return The accepted audience values, {@code null} if not checked.
	 */
	public Set<String> getAcceptedAudienceValues() {
		return acceptedAudience;
	}


	/**
	 * Gets the claims that must match exactly.
	 *
	 * @return The exact-match claims.
	 */
	public JWTClaimsSet getExactMatchClaims() {
		return exactMatchClaims;
	}


	/**
	 * Gets the names of the required claims.
	 *
	 * @return The required claim names.
	 */
	public Set<String> getRequiredClaims() {
		return requiredClaims;
	}


	/**
	 * Gets the names of the prohibited claims.
	 *
	 * @return The prohibited claim names.
	 */
	public Set<String> getProhibitedClaims() {
		return prohibitedClaims;
	}


	/**
	 * Gets the maximum clock skew.
	 *
	 * @return The maximum clock skew, in seconds.
	 */
	public int getMaxClockSkew() {
		return maxClockSkew;
	}


	/**
	 * Sets the maximum clock skew.
	 *
	 * @param maxClockSkewSeconds The maximum clock skew, in seconds.
	 */
	public void setMaxClockSkew(final int maxClockSkewSeconds) {
		maxClockSkew = maxClockSkewSeconds;
	}


	@Override
	public void verify(final JWTClaimsSet claimsSet, final C context)
		throws BadJWTException {

		// Audience
		if (acceptedAudience != null) {
			if (! claimsSet.getAudience().isEmpty()) {
				boolean accepted = false;
				for (String aud: claimsSet.getAudience()) {
					if (acceptedAudience.contains(aud)) {
						accepted = true;
						break;
					}
				}
				if (! accepted) {
					throw new BadJWTException("JWT audience rejected: " + claimsSet.getAudience());
				}
			} else if (! acceptedAudience.contains(null)) {
				throw new BadJWTException("JWT missing required audience");
			}
		}

		// Required claims
		Set<String> missing = new TreeSet<>(requiredClaims);
		missing.removeAll(claimsSet.getClaimNames());
		if (! missing.isEmpty()) {
			throw new BadJWTException("JWT missing required claims: " + missing);
		}

		// Prohibited claims
		Set<String> prohibitedPresent = new TreeSet<>(prohibitedClaims);
		prohibitedPresent.retainAll(claimsSet.getClaimNames());
		if (! prohibitedPresent.isEmpty()) {
			throw new BadJWTException("JWT has prohibited claims: " + prohibitedPresent);
		}

		// Exact match claims
		Map<String,Object> expected = exactMatchClaims.toJSONObject();
		Map<String,Object> actual = claimsSet.toJSONObject();
		for (Map.Entry<String,Object> en: expected.entrySet()) {
			if (! Objects.equals(en.getValue(), actual.get(en.getKey()))) {
				throw new BadJWTException("JWT " + en.getKey() + " claim has value " + actual.get(en.getKey()) + ", must be " + en.getValue());
			}
		}

		// Expiration and not-before times
		final Date now = new Date();
		final Date exp = claimsSet.getExpirationTime();
		if (exp != null && ! DateUtils.isAfter(exp, now, maxClockSkew)) {
			throw new ExpiredJWTException("Expired JWT");
		}
		final Date nbf = claimsSet.getNotBeforeTime();
		if (nbf != null && ! DateUtils.isBefore(nbf, now, maxClockSkew)) {
			throw new BadJWTException("JWT before use time");
		}
	}
}
