/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.jwk;


import java.io.Serializable;

import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONAware;
import net.minidev.json.JSONValue;


/**
 * Key type, the {@code kty} JWK parameter (RFC 7518, section 6.1; RFC
 * 8037).
 */
@Immutable
public final class KeyType implements JSONAware, Serializable {


	private static final long serialVersionUID = 1L;


	/**
	 * Elliptic Curve key type.
	 */
	public static final KeyType EC = new KeyType("EC");


	/**
	 * RSA key type.
	 */
	public static final KeyType RSA = new KeyType("RSA");


	/**
	 * Octet sequence (symmetric) key type.
	 */
	public static final KeyType OCT = new KeyType("oct");


	/**
	 * Octet key pair (Edwards / Montgomery curves) key type.
	 */
	public static final KeyType OKP = new KeyType("OKP");


	/**
	 * The key type value.
	 */
	private final String value;


	/**
	 * Creates a new key type.
	 *
	 * @param value The key type value. Must not be {@code null}.
	 */
	public KeyType(final String value) {
		if (value == null) {
			throw new IllegalArgumentException("The key type value must not be null");
		}
		this.value = value;
	}


	/**
	 * Gets the key type value.
	 *
	 * @return The key type value.
	 */
	public String getValue() {
		return value;
	}


	@Override
	public int hashCode() {
		return value.hashCode();
	}


	@Override
	public boolean equals(final Object object) {
		return object instanceof KeyType && value.equals(((KeyType) object).value);
	}


	@Override
	public String toString() {
		return value;
	}


	@Override
	public String toJSONString() {
		return "\"" + JSONValue.escape(value) + "\"";
	}


	/**
	 * Parses a key type.
	 *
	 * @param s The string. Must not be {@code null}.
	 *
	 * @return The key type, a constant if registered.
	 */
	public static KeyType parse(final String s) {
		if (s == null) {
			throw new IllegalArgumentException("The key type to parse must not be null");
		}
		for (KeyType kty: new KeyType[]{EC, RSA, OCT, OKP}) {
			if (kty.value.equals(s)) {
				return kty;
			}
		}
		return new KeyType(s);
	}


	/**
	 * Infers the key type for the specified JOSE algorithm.
	 *
	 * @param alg The JWS or JWE algorithm, {@code null} if not known.
	 *
	 * @return The key type, {@code null} if it couldn't be inferred.
	 */
	public static KeyType forAlgorithm(final Algorithm alg) {
		if (alg == null) {
			return null;
		}
		if (JWSAlgorithm.Family.RSA.contains(alg) || JWEAlgorithm.Family.RSA.contains(alg)) {
			return RSA;
		}
		if (JWSAlgorithm.Family.EC.contains(alg) || JWEAlgorithm.Family.ECDH_ES.contains(alg)) {
			return EC;
		}
		if (JWSAlgorithm.Family.HMAC_SHA.contains(alg) || JWEAlgorithm.Family.SYMMETRIC.contains(alg)) {
			return OCT;
		}
		if (JWSAlgorithm.Family.ED.contains(alg)) {
			return OKP;
		}
		return null;
	}
}
