package com.nimbusds.keystore.util;

import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyRevocation;
import com.nimbusds.jose.util.Base64URL;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

public class JWKSetUtils {
	
	
	/**
     * Removes a JWK with the specified identifier from this set.
     *
     * @param kid The JWK identifier to remove. Not {@code null}.
     *
     * @return The JWK set without the removed JWK entry.
     */
    public static JWKSet removeJWKWithID(final JWKSet jwkSet, final String kid) {
    
		// A new set is built and the given set is left unchanged.
		final List<JWK> filtered = new LinkedList<>();
		
		for (JWK jwk: jwkSet.getKeys()) {
			// Only the argument is trimmed, so a stored key ID with surrounding spaces never
			// matches. Every key sharing the ID is removed.
			if (kid.trim().equals(jwk.getKeyID())) {
				continue;
			} else {
				filtered.add(jwk);
			}
		}
		
		return new JWKSet(filtered);
	}
	
	
	/**
	 * Merges two JWK sets into a new one.
	 *
	 * @param a The first JWK set. May be null.
	 * @param b The second JWK set. May be null.
	 *
	 * @return The merged JWK set, or null if both sets are null.
	 */
	public static @Nullable JWKSet merge(final @Nullable JWKSet a, final @Nullable JWKSet b) {
		
		// When either side is null the other set is returned as is rather than copied.
		if (a == null) {
			return b;
		}
		
		if (b == null) {
			return a;
		}
		
		// Keys from a come first, then b. Duplicates are kept, so a key present in both appears
		// twice.
		List<JWK> keys = new LinkedList<>(a.getKeys());
		keys.addAll(b.getKeys());
		
		return new JWKSet(keys);
	}
	
	
	/**
	 * Creates a difference of two JWK sets by JWK thumbprint.
	 *
	 * @param a An JWK set. Must not be {@code null}.
	 * @param b A second JWK set. Must not be {@code null}.
	 *
	 * @return The JWKs whose thumbprints appear in only one of the two
	 *         sets. Empty if both sets have the same thumbprints.
	 */
	public static JWKSet difference(final JWKSet a, final JWKSet b) {
		
		List<JWK> difference = new LinkedList<>();
		
		Map<Base64URL, JWK> aThumbPrints = new HashMap<>();
		Map<Base64URL, JWK> bThumbPrints = new HashMap<>();
		
		// Keys are compared by thumbprint, so the same key material under a different kid or other
		// parameters counts as equal.
		try {
			for (JWK jwk: a.getKeys()) {
				// Keys with the same thumbprint in one set collapse to the last one seen.
				aThumbPrints.put(jwk.computeThumbprint(), jwk);
			}
			
			for (JWK jwk: b.getKeys()) {
				bThumbPrints.put(jwk.computeThumbprint(), jwk);
			}
		} catch (JOSEException e) {
		
			// A thumbprint failure aborts the whole comparison as a StoreException.
			throw new StoreException(e.getMessage(), e);
		}
		
		// Result order follows hash map iteration and is not stable across runs.
		for (Map.Entry<Base64URL, JWK> en : aThumbPrints.entrySet()) {
			if (! bThumbPrints.containsKey(en.getKey())) {
				difference.add(en.getValue());
			}
		}
		
		for (Map.Entry<Base64URL, JWK> en : bThumbPrints.entrySet()) {
			if (! aThumbPrints.containsKey(en.getKey())) {
				difference.add(en.getValue());
			}
		}
		
		return new JWKSet(difference);
	}
	
	
	/**
	 * Sets all active keys in the specified JWK set as compromised with
	 * the specified revocation date.
	 *
	 * @param jwkSet    The JWK set. Must not be {@code null}.
	 * @param revokedAt The revocation date / time. Must not be
	 *                  {@code null}.
	 *
	 * @return The JWK set with the revoked keys.
	 */
	public static JWKSet revokeAllActiveAsCompromised(final JWKSet jwkSet, final Date revokedAt) {
    	
    	KeyRevocation keyRevocation = new KeyRevocation(revokedAt, KeyRevocation.Reason.COMPROMISED);
    	
    	List<JWK> result = new LinkedList<>();
    	
    	 for (JWK jwk: jwkSet.getKeys()) {
		     
			 // Keys that already have a revocation keep their original date and reason.
			 if (jwk.getKeyRevocation() == null) {
			 	result.add(jwk.toRevokedJWK(keyRevocation));
			 } else {
			 	result.add(jwk);
			 }
	    }
    	
    	return new JWKSet(result);
	}

	
	/**
	 * Returns only the JWKs backed by a key store, such as a PKCS#11
	 * token.
	 *
	 * @param jwkSet The JWK set. Must not be {@code null}.
	 *
	 * @return The JWK set with the key store backed keys.
	 */
	public static JWKSet pkcs11Only(final JWKSet jwkSet) {
		
		final List<JWK> result = new LinkedList<>();
		
		for (JWK jwk: jwkSet.getKeys()) {
			
			// A non-null key store marks the private key as held in the store, not in the JWK.
			if (jwk.getKeyStore() != null) {
				result.add(jwk);
			}
		}
		
		return new JWKSet(result);
	}


	/**
	 * Private constructor.
	 */
	private JWKSetUtils() { }
}
