package com.nimbusds.keystore.util;

import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.AsymmetricJWK;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.util.JSONObjectUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Utilities for masking sensitive key material in JWK sets.
 */
public class JWKSetMask {
    
	
	/**
	 * Masks any sensitive key material contained in the specified
	 * JWK set.
	 *
	 * @param jwkSet The JWK set. Must not be {@code null}.
	 *
	 * @return The JWK set object map with its sensitive key material
	 *         masked.
	 */
	public static Map<String,Object> maskSensitiveMaterial(final JWKSet jwkSet) {
		
		// Entries are JSON objects rather than JWKs because a masked key value would not parse
		// back into a valid key.
		final List<Object> jwkArray = new LinkedList<>();
		
		for (JWK jwk : jwkSet.getKeys()) {
			      
			Map <String, Object> jwkObject;
			
			if (jwk instanceof AsymmetricJWK) {
				
				// Asymmetric key -> public part only
				
				jwkObject = jwk.toPublicJWK().toJSONObject();
				
				// Add fingerprint
				try {
					// The thumbprint is taken from the full key, so a masked entry can still be
					// matched to its key without exposing secret material.
					jwkObject.put("tpr", jwk.computeThumbprint().toString());
				} catch (JOSEException e) {
					throw new RuntimeException(e);
				}
				
			} else if (jwk instanceof OctetSequenceKey) {
				
				// Private symmetric key -> mask key value
				
				OctetSequenceKey oct = (OctetSequenceKey) jwk;
				
				jwkObject = jwk.toJSONObject();
				
				final String k = oct.getKeyValue().toString();
				
				// The mask keeps only the length of the encoded value, for example 43 characters
				// become 43 zeros.
				final String maskedK = "0".repeat(k.length());
				
				jwkObject.put("k", maskedK);
				
				// Add JWK fingerprint
				try {
					jwkObject.put("tpr", jwk.computeThumbprint().toString());
				} catch (JOSEException e) {
					throw new RuntimeException(e);
				}
				
			} else {
				
				// Any key type other than asymmetric or octet sequence fails the whole call, so no
				// partial set is returned.
				throw new StoreException("Unsupported JWK: " + jwk);
			}
			
			jwkArray.add(jwkObject);
		}
		
		// Wrap-up the array in a JWK set object
		final Map<String,Object> jwkSetObject = JSONObjectUtils.newJSONObject();
		jwkSetObject.put("keys", jwkArray);
		
		return jwkSetObject;
	}
	
	
	/**
	 * Private constructor.
	 */
	private JWKSetMask() { }
}
