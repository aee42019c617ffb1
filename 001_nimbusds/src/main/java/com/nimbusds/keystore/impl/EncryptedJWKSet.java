package com.nimbusds.keystore.impl;

import com.nimbusds.jose.util.JSONObjectUtils;

import java.text.ParseException;
import java.util.Map;
import java.util.Objects;

/**
 * Encrypted JWK set.
 *
 * @param jsonObject The JSON object representing the JWK set, where all
 *                   "prv" parameters are encrypted. Must not be
 *                   {@code null}.
 */
public record EncryptedJWKSet(Map<String,Object> jsonObject) {


	/**
	 * Creates a new encrypted JWK set.
	 *
	 * @param jsonObject The JSON object representing the JWK set, where all
	 *                   {@code prv} parameters are encrypted. Must not be
	 *                   {@code null}.
	 */
	public EncryptedJWKSet {

		// Serialisation and decryption both read this map directly, so it must be present.
		Objects.requireNonNull(jsonObject);
	}


	@Override
	public String toString() {

		return JSONObjectUtils.toJSONString(jsonObject);
	}


	/**
	 * Parses an encrypted JWK set fro a JSON object string.
	 *
	 * @param json The JSON object string.
	 *
	 * @return The encrypted JWK set.
	 *
	 * @throws ParseException If the specified string doesn't represent a
	 *                        valid JSON object.
	 */
	public static EncryptedJWKSet parse(final String json)
		throws ParseException {

		// A JSON string that is not an object fails in the parse call with a ParseException.
		return new EncryptedJWKSet(JSONObjectUtils.parse(json));
	}
}
