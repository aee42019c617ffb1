package com.nimbusds.keystore.impl;

import com.nimbusds.jose.util.JSONArrayUtils;
import com.nimbusds.keystore.Context;
import com.nimbusds.tenants.manager.TID;

import java.text.ParseException;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Context cache key.
 *
 * @param ctx      The JWK set context. Must not be {@code null}.
 * @param tenantID The tenant ID, {@code null} if not multi-tenancy.
 */
public record ContextKey(Context ctx, @Nullable TID tenantID) {


	/**
	 * Creates a new context cache key.
	 *
	 * @param ctx      The JWK set context. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if not multi-tenancy.
	 */
	public ContextKey {

		// The tenant ID may be null, but a key without a context cannot be serialised or used as a
		// cache key.
		Objects.requireNonNull(ctx);
	}


	/**
	 * Returns this context key as a JSON array.
	 *
	 * @return The JSON array representation.
	 */
	public List<Object> toJSONArray() {

		List<Object> jsonArray = JSONArrayUtils.newJSONArray();

		// The context always comes first, so parse() can read it at index 0 without checking the
		// size.
		jsonArray.add(ctx.toString());

		// With no tenant the array has one element, for example ["ctx"], and parse() treats any
		// second element as the tenant ID.
		if (tenantID != null) {
			jsonArray.add(tenantID.getValue());
		}

		return jsonArray;
	}


	@Override
	public String toString() {

		return JSONArrayUtils.toJSONString(toJSONArray());
	}


	/**
	 * Parses a context key from it JSON array representation.
	 *
	 * @param json The JSON array representation.
	 *
	 * @return The context key.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static ContextKey parse(final String json)
		throws ParseException {

		List<Object> jsonArray = JSONArrayUtils.parse(json);

		try {
			Context ctx = Context.parse((String) jsonArray.get(0));

			TID tenantID = null;

			if (jsonArray.size() > 1) {
				tenantID = new TID((String) jsonArray.get(1));
			}

			return new ContextKey(ctx, tenantID);

		} catch (Exception e) {
			// Any cast or index failure, for example an empty or non-string array, is reported as
			// a ParseException at offset 0.
			throw new ParseException(e.getMessage(), 0);
		}
	}
}
