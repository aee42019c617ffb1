package com.nimbusds.openid.connect.provider.authz.resolvers.jar.jwt;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.KeySourceException;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.client.ClientMetadata;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.authz.resolvers.jar.InvalidRequestObjectException;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import net.jcip.annotations.ThreadSafe;

/**
 * Selector of the keys for decrypting an encrypted JWT-secured
 * authorisation request (JAR, RFC 9101):
 *
 * <ul>
 *     <li>RSA and ECDH-ES: the private RSA / EC encryption keys in the
 *         OpenID provider JWK set of the tenant, with the key ID of the
 *         JWE header if one is set.
 *     <li>{@code dir}: a key derived from the client secret, the left-most
 *         bits of a SHA-2 hash of its UTF-8 octets (OpenID Connect Core
 *         1.0, section 10.2).
 * </ul>
 *
 * <p>The JWE algorithm and encryption method must match the client's
 * registered {@code request_object_encryption_alg} and
 * {@code request_object_encryption_enc}, if any.
 */
@ThreadSafe
public class EncryptedJARKeySelector {
	
	
	/**
	 * Selects the candidate keys for decrypting a request JWT.
	 *
	 * @param header  The JWE header. Must not be {@code null}.
	 * @param context The JAR context. Must not be {@code null}.
	 *
	 * @return The candidate keys, empty list if none.
	 *
	 * @throws KeySourceException      If the client secret couldn't be
	 *                                 sourced.
	 * @throws WrappedOAuth2Exception With an
	 *                                 {@link InvalidRequestObjectException}
	 *                                 if the JWE algorithm or method
	 *                                 isn't the registered one.
	 */
	public List<? extends Key> selectJWEKeys(final JWEHeader header, final JARContext context)
		throws KeySourceException {
		
		final ClientMetadata metadata = context.getClientContext().getOIDCClientInformation().getMetadata();
		final ClientID clientID = context.getClientContext().getClientID();
		final JWEAlgorithm alg = header.getAlgorithm();
		final EncryptionMethod enc = header.getEncryptionMethod();
		
		// A registered alg of null accepts any JWE alg. Both checks run before any key is sourced,
		// so a mismatch surfaces as an invalid request object and not as a key error.
		if (metadata.getRequestObjectJWEAlg() != null && ! metadata.getRequestObjectJWEAlg().equals(alg)) {
			throw new WrappedOAuth2Exception(new InvalidRequestObjectException(
				"The client is registered for " + metadata.getRequestObjectJWEAlg() + " encrypted request objects, found " + alg,
				(JWT) null));
		}
		
		if (metadata.getRequestObjectJWEEnc() != null && ! metadata.getRequestObjectJWEEnc().equals(enc)) {
			throw new WrappedOAuth2Exception(new InvalidRequestObjectException(
				"The client is registered for " + metadata.getRequestObjectJWEEnc() + " encrypted request objects, found " + enc,
				(JWT) null));
		}
		
		// For dir the key comes from the client secret rather than the OP JWK set, so the RSA /
		// ECDH branches below are skipped.
		if (JWEAlgorithm.DIR.equals(alg)) {
			
			Secret secret = context.getClientContext().getOIDCClientInformation().getSecret();
			
			// A missing or expired secret throws instead of returning an empty list, so the cause
			// is reported.
			if (secret == null) {
				throw new KeySourceException("No registered client secret for " + alg + " request objects: client_id=" + clientID);
			}
			
			if (secret.expired()) {
				throw new KeySourceException("Expired client secret: client_id=" + clientID);
			}
			
			// The CEK length of the method fixes the hash and the truncation. A128GCM gives 128
			// bits, the first 16 bytes of SHA-256. A256CBC-HS512 gives 512 bits, all 64 bytes of
			// SHA-512.
			return Collections.singletonList(deriveKey(secret, enc.cekBitLength()));
		}
		
		final JWKMatcher matcher;
		
		if (JWEAlgorithm.Family.RSA.contains(alg)) {
			matcher = JWKsSpec.OP.RotatedRSAEncryption.KEY_MATCHER;
		} else if (JWEAlgorithm.Family.ECDH_ES.contains(alg)) {
			matcher = JWKsSpec.OP.RotatedECDHEncryption.KEY_MATCHER;
		} else {
			// Not supported for JAR, no key
			return Collections.emptyList();
		}
		
		List<Key> keys = new ArrayList<>();
		
		for (JWK jwk: new JWKSelector(matcher).select(CachingJWKSetLoader.loadForOP(context.getTenantContext()))) {
			
			// Without a kid in the header every matching OP key is a candidate. With a kid, keys
			// with another or no kid are skipped.
			if (header.getKeyID() != null && ! header.getKeyID().equals(jwk.getKeyID())) {
				continue;
			}
			
			try {
				// Only RSA and EC JWKs are converted; any other type the matcher lets through is
				// dropped. A single failed conversion aborts the whole selection.
				if (jwk instanceof RSAKey rsaKey) {
					keys.add(rsaKey.toPrivateKey());
				} else if (jwk instanceof ECKey ecKey) {
					keys.add(ecKey.toECPrivateKey());
				}
			} catch (JOSEException e) {
				throw new KeySourceException("Couldn't convert OP JWK " + jwk.getKeyID() + ": " + e.getMessage(), e);
			}
		}
		
		return keys;
	}
	
	
	/**
	 * Derives a symmetric key from the specified client secret: the
	 * left-most bits of the SHA-256 hash of its UTF-8 octets for keys up
	 * to 256 bits, of the SHA-384 hash up to 384 bits, else of the
	 * SHA-512 hash.
	 *
	 * @param secret    The client secret. Must not be {@code null}.
	 * @param bitLength The key length in bits.
	 *
	 * @return The derived AES key.
	 *
	 * @throws KeySourceException If the key length isn't supported.
	 */
	private static Key deriveKey(final Secret secret, final int bitLength)
		throws KeySourceException {
		
		final String hashAlg;
		// 512 bits is the longest digest available, so longer keys can't be derived. Zero or
		// negative lengths are rejected here too.
		if (bitLength <= 0 || bitLength > 512) {
			throw new KeySourceException("Unsupported key length for a client secret derived key: " + bitLength);
		} else if (bitLength <= 256) {
			hashAlg = "SHA-256";
		} else if (bitLength <= 384) {
			hashAlg = "SHA-384";
		} else {
			hashAlg = "SHA-512";
		}
		
		final byte[] hash;
		try {
			hash = MessageDigest.getInstance(hashAlg).digest(secret.getValue().getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new KeySourceException(e.getMessage(), e);
		}
		
		// Integer division drops any remainder bits. For example, 192 bits takes the first 24 of
		// the 32 SHA-256 bytes.
		return new SecretKeySpec(Arrays.copyOf(hash, bitLength / 8), "AES");
	}
}
