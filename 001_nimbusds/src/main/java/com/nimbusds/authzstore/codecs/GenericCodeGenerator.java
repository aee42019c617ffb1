package com.nimbusds.authzstore.codecs;


import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.ciba.AuthRequestID;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import net.jcip.annotations.ThreadSafe;


/**
 * Generator and verifier of {@link GenericCode generic codes}. The HMAC is
 * HMAC-SHA256 with the HMAC key of the tenant's OpenID provider JWK set
 * (key ID {@code hmac}), over the code parts and the tenant ID, so that a
 * code is valid only for the tenant that issued it.
 */
@ThreadSafe
public class GenericCodeGenerator {


	/**
	 * The byte length of the random keys.
	 */
	public static final int KEY_BYTE_LENGTH = 16;


	/**
	 * The secure random generator.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();


	/**
	 * Generates a new CIBA {@code auth_req_id}.
	 *
	 * @param clientID  The client ID. Must not be {@code null}.
	 * @param exp       The expiration time. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The {@code auth_req_id}.
	 */
	public AuthRequestID generateAuthRequestID(final ClientID clientID, final Instant exp, final TenantContext tenantCtx) {

		byte[] key = new byte[KEY_BYTE_LENGTH];
		// 16 random bytes give a 22-character BASE64URL key without padding.
		SECURE_RANDOM.nextBytes(key);
		return applyHMAC(Base64URL.encode(key), clientID, exp, tenantCtx).toAuthRequestID();
	}


	/**
	 * Composes the generic code for the specified key, client ID and
	 * expiration time, with its HMAC.
	 *
	 * @param key       The random key. Must not be {@code null}.
	 * @param clientID  The client ID. Must not be {@code null}.
	 * @param exp       The expiration time. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The generic code.
	 */
	public GenericCode applyHMAC(final Base64URL key, final ClientID clientID, final Instant exp, final TenantContext tenantCtx) {

		return new GenericCode(key, clientID, exp, computeHMAC(GenericCode.toHMACInput(key, clientID, exp), tenantCtx));
	}


	/**
	 * Decodes the specified generic code and checks its HMAC. The
	 * expiration isn't checked.
	 *
	 * @param code      The generic code. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The decoded code.
	 *
	 * @throws InvalidGenericCodeException If the code is malformed or
	 *                                     the HMAC is invalid.
	 */
	public GenericCode.Decoded verify(final GenericCode code, final TenantContext tenantCtx)
		throws InvalidGenericCodeException {

		// Decoding first makes a malformed code fail before the tenant's HMAC key is loaded.
		GenericCode.Decoded decoded = code.decode();

		Base64URL expected = computeHMAC(decoded.hmacInput(), tenantCtx);

		// A constant-time comparison of the encoded HMACs, so the time taken doesn't reveal how
		// many leading characters match.
		if (! MessageDigest.isEqual(expected.toString().getBytes(StandardCharsets.US_ASCII), decoded.hmac().toString().getBytes(StandardCharsets.US_ASCII))) {
			throw new InvalidGenericCodeException("Invalid code: Bad HMAC");
		}

		return decoded;
	}


	/**
	 * Computes the HMAC of the specified input for the tenant.
	 */
	private static Base64URL computeHMAC(final String input, final TenantContext tenantCtx) {

		try {
			SecretKey hmacKey = JWKsSpec.OP.HMAC.loadKey(CachingJWKSetLoader.loadForOP(tenantCtx));
			// A new Mac is made on each call because Mac instances aren't thread-safe, and this
			// class is shared.
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(hmacKey);
			// With no tenant ID the prefix is empty, so codes of the tenant-less context verify
			// only there.
			String tid = tenantCtx.getTenantID() != null ? tenantCtx.getTenantID().getValue() : "";
			mac.update(tid.getBytes(StandardCharsets.UTF_8));
			// The zero byte separates the tenant ID from the code input, so tenant "ab" with input
			// "c" doesn't MAC the same bytes as tenant "a" with input "bc".
			mac.update((byte) 0);
			return Base64URL.encode(mac.doFinal(input.getBytes(StandardCharsets.UTF_8)));
		} catch (JOSEException | GeneralSecurityException e) {
			// A missing key or an unavailable algorithm is unchecked here, unlike an invalid code.
			throw new IllegalStateException("Couldn't compute code HMAC: " + e.getMessage(), e);
		}
	}
}
