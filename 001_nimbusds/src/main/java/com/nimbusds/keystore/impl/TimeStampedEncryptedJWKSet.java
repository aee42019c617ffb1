package com.nimbusds.keystore.impl;

import com.nimbusds.jose.util.JSONObjectUtils;

import java.text.ParseException;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;

/**
 * Timestamped encrypted JWK set.
 *
 * @param ts               The timestamp. Must not be {@code null}.
 * @param encryptedJWKSet  The encrypted JWK set. Must not b null.
 */
public record TimeStampedEncryptedJWKSet(Instant ts, EncryptedJWKSet encryptedJWKSet) {


	/**
	 * Creates a new timestamped encrypted JWK set.
	 *
	 * @param ts              The timestamp. Must not be {@code null}.
	 * @param encryptedJWKSet The encrypted JWK set. Must not b null.
	 */
	public TimeStampedEncryptedJWKSet {

		// Both members are written by toJSONObject without null checks.
		Objects.requireNonNull(ts);
		Objects.requireNonNull(encryptedJWKSet);
	}


	/**
	 * Returns a JSON object representation of this timestamped encrypted
	 * JWK set.
	 *
	 * @return The JSON object.
	 */
	public Map<String,Object> toJSONObject() {

		Map<String,Object> jsonObject = JSONObjectUtils.newJSONObject();

		// Only seconds are kept, so an Instant with nanoseconds does not round-trip exactly.
		jsonObject.put("ts", ts.getEpochSecond());
		jsonObject.put("jwks", encryptedJWKSet.jsonObject());

		return jsonObject;
	}


	@Override
	public String toString() {

		return JSONObjectUtils.toJSONString(toJSONObject());
	}


	/**
	 * Parses a timestamped encrypted JWK set from the specified JSON
	 * object string.
	 *
	 * @param json The JSON object string. Must not be {@code null}.
	 *
	 * @return The timestamped emcrypted JWK set.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static TimeStampedEncryptedJWKSet parse(final String json)
		throws ParseException {

		Map<String, Object> jsonObject = JSONObjectUtils.parse(json);

		// getInt reads "ts" as an int, so a timestamp beyond the int range would not parse, even
		// though it is written as a long.
		return new TimeStampedEncryptedJWKSet(
			Instant.ofEpochSecond(JSONObjectUtils.getInt(jsonObject, "ts")),
			new EncryptedJWKSet(JSONObjectUtils.getJSONObject(jsonObject, "jwks")));
	}
}
