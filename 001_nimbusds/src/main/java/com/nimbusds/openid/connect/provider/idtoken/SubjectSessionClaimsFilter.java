package com.nimbusds.openid.connect.provider.idtoken;

import com.nimbusds.common.config.MatchingStringFilter;
import com.nimbusds.sessionstore.SubjectSession;

import java.util.Objects;
import java.util.function.Supplier;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.apache.commons.collections4.MapUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Subject session claims filter.
 */
@ThreadSafe
public class SubjectSessionClaimsFilter {


	/**
	 * The matching string filter.
	 */
	private final MatchingStringFilter matchingStringFilter;


	/**
	 * Creates a new subject session claims filter.
	 *
	 * @param filter The matching string filter. Must not be {@code null}.
	 */
	public SubjectSessionClaimsFilter(final MatchingStringFilter filter) {

		matchingStringFilter = Objects.requireNonNull(filter);
	}


	/**
	 * Filters the claims of the specified subject session according to the
	 * configured filter.
	 *
	 * @param subjectSession A subject session, {@code null} if not
	 *                       available.
	 *
	 * @return The additional claims, may be empty.
	 */
	public JSONObject filter(final @Nullable SubjectSession subjectSession) {

		// A new object is returned on every path, so callers may modify the result freely.
		final JSONObject o = new JSONObject();

		if (subjectSession == null) {
			return o;
		}

		final JSONObject claims = subjectSession.getClaims();

		// Covers both a null and an empty claims map.
		if (MapUtils.isEmpty(claims)) {
			return o;
		}

		// Only claim names that pass the configured filter are copied; values are copied by
		// reference.
		for (String claimName: matchingStringFilter.filter(claims.keySet())) {
			o.put(claimName, claims.get(claimName));
		}

		return o;
	}


	/**
	 * Filters the claims of the subject session supplied by the specified
	 * subject session supplier.
	 *
	 * @param subjectSessionSupplier A supplier for the subject session.
	 *                               Must not be {@code null}.
	 *
	 * @return The additional claims, may be empty.
	 */
	public JSONObject filter(final Supplier<SubjectSession> subjectSessionSupplier) {

		// The supplier is invoked once per call; it may return null, giving an empty result.
		return filter(subjectSessionSupplier.get());
	}


	@Override
	public String toString() {

		return matchingStringFilter.toString();
	}
}
