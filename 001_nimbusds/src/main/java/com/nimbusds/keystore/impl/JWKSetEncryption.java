package com.nimbusds.keystore.impl;

import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObjectJSON;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKParameterNames;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.util.JSONObjectUtils;

import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * JWK set encryption.
 */
@ThreadSafe
public final class JWKSetEncryption {


	/**
	 * The AES encryption key, {@code null} if not set.
	 */
	private final @Nullable SecretKey aesKey;


	/**
	 * The AES encryption key ID (kid), {@code null} if not set.
	 */
	private final @Nullable String kid;


	/**
	 * The AES encryption method, {@code null} if not set.
	 */
	private final @Nullable EncryptionMethod enc;


	/**
	 * Creates a new JWK set encryption instance.
	 *
	 * @param encJWK The AES key to use to encrypt and decrypt the JWK
	 *               set private parameters. The key value must be of
	 *               128 or 256 bits.
	 */
	public JWKSetEncryption(final @Nullable OctetSequenceKey encJWK) {

		if (encJWK != null) {

			// The octet sequence becomes a raw AES key for direct (dir) JWE encryption, with no
			// key wrapping.
			aesKey = encJWK.toSecretKey("AES");

			kid = encJWK.getKeyID();

			// The key size in bits picks the content encryption method, so a 128-bit key gives
			// A128GCM and a 256-bit key gives A256GCM.
			if (encJWK.size() == 128) {
				enc = EncryptionMethod.A128GCM;
			} else if (encJWK.size() == 256) {
				enc = EncryptionMethod.A256GCM;
			} else {
				// Any other key size is rejected here rather than failing later, on the first
				// encryption.
				throw new IllegalArgumentException();
			}
		} else {
			// A null JWK leaves encryption disabled, and encryptJWK and decryptJWK then throw
			// StoreException.
			aesKey = null;
			kid = null;
			enc = null;
		}
	}


	/**
	 * Gets the AES key for encrypting and decrypting a JWK set.
	 *
	 * @return The AES key, {@code null} if not set.
	 */
	public @Nullable SecretKey getAESKey() {

		return aesKey;
	}


	/**
	 * Checks if the JWK set encryption is enabled.
	 *
	 * @return {@code true} if enabled, otherwise {@code false}.
	 */
	public boolean isEnabled() {

		return aesKey != null;
	}


	/**
	 * Ensures the JWK set encryption is enabled.
	 *
	 * @throws StoreException If the JWK set encryption is not enabled.
	 */
	private void ensureEnabled() {

		if (! isEnabled()) {
			throw new StoreException("Key store encryption JWK not configured");
		}
	}


	/**
	 * Encrypts the specified JWK set.
	 *
	 * @param jwkSet The JWK set. Must not be {@code null}.
	 *
	 * @return The encrypted JWK set.
	 */
	public EncryptedJWKSet encryptJWKSet(final JWKSet jwkSet) {

		final Map<String,Object> jsonObject = JSONObjectUtils.newJSONObject();

		List<Object> keys = new LinkedList<>();

		// Key order is kept, and each key is encrypted on its own so that its public parameters
		// stay readable.
		for (final JWK jwk : jwkSet.getKeys()) {

			// Encrypt the private parameters of the JWK
			Map<String,Object> encryptedJWK = encryptJWK(jwk);

			keys.add(encryptedJWK);
		}

		jsonObject.put("keys", keys);

		return new EncryptedJWKSet(jsonObject);
	}


	/**
	 * Decrypts the specified JWK set.
	 *
	 * @param encryptedJWKSet The encrypted JWK set. Must not be
	 *                        {@code null}.
	 *
	 * @return The JWK set.
	 */
	public JWKSet decryptJWKSet(final EncryptedJWKSet encryptedJWKSet) {

		List<JWK> jwkList = new LinkedList<>();

		try {
			// A missing or malformed "keys" member becomes a StoreException, not a ParseException.
			for (Map<String, Object> stringObjectMap : JSONObjectUtils.getJSONObjectArray(encryptedJWKSet.jsonObject(), "keys")) {
				jwkList.add(decryptJWK(new JSONObject(stringObjectMap)));
			}
		} catch (ParseException e) {
			throw new StoreException("Couldn't load JWK set: " + e.getMessage(), e);
		}

		return new JWKSet(jwkList);
	}


	/**
	 * Encrypts the specified JWK.
	 *
	 * @param jwk The JWK to encrypt. Must not be {@code null}.
	 *
	 * @return The resulting JSON object with the encrypted private
	 *         parameters (if any).
	 */
	public Map<String,Object> encryptJWK(final JWK jwk) {

		// This fails fast when no AES key is set, so the encrypter below never receives a null
		// key.
		ensureEnabled();

		// The JSON object to return at the end
		Map<String,Object> jsonObject;

		// The public parameters of the JWK
		final Map<String,Object> publicParams = new HashMap<>();

		// The private parameters of the JWK
		final Map<String,Object> privateParams = new HashMap<>();

		// Separate public from private parameters
		for (final Map.Entry<String,Object> en: jwk.toJSONObject().entrySet()) {

			// Any parameter not in the library's public set is treated as private, including
			// unknown custom ones.
			if (JWKParameterNames.PUBLIC.contains(en.getKey())) {
				publicParams.put(en.getKey(), en.getValue());
			} else {
				privateParams.put(en.getKey(), en.getValue());
			}
		}

		jsonObject = JSONObjectUtils.newJSONObject();

		// Put public parameters as is
		jsonObject.putAll(publicParams);

		// Public-only keys get no "prv" member, and decryptJWK parses such keys directly.
		if (! privateParams.isEmpty()) {

			// Encrypt and write value of prv
			JWEObjectJSON encryptedPrivateParams = new JWEObjectJSON(
				new JWEHeader.Builder(JWEAlgorithm.DIR, enc)
					.keyID(kid)
					.build(),
				new Payload(privateParams));

			try {
				encryptedPrivateParams.encrypt(new DirectEncrypter(aesKey));

			} catch (JOSEException e) {

				throw new StoreException("Couldn't encrypt JWK: " + e.getMessage(), e);
			}

			// The flattened JWE JSON is stored under "prv" and holds all the private parameters
			// together.
			jsonObject.put("prv", new JSONObject(encryptedPrivateParams.toFlattenedJSONObject()));
		}

		return jsonObject;
	}


	/**
	 * Decrypts the specified JWK.
	 *
	 * @param jsonObject The JWK JSON object, with the private parameters
	 *                   optionally encrypted. Must not be {@code null}.
	 *
	 * @return The decrypted JWK.
	 */
	public JWK decryptJWK(final Map<String,Object> jsonObject) {

		// Disabled encryption throws here even for keys without "prv".
		ensureEnabled();

		try {
			JWEObjectJSON jwe = extractJWEObjectJSON(jsonObject);

			if (jwe == null) {
				// No private JWK parameters to decrypt
				return JWK.parse(jsonObject);
			}

			// This is non-null because ensureEnabled passed.
			assert aesKey != null;

			jwe.decrypt(new DirectDecrypter(aesKey));

			// The copy keeps the caller's map unchanged, and removing "prv" stops the envelope
			// from being parsed as a JWK parameter.
			HashMap<String, Object> copy = new HashMap<>(jsonObject);
			copy.remove("prv");
			copy.putAll(jwe.getPayload().toJSONObject());

			return JWK.parse(copy);

		} catch (ParseException | JOSEException e) {
			throw new StoreException("Couldn't decrypt JWK: " + e.getMessage(), e);
		}
	}


	/**
	 * Returns optional JWE object JSON representation of encrypted peer
	 * JWK private data.
	 *
	 * @param jsonObject The JWK JSON object. Must not be {@code null}.
	 *
	 * @return The JWE object JSON, {@code null} if none.
	 */
	static @Nullable JWEObjectJSON extractJWEObjectJSON(final Map<String,Object> jsonObject) {

		try {
			// An absent "prv" returns null, while a "prv" that is present but not an object
			// throws.
			Map<String, Object> prv = JSONObjectUtils.getJSONObject(jsonObject, "prv");

			if (prv == null) {
				return null;
			} else {
				return JWEObjectJSON.parse(prv);
			}
		} catch (ParseException e) {
			throw new StoreException(e.getMessage(), e);
		}
	}
}
