package com.nimbusds.openid.connect.provider.par;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.utils.ConstantTimeUtils;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Pushed Authorisation Request (PAR) URI utilities. The issued
 * {@code request_uri} values have the form
 *
 * <pre>
 * urn:ietf:params:oauth:request_uri:[random-value].[hmac]
 * </pre>
 *
 * <p>where the random value is a 256-bit Base64URL-encoded value and the
 * HMAC a truncated HMAC-SHA256 of the base URI, computed with the OP
 * HMAC key of the tenant.
 */
public final class PARURI {
	
	
	/**
	 * The PAR URI prefix (RFC 9126, section 2.2).
	 */
	public static final String PREFIX = "urn:ietf:params:oauth:request_uri:";
	
	
	/**
	 * The HMAC separator.
	 */
	static final char HMAC_SEPARATOR = '.';
	
	
	/**
	 * The byte length of the random value.
	 */
	static final int RANDOM_BYTE_LENGTH = 32;
	
	
	/**
	 * The byte length of the truncated HMAC.
	 */
	static final int HMAC_BYTE_LENGTH = 16;
	
	
	/**
	 * The secure random generator.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();
	
	
	/**
	 * Generates a new base PAR URI, without a HMAC.
	 *
	 * @return The base PAR URI.
	 */
	public static URI generate() {
		
		// 32 random bytes (256 bits) encode to 43 Base64URL characters.
		byte[] random = new byte[RANDOM_BYTE_LENGTH];
		SECURE_RANDOM.nextBytes(random);
		// Base64URL has no '.', so HMAC_SEPARATOR can only appear where appendHMAC puts it, and
		// lastIndexOf finds that one.
		return URI.create(PREFIX + Base64URL.encode(random));
	}
	
	
	/**
	 * Returns {@code true} if the specified URI has the PAR URI prefix.
	 *
	 * @param uri The URI, {@code null} if not specified.
	 *
	 * @return {@code true} if the URI has the PAR URI prefix.
	 */
	public static boolean matchesPrefix(final @Nullable URI uri) {
		
		// Compares the string form; a null URI never matches.
		return uri != null && uri.toString().startsWith(PREFIX);
	}
	
	
	/**
	 * Returns {@code true} if the specified request URI string has the
	 * PAR URI prefix.
	 *
	 * @param uri The request URI string, {@code null} if none.
	 *
	 * @return {@code true} if the prefix matches.
	 */
	public static boolean matchesPrefix(final @Nullable String uri) {
		
		return uri != null && uri.startsWith(PREFIX);
	}
	
	
	/**
	 * Computes the truncated HMAC of the specified base PAR URI.
	 *
	 * @param baseURI   The base PAR URI. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The truncated HMAC.
	 */
	private static byte[] computeHMAC(final URI baseURI, final TenantContext tenantCtx) {
		
		SecretKey hmacKey;
		try {
			// The key is loaded on every call through the caching loader. A load failure becomes
			// an unchecked ProviderException.
			hmacKey = JWKsSpec.OP.HMAC.loadKey(CachingJWKSetLoader.loadForOP(tenantCtx));
		} catch (JOSEException e) {
			throw new ProviderException("Couldn't load the OP HMAC key: " + e.getMessage(), e);
		}
		
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(hmacKey);
			// The MAC covers the whole base URI string, prefix included, so the prefix cannot be
			// swapped.
			byte[] hmac = mac.doFinal(baseURI.toString().getBytes(StandardCharsets.UTF_8));
			// Keeps the first 16 of the 32 HMAC-SHA256 bytes, which encode to 22 characters. A
			// full PAR URI is then 34 + 43 + 1 + 22 = 100 characters.
			return Arrays.copyOf(hmac, HMAC_BYTE_LENGTH);
		} catch (GeneralSecurityException e) {
			throw new ProviderException("Couldn't compute PAR URI HMAC: " + e.getMessage(), e);
		}
	}
	
	
	/**
	 * Appends a HMAC to the specified base PAR URI.
	 *
	 * @param baseURI   The base PAR URI. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The PAR URI with appended HMAC.
	 */
	public static URI appendHMAC(final URI baseURI, final TenantContext tenantCtx) {
		
		return URI.create(baseURI.toString() + HMAC_SEPARATOR + Base64URL.encode(computeHMAC(baseURI, tenantCtx)));
	}
	
	
	/**
	 * Strips the HMAC from the specified PAR URI.
	 *
	 * @param uri The PAR URI. Must not be {@code null}.
	 *
	 * @return The base PAR URI, unmodified if no HMAC was found.
	 */
	public static URI stripHMAC(final URI uri) {
		
		String s = uri.toString();
		int pos = s.lastIndexOf(HMAC_SEPARATOR);
		// -1 (no separator) or a '.' within the first 34 characters means there is no HMAC, and
		// the URI is returned as is.
		if (pos < PREFIX.length()) {
			return uri;
		}
		return URI.create(s.substring(0, pos));
	}
	
	
	/**
	 * Validates the HMAC of the specified PAR URI.
	 *
	 * @param uri       The PAR URI. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return {@code true} if the PAR URI has a valid HMAC, else
	 *         {@code false}.
	 */
	public static boolean validateHMAC(final URI uri, final TenantContext tenantCtx) {
		
		if (! matchesPrefix(uri)) {
			return false;
		}
		
		String s = uri.toString();
		int pos = s.lastIndexOf(HMAC_SEPARATOR);
		// A URI without a separator is unsigned and never validates.
		if (pos < PREFIX.length()) {
			return false;
		}
		
		byte[] hmac = new Base64URL(s.substring(pos + 1)).decode();
		// Recomputed over everything before the last '.', which is the same string appendHMAC
		// signed.
		byte[] expected = computeHMAC(URI.create(s.substring(0, pos)), tenantCtx);
		// Constant-time comparison, so timing doesn't reveal how many leading bytes match. A value
		// of a different length is unequal.
		return ConstantTimeUtils.areEqual(hmac, expected);
	}
	
	
	/**
	 * Prevents public instantiation.
	 */
	private PARURI() {}
}
