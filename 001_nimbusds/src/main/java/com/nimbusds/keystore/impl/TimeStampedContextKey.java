package com.nimbusds.keystore.impl;

import com.nimbusds.jose.util.JSONArrayUtils;
import com.nimbusds.keystore.Context;
import com.nimbusds.tenants.manager.TID;

import java.text.ParseException;
import java.time.Instant;
import java.util.List;
import java.util.Objects;

/**
 * Timestamped context cache key.
 *
 * @param ts  The timestamp. Must not be {@code null}.
 * @param key The context key. Must not be {@code null}.
 */
public record TimeStampedContextKey(Instant ts, ContextKey key) {


	/**
	 * Creates a new timestamped context cache key.
	 *
	 * @param ts  The timestamp. Must not be {@code null}.
	 * @param key The context key. Must not be {@code null}.
	 */
	public TimeStampedContextKey {

		// Both members are serialised without null checks, so both are required.
		Objects.requireNonNull(ts);
		Objects.requireNonNull(key);
	}


	/**
	 * Returns a new timestamped context key with a {@code null} tenant
	 * ID.
	 *
	 * @return The timestamped context key with a {@code null} tenant ID.
	 */
	public TimeStampedContextKey withRemovedTenantID() {

		// The tenant is dropped so that the hash key holds only the timestamp and context, while
		// the tenant goes into the range key.
		return new TimeStampedContextKey(ts, new ContextKey(key.ctx(), null));
	}


	/**
	 * Returns this timestamped context key as a JSON array.
	 *
	 * @return The JSON array representation.
	 */
	public List<Object> toJSONArray() {

		List<Object> jsonArray = JSONArrayUtils.newJSONArray();

		// The timestamp is stored as whole epoch seconds, so sub-second precision is lost on a
		// round trip.
		jsonArray.add(ts.getEpochSecond());
		// The layout is [ts, ctx] or [ts, ctx, tid], and parse() reads the elements by these
		// positions.
		jsonArray.addAll(key.toJSONArray());

		return jsonArray;
	}


	@Override
	public String toString() {

		return JSONArrayUtils.toJSONString(toJSONArray());
	}


	/**
	 * Parses an timestamped context key from the specified JSON array
	 * string.
	 *
	 * @param json The JSON array string.
	 *
	 * @return The timestamped context key.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static TimeStampedContextKey parse(final String json)
		throws ParseException {

		List<Object> jsonArray = JSONArrayUtils.parse(json);

		try {
			// JSON numbers parse as Long here, and any other type makes the cast fail, which is
			// reported as a ParseException.
			Instant ts = Instant.ofEpochSecond((long)jsonArray.get(0));

			Context ctx = Context.parse((String) jsonArray.get(1));

			TID tenantID = null;

			// A third element, when present, is the tenant ID.
			if (jsonArray.size() > 2) {
				tenantID = new TID((String) jsonArray.get(2));
			}

			return new TimeStampedContextKey(ts, new ContextKey(ctx, tenantID));

		} catch (Exception e) {
			throw new ParseException(e.getMessage(), 0);
		}
	}
}
