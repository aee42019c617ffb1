/*
 * Holds a JWK set as the map returned by JWKSetMask.maskSensitiveMaterial, plus a ts member, and
 * renders that map as a JSON string when asked.
 */
package com.nimbusds.keystore.rest;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.keystore.util.JWKSetMask;

import java.time.Instant;
import java.util.Map;

import net.minidev.json.JSONAware;

public final class JSONAwareMaskedJWKSet implements JSONAware {
	
	
	private final Map<String, Object> maskedJWKSet;
	
	
	public JSONAwareMaskedJWKSet(final JWKSet jwkSet, final Instant ts) {
		maskedJWKSet = JWKSetMask.maskSensitiveMaterial(jwkSet);
		// ts is in whole epoch seconds; an instant 90.7 s after the epoch gives 90.
		maskedJWKSet.put("ts", ts.getEpochSecond());
	}
	
	
	public String toJSONString() {
		return JSONObjectUtils.toJSONString(maskedJWKSet);
	}
}
