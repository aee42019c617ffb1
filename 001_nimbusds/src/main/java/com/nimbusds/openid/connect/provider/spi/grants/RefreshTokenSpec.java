package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import java.util.Optional;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

/**
 * Refresh token specification: whether a refresh token is issued, and its
 * lifetime, maximum idle time and rotation.
 *
 * <p>JSON object representation:
 *
 * <pre>
 * {
 *   "issue"    : true,
 *   "lifetime" : 3600,
 *   "max_idle" : 600,
 *   "rotate"   : false
 * }
 * </pre>
 */
@Immutable
public class RefreshTokenSpec {


	/**
	 * The default specification: no refresh token.
	 */
	public static final RefreshTokenSpec DEFAULT = new RefreshTokenSpec(false, 0L, 0L, Optional.empty());


	/**
	 * Whether a refresh token is issued.
	 */
	private final boolean issue;


	/**
	 * The refresh token lifetime, in seconds, zero for the default.
	 */
	private final long lifetime;


	/**
	 * The refresh token maximum idle time, in seconds, zero for the
	 * default.
	 */
	private final long maxIdleTime;


	/**
	 * The refresh token rotation preference, empty for the default.
	 */
	private final Optional<Boolean> rotate;


	/**
	 * Creates a new refresh token specification.
	 *
	 * @param issue       {@code true} if a refresh token is issued.
	 * @param lifetime    The refresh token lifetime, in seconds, zero
	 *                    for the default, negative for no expiration.
	 * @param maxIdleTime The refresh token maximum idle time, in
	 *                    seconds, zero for the default.
	 * @param rotate      The refresh token rotation preference, empty
	 *                    for the default. Must not be {@code null}.
	 */
	public RefreshTokenSpec(final boolean issue,
				final long lifetime,
				final long maxIdleTime,
				final Optional<Boolean> rotate) {
		this.issue = issue;
		this.lifetime = lifetime;
		this.maxIdleTime = maxIdleTime;
		// A null rotate argument is stored as empty, so getRotate never returns null.
		this.rotate = rotate != null ? rotate : Optional.empty();
	}


	/**
	 * Returns {@code true} if a refresh token is issued.
	 *
	 * @return {@code true} if a refresh token is issued.
	 */
	public boolean issue() {
		return issue;
	}


	/**
	 * Returns the refresh token lifetime.
	 *
	 * @return The lifetime, in seconds, zero for the default, negative
	 *         for no expiration.
	 */
	public long getLifetime() {
		return lifetime;
	}


	/**
	 * Returns the refresh token maximum idle time.
	 *
	 * @return The maximum idle time, in seconds, zero for the default.
	 */
	public long getMaxIdleTime() {
		return maxIdleTime;
	}


	/**
	 * Returns the refresh token rotation preference.
	 *
	 * @return The rotation preference, empty for the default.
	 */
	public Optional<Boolean> getRotate() {
		return rotate;
	}


	/**
	 * Returns a JSON object representation of this specification.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {

		JSONObject o = new JSONObject();
		o.put("issue", issue);
		// The other members apply only when a refresh token is issued.
		if (issue) {
			// The test is != 0 rather than > 0 so that a negative lifetime, meaning no expiration,
			// is still written and parses back unchanged.
			if (lifetime != 0L) {
				o.put("lifetime", lifetime);
			}
			if (maxIdleTime != 0L) {
				o.put("max_idle", maxIdleTime);
			}
			// An empty rotation preference writes no member at all. Only an explicit true or false
			// is written.
			rotate.ifPresent(r -> o.put("rotate", r));
		}
		return o;
	}


	/**
	 * Parses a refresh token specification from the specified JSON
	 * object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The refresh token specification.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static RefreshTokenSpec parse(final JSONObject jsonObject)
		throws ParseException {

		// The issue member has no default here, unlike in IDTokenSpec; a missing issue member
		// fails parsing.
		boolean issue = JSONObjectUtils.getBoolean(jsonObject, "issue");

		if (! issue) {
			// When issue is false, the lifetime, max_idle and rotate members are ignored and the
			// shared DEFAULT instance is returned. This matches toJSONObject, which writes only
			// issue for a spec that does not issue a refresh token.
			return DEFAULT;
		}

		long lifetime = jsonObject.get("lifetime") != null ? JSONObjectUtils.getLong(jsonObject, "lifetime") : 0L;
		long maxIdleTime = jsonObject.get("max_idle") != null ? JSONObjectUtils.getLong(jsonObject, "max_idle") : 0L;
		// An explicit false is kept as Optional.of(false), which is distinct from a missing
		// member, meaning use the default.
		Optional<Boolean> rotate = jsonObject.get("rotate") != null ? Optional.of(JSONObjectUtils.getBoolean(jsonObject, "rotate")) : Optional.empty();

		return new RefreshTokenSpec(true, lifetime, maxIdleTime, rotate);
	}
}
