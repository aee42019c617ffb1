/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.jwk;


import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.nimbusds.jose.util.JSONObjectUtils;

import net.jcip.annotations.Immutable;


/**
 * JSON Web Key (JWK) set (RFC 7517, section 5): a {@code keys} array
 * and optional additional members. Keys of an unknown type are skipped
 * when parsing, as the specification requires.
 */
@Immutable
public class JWKSet implements Serializable {


	private static final long serialVersionUID = 1L;


	/**
	 * The JWK set MIME type.
	 */
	public static final String MIME_TYPE = "application/jwk-set+json; charset=UTF-8";


	/**
	 * The keys.
	 */
	private final List<JWK> keys;


	/**
	 * The additional members.
	 */
	private final Map<String,Object> customMembers;


	/**
	 * Creates a new empty JWK set.
	 */
	public JWKSet() {
		this(Collections.emptyList());
	}


	/**
	 * Creates a new JWK set with a single key.
	 *
	 * @param key The key. Must not be {@code null}.
	 */
	public JWKSet(final JWK key) {
		this(Collections.singletonList(key));
	}


	/**
	 * Creates a new JWK set.
	 *
	 * @param keys The keys. Must not be {@code null}.
	 */
	public JWKSet(final List<JWK> keys) {
		this(keys, Collections.emptyMap());
	}


	/**
	 * Creates a new JWK set with additional members.
	 *
	 * @param keys          The keys. Must not be {@code null}.
	 * @param customMembers The additional members. Must not be
	 *                      {@code null}.
	 */
	public JWKSet(final List<JWK> keys, final Map<String,Object> customMembers) {
		if (keys == null) {
			throw new IllegalArgumentException("The JWK list must not be null");
		}
		this.keys = Collections.unmodifiableList(new ArrayList<>(keys));
		this.customMembers = Collections.unmodifiableMap(new LinkedHashMap<>(customMembers));
	}


	/**
	 * Gets the keys.
	 *
	 * @return The keys, as an unmodifiable list.
	 */
	public List<JWK> getKeys() {
		return keys;
	}


	/**
	 * Returns {@code true} if this set has no keys.
	 *
	 * @return {@code true} if empty.
	 */
	public boolean isEmpty() {
		return keys.isEmpty();
	}


	/**
	 * Returns the number of keys.
	 *
	 * @return The number of keys.
	 */
	public int size() {
		return keys.size();
	}


	/**
	 * Gets the first key with the specified key ID.
	 *
	 * @param kid The key ID. Must not be {@code null}.
	 *
	 * @return The key, {@code null} if none matched.
	 */
	public JWK getKeyByKeyId(final String kid) {
		for (JWK key: keys) {
			if (key.getKeyID() != null && key.getKeyID().equals(kid)) {
				return key;
			}
		}
		return null;
	}


	/**
	 * Gets the additional members.
	 *
	 * @return The additional members.
	 */
	public Map<String,Object> getAdditionalMembers() {
		return customMembers;
	}


	/**
	 * Returns a copy of this set with only the public parts of the keys;
	 * symmetric keys are dropped.
	 *
	 * @return The public JWK set.
	 */
	public JWKSet toPublicJWKSet() {
		List<JWK> publicKeys = new LinkedList<>();
		for (JWK key: keys) {
			JWK publicKey = key.toPublicJWK();
			if (publicKey != null) {
				publicKeys.add(publicKey);
			}
		}
		return new JWKSet(publicKeys, customMembers);
	}


	/**
	 * Returns the JSON object representation, with the public keys only.
	 *
	 * @return The JSON object.
	 */
	public Map<String,Object> toJSONObject() {
		return toJSONObject(true);
	}


	/**
	 * Returns the JSON object representation.
	 *
	 * @param publicKeysOnly {@code true} for the public parts of the keys
	 *                       only, symmetric keys dropped; {@code false}
	 *                       for the full keys.
	 *
	 * @return The JSON object.
	 */
	public Map<String,Object> toJSONObject(final boolean publicKeysOnly) {
		Map<String,Object> o = JSONObjectUtils.newJSONObject();
		o.putAll(customMembers);
		List<Object> array = new ArrayList<>();
		for (JWK key: keys) {
			if (publicKeysOnly) {
				JWK publicKey = key.toPublicJWK();
				if (publicKey != null) {
					array.add(publicKey.toJSONObject());
				}
			} else {
				array.add(key.toJSONObject());
			}
		}
		o.put("keys", array);
		return o;
	}


	/**
	 * Returns the JSON string, with the public keys only.
	 *
	 * @return The JSON string.
	 */
	@Override
	public String toString() {
		return toString(true);
	}


	/**
	 * Returns the JSON string.
	 *
	 * @param publicKeysOnly {@code true} for the public parts of the keys
	 *                       only, {@code false} for the full keys.
	 *
	 * @return The JSON string.
	 */
	public String toString(final boolean publicKeysOnly) {
		return JSONObjectUtils.toJSONString(toJSONObject(publicKeysOnly));
	}


	@Override
	public boolean equals(final Object o) {
		return o instanceof JWKSet && keys.equals(((JWKSet) o).keys) && customMembers.equals(((JWKSet) o).customMembers);
	}


	@Override
	public int hashCode() {
		return keys.hashCode() * 31 + customMembers.hashCode();
	}


	/**
	 * Parses a JWK set from a JSON object string.
	 *
	 * @param s The JSON object string. Must not be {@code null}.
	 *
	 * @return The JWK set.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static JWKSet parse(final String s)
		throws ParseException {

		return parse(JSONObjectUtils.parse(s));
	}


	/**
	 * Parses a JWK set from a JSON object.
	 *
	 * @param json The JSON object. Must not be {@code null}.
	 *
	 * @return The JWK set.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static JWKSet parse(final Map<String,Object> json)
		throws ParseException {

		if (! json.containsKey("keys")) {
			throw new ParseException("Missing required \"keys\" member", 0);
		}
		Map<String,Object>[] keyArray = JSONObjectUtils.getJSONObjectArray(json, "keys");
		if (keyArray == null) {
			throw new ParseException("The \"keys\" member must be a JSON array", 0);
		}
		List<JWK> keys = new LinkedList<>();
		for (int i = 0; i < keyArray.length; i++) {
			String kty = JSONObjectUtils.getString(keyArray[i], "kty");
			if (kty != null && ! List.of("RSA", "EC", "oct", "OKP").contains(kty)) {
				// Skip keys of an unknown type (RFC 7517, section 5)
				continue;
			}
			try {
				keys.add(JWK.parse(keyArray[i]));
			} catch (ParseException e) {
				throw new ParseException("Invalid JWK at position " + i + ": " + e.getMessage(), 0);
			}
		}
		Map<String,Object> custom = new LinkedHashMap<>(json);
		custom.remove("keys");
		return new JWKSet(keys, custom);
	}
}
