package com.nimbusds.openid.connect.provider.jwkset.validator;


import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.openid.connect.provider.jwkset.CommonSigningSpec;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;


/**
 * Validator of the JWK sets of the OpenID provider / authorisation server
 * and of the OpenID Federation entity, for import, static and generated
 * sets.
 */
@ThreadSafe
public final class JWKsValidator {


	/**
	 * Validator of the OpenID provider / authorisation server JWK set.
	 */
	@ThreadSafe
	public static final class OP {


		/**
		 * Validates the presence of the minimum required keys in the
		 * specified OpenID provider / authorisation server JWK set:
		 *
		 * <ul>
		 *     <li>Every key has a valid key ID ({@code kid}), unique
		 *         within the set, and a key use ({@code use}).
		 *     <li>At least one non-revoked RSA signing key, of at
		 *         least 2048 bits.
		 *     <li>The HMAC, subject encryption and refresh token
		 *         encryption keys, see {@link JWKsSpec.OP}.
		 *     <li>The optional EC and Ed25519 signing keys and access
		 *         token encryption keys are well-formed.
		 * </ul>
		 *
		 * @param jwkSet The JWK set. Must not be {@code null}.
		 *
		 * @throws JOSEException If the JWK set is invalid, with a
		 *                       message describing the problem.
		 */
		public static void validatePresenceOfMinimumRequiredKeys(final JWKSet jwkSet)
			throws JOSEException {

			// Checked first so that an empty set gets its own message instead of a missing-key
			// error.
			if (jwkSet.getKeys().isEmpty()) {
				throw new JOSEException("The JWK set must not be empty");
			}

			// IDs are validated before the other checks, so every later error message can name a
			// valid, unique key ID.
			validateKeyIDs(jwkSet);

			for (JWK jwk: jwkSet.getKeys()) {
				// Only the OP set requires a use on every key. The federation check below does
				// not.
				if (jwk.getKeyUse() == null) {
					throw new JOSEException("Missing key use (use) of key with ID " + jwk.getKeyID());
				}
			}

			// Revoked keys are loaded but don't count. A set whose RSA signing keys are all
			// revoked fails here.
			if (countNonRevoked(CommonSigningSpec.RotatedRSASigning.loadKeys(jwkSet, JWSAlgorithm.RS256)) == 0) {
				throw new JOSEException("Missing RSA signing key(s): Key type RSA, use sig, at least 2048 bits, not revoked");
			}

			// The result is ignored and an empty list is allowed. The load is called only for the
			// checks it makes on any EC keys present.
			for (JWSAlgorithm alg: JWSAlgorithm.Family.EC) {
				CommonSigningSpec.RotatedECSigning.loadKeys(jwkSet, alg);
			}

			CommonSigningSpec.RotatedEdDSASigning.loadKeys(jwkSet);

			// Access token encryption keys are optional, and are loaded once for each AES-GCM
			// method.
			for (EncryptionMethod enc: EncryptionMethod.Family.AES_GCM) {
				JWKsSpec.OP.RotatedAccessTokenDirectEncryption.loadKeys(jwkSet, enc);
			}

			// The HMAC, subject encryption and refresh token encryption keys are required, as set
			// out by JWKsSpec.OP.
			JWKsSpec.OP.HMAC.loadKey(jwkSet);
			JWKsSpec.OP.SubjectEncryption.loadKey(jwkSet);
			JWKsSpec.OP.RefreshTokenEncryption.loadKey(jwkSet);
		}


		/**
		 * Prevents instantiation.
		 */
		private OP() {}
	}


	/**
	 * Validator of the OpenID Federation entity JWK set.
	 */
	@ThreadSafe
	public static final class Federation {


		/**
		 * Validates the presence of the minimum required keys in the
		 * specified OpenID Federation entity JWK set:
		 *
		 * <ul>
		 *     <li>Every key has a valid key ID ({@code kid}), unique
		 *         within the set.
		 *     <li>At least one non-revoked signing key: RSA of at least
		 *         2048 bits, EC or Ed25519.
		 * </ul>
		 *
		 * @param jwkSet The JWK set. Must not be {@code null}.
		 *
		 * @throws JOSEException If the JWK set is invalid, with a
		 *                       message describing the problem.
		 */
		public static void validatePresenceOfMinimumRequiredKeys(final JWKSet jwkSet)
			throws JOSEException {

			if (jwkSet.getKeys().isEmpty()) {
				throw new JOSEException("The JWK set must not be empty");
			}

			validateKeyIDs(jwkSet);

			// The non-revoked signing keys of all types are summed, so one key of any type is
			// enough.
			int count = countNonRevoked(CommonSigningSpec.RotatedRSASigning.loadKeys(jwkSet, JWSAlgorithm.RS256));

			for (JWSAlgorithm alg: JWSAlgorithm.Family.EC) {
				count += countNonRevoked(CommonSigningSpec.RotatedECSigning.loadKeys(jwkSet, alg));
			}

			count += countNonRevoked(CommonSigningSpec.RotatedEdDSASigning.loadKeys(jwkSet));

			if (count == 0) {
				throw new JOSEException("Missing signing key(s): Key type RSA (at least 2048 bits), EC or OKP Ed25519, use sig, not revoked");
			}
		}


		/**
		 * Prevents instantiation.
		 */
		private Federation() {}
	}


	/**
	 * Validates the key IDs: present, valid and unique.
	 *
	 * @param jwkSet The JWK set. Must not be {@code null}.
	 *
	 * @throws JOSEException If a key ID is missing, invalid or not
	 *                       unique.
	 */
	private static void validateKeyIDs(final JWKSet jwkSet)
		throws JOSEException {

		Set<String> keyIDs = new HashSet<>();

		for (JWK jwk: jwkSet.getKeys()) {

			// A missing ID gets its own message, naming the key type because there is no ID to
			// name.
			if (jwk.getKeyID() == null) {
				throw new JOSEException("Missing key ID (kid) of " + jwk.getKeyType() + " key");
			}

			if (! JWKIDValidator.isValid(jwk.getKeyID())) {
				throw new JOSEException("Illegal key ID (kid): " + jwk.getKeyID());
			}

			// Set.add returns false for a repeated ID. The comparison is exact and case-sensitive.
			if (! keyIDs.add(jwk.getKeyID())) {
				throw new JOSEException("Duplicate key ID (kid): " + jwk.getKeyID());
			}
		}
	}


	/**
	 * Counts the non-revoked keys.
	 */
	private static int countNonRevoked(final List<? extends JWK> keys) {

		// A key counts as revoked when it carries revocation information.
		return (int) keys.stream().filter(jwk -> jwk.getKeyRevocation() == null).count();
	}


	/**
	 * Prevents instantiation.
	 */
	private JWKsValidator() {}
}
