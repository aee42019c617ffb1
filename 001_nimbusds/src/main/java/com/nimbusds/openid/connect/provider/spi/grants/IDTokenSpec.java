package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OpenID Connect ID token specification: whether an ID token is issued,
 * its lifetime, an impersonated subject, and whether it may be refreshed.
 *
 * <p>JSON object representation:
 *
 * <pre>
 * {
 *   "issue"            : true,
 *   "lifetime"         : 300,
 *   "impersonated_sub" : "bob",
 *   "allow_refresh"    : false
 * }
 * </pre>
 */
@Immutable
public class IDTokenSpec {


	/**
	 * No ID token.
	 */
	public static final IDTokenSpec NONE = new IDTokenSpec(false, 0L, null, false);


	/**
	 * Whether an ID token is issued.
	 */
	private final boolean issue;


	/**
	 * The ID token lifetime, in seconds, zero for the default.
	 */
	private final long lifetime;


	/**
	 * The impersonated subject, {@code null} if none.
	 */
	private final @Nullable Subject impersonatedSubject;


	/**
	 * Whether the ID token may be refreshed.
	 */
	private final boolean allowRefresh;


	/**
	 * Creates a new ID token specification.
	 *
	 * @param issue               {@code true} if an ID token is issued.
	 * @param lifetime            The ID token lifetime, in seconds, zero
	 *                            for the default.
	 * @param impersonatedSubject The impersonated subject, {@code null}
	 *                            if none.
	 * @param allowRefresh        {@code true} if the ID token may be
	 *                            refreshed with a refresh token.
	 */
	public IDTokenSpec(final boolean issue,
			   final long lifetime,
			   final @Nullable Subject impersonatedSubject,
			   final boolean allowRefresh) {
		this.issue = issue;
		this.lifetime = lifetime;
		this.impersonatedSubject = impersonatedSubject;
		this.allowRefresh = allowRefresh;
	}


	/**
	 * Returns {@code true} if an ID token is issued.
	 *
	 * @return {@code true} if an ID token is issued.
	 */
	public boolean issue() {
		return issue;
	}


	/**
	 * Returns the ID token lifetime.
	 *
	 * @return The lifetime, in seconds, zero for the default.
	 */
	public long getLifetime() {
		return lifetime;
	}


	/**
	 * Returns the impersonated subject.
	 *
	 * @return The impersonated subject, {@code null} if none.
	 */
	public @Nullable Subject getImpersonatedSubject() {
		return impersonatedSubject;
	}


	/**
	 * Returns {@code true} if the ID token may be refreshed.
	 *
	 * @return {@code true} if refresh is allowed.
	 */
	public boolean isAllowRefresh() {
		return allowRefresh;
	}


	/**
	 * Returns a JSON object representation of this specification.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {

		JSONObject o = new JSONObject();
		// The issue member is always written, even when false. parse reads a missing issue as
		// true, so leaving it out would turn NONE into a spec that issues an ID token after a
		// round trip.
		o.put("issue", issue);
		// Only a positive lifetime is written. Zero and negative lifetimes are both left out, and
		// parse reads a missing lifetime back as zero.
		if (lifetime > 0L) {
			o.put("lifetime", lifetime);
		}
		if (impersonatedSubject != null) {
			o.put("impersonated_sub", impersonatedSubject.getValue());
		}
		// The allow_refresh member is always written. A missing member would also parse as false.
		o.put("allow_refresh", allowRefresh);
		return o;
	}


	/**
	 * Parses an ID token specification from the specified JSON object.
	 * A missing {@code issue} member means an ID token is issued, a
	 * missing {@code allow_refresh} means no refresh.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The ID token specification.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static IDTokenSpec parse(final JSONObject jsonObject)
		throws ParseException {

		// A missing or JSON null issue member means an ID token is issued. This is the opposite of
		// NONE, so an empty object {} parses to issue=true.
		boolean issue = jsonObject.get("issue") == null || JSONObjectUtils.getBoolean(jsonObject, "issue");

		long lifetime = jsonObject.get("lifetime") != null ? JSONObjectUtils.getLong(jsonObject, "lifetime") : 0L;

		Subject impersonatedSubject = null;
		if (jsonObject.get("impersonated_sub") != null) {
			// A present impersonated_sub must be a non-blank string. An empty or blank value fails
			// parsing instead of producing a subject.
			impersonatedSubject = new Subject(JSONObjectUtils.getNonBlankString(jsonObject, "impersonated_sub"));
		}

		// Refresh is allowed only when allow_refresh is present and true.
		boolean allowRefresh = jsonObject.get("allow_refresh") != null && JSONObjectUtils.getBoolean(jsonObject, "allow_refresh");

		return new IDTokenSpec(issue, lifetime, impersonatedSubject, allowRefresh);
	}
}
