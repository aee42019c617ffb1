package com.nimbusds.openid.connect.provider.jwt;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.AESDecrypter;
import com.nimbusds.jose.crypto.AESEncrypter;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.ECDHEncrypter;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.common.JOSEConstants;
import com.nimbusds.openid.connect.provider.reg.resources.jwks.RemoteClientJWKSetSource;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import java.io.IOException;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Mints, verifies and decrypts the JWTs of the OpenID Provider: ID tokens,
 * logout tokens, JARM responses and the JWTs of the security token
 * service.
 *
 * <ul>
 *     <li>JWTs are signed with the current signing key of the tenant
 *         (RSA, EC or Ed25519) for the JWS algorithm, with the key ID and
 *         optionally the X.509 certificate chain of the key in the header.
 *         HMAC-signed JWTs use the client secret as key (OpenID Connect
 *         Core 1.0, section 10.1).
 *     <li>JWTs to encrypt are signed, then encrypted (nested JWT) to the
 *         client: with a public key from its registered JWK set (RSA,
 *         ECDH-ES), or with a key derived from its client secret
 *         (AES key wrap, direct encryption; OpenID Connect Core 1.0,
 *         section 10.2).
 * </ul>
 *
 * <p>The keys are loaded from the tenant key store with
 * {@link CachingJWKSetLoader} and the signers and decrypters made from
 * them are kept in the tenant context until the JWK set changes.
 */
@ThreadSafe
public class JWTFacility {


	/**
	 * The tenant context attribute of the keys made from the OP JWK set.
	 */
	private static final String KEYS_ATTRIBUTE = JWTFacility.class.getName() + ".keys";


	/**
	 * The signers, verifiers and decrypters made from an OP JWK set.
	 *
	 * @param jwkSet     The OP JWK set.
	 * @param rsa        The RSA signing.
	 * @param ec         The EC signing.
	 * @param ed25519    The Ed25519 signing.
	 * @param decryption The RSA / ECDH decryption.
	 */
	private record OPKeys(JWKSet jwkSet,
			      RSASigning rsa,
			      ECSigning ec,
			      Ed25519Signing ed25519,
			      AsymmetricJWEDecryption decryption) {


		/**
		 * Makes the signers, verifiers and decrypters for the specified
		 * OP JWK set.
		 *
		 * @param jwkSet The OP JWK set. Must not be {@code null}.
		 *
		 * @return The OP keys.
		 */
		static OPKeys of(final JWKSet jwkSet) {

			// All four are built together for one JWK set. A constructor may throw
			// IllegalArgumentException for a set it can't use, which getOPKeys reports.
			return new OPKeys(
				jwkSet,
				new RSASigning(jwkSet),
				new ECSigning(jwkSet),
				new Ed25519Signing(jwkSet),
				new AsymmetricJWEDecryption(jwkSet));
		}


		/**
		 * Returns the signing for the family of the specified JWS
		 * algorithm.
		 *
		 * @param alg The JWS algorithm. Must not be {@code null}.
		 *
		 * @return The signing, {@code null} if the algorithm isn't an
		 *         RSA, EC or EdDSA one.
		 */
		@Nullable JWSSigning forAlgorithm(final JWSAlgorithm alg) {

			// Only RSA, EC and EdDSA algorithms map to a signing here. HMAC and none are handled
			// by the callers before this is reached.
			if (JWSAlgorithm.Family.RSA.contains(alg)) {
				return rsa;
			} else if (JWSAlgorithm.Family.EC.contains(alg)) {
				return ec;
			} else if (JWSAlgorithm.Family.ED.contains(alg)) {
				return ed25519;
			}
			return null;
		}
	}


	/**
	 * The source of the remote client JWK sets, for encrypting to clients
	 * with a registered {@code jwks_uri}.
	 */
	private final RemoteClientJWKSetSource remoteClientJWKSetSource;


	/**
	 * Creates a new JWT facility.
	 *
	 * @param remoteClientJWKSetSource The source of the remote client JWK
	 *                                 sets. Must not be {@code null}.
	 */
	public JWTFacility(final RemoteClientJWKSetSource remoteClientJWKSetSource) {

		this.remoteClientJWKSetSource = Objects.requireNonNull(remoteClientJWKSetSource);
	}


	/**
	 * Returns the signers, verifiers and decrypters for the current OP
	 * JWK set of the specified tenant, made anew when the JWK set has
	 * changed.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The OP keys.
	 */
	private static OPKeys getOPKeys(final TenantContext tenantCtx) {

		// The set is loaded on each call. The signers, verifiers and decrypters are rebuilt only
		// when the loaded set differs from the cached one.
		JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);

		OPKeys cached = tenantCtx.getAttribute(KEYS_ATTRIBUTE, OPKeys.class);

		// The identity check skips a full comparison when the loader returns the same instance.
		// Otherwise an equal set still reuses the cached keys.
		if (cached != null && (cached.jwkSet() == jwkSet || cached.jwkSet().equals(jwkSet))) {
			return cached;
		}

		OPKeys opKeys;
		try {
			opKeys = OPKeys.of(jwkSet);
		} catch (IllegalArgumentException e) {
			// Rethrown as a ProviderException, because an unusable OP JWK set is a provider
			// configuration problem, not a client error.
			throw new ProviderException("Invalid OP JWK set: " + e.getMessage(), e);
		}

		// Replaces any cached keys of an older JWK set.
		tenantCtx.setAttribute(KEYS_ATTRIBUTE, opKeys);
		return opKeys;
	}


	/**
	 * Mints a JWT for the specified client, signed and / or encrypted
	 * with the algorithms resolved for the client.
	 *
	 * @param claimsSet   The JWT claims set. Must not be {@code null}.
	 * @param jwtType     The JWT type ({@code typ}) header, {@code null}
	 *                    if none.
	 * @param includeX5C  {@code true} to include the X.509 certificate
	 *                    chain of the signing key ({@code x5c}) in the
	 *                    JWS header, if the key has one.
	 * @param clientInfo  The client information. Must not be
	 *                    {@code null}.
	 * @param algResolver The JWS / JWE algorithm resolver. Must not be
	 *                    {@code null}.
	 * @param tenantCtx   The tenant context. Must not be {@code null}.
	 *
	 * @return The signed, encrypted (nested if also signed) or, if
	 *         neither algorithm is resolved or the JWS algorithm is
	 *         {@code none}, the plain JWT.
	 *
	 * @throws ClientMetadataConflictException If the client metadata
	 *                                         conflicts with the OP
	 *                                         configuration, or the
	 *                                         client has no secret or
	 *                                         key to sign or encrypt
	 *                                         with.
	 */
	public JWT mintJWT(final JWTClaimsSet claimsSet,
			   final @Nullable JOSEObjectType jwtType,
			   final boolean includeX5C,
			   final OIDCClientInformation clientInfo,
			   final AbstractAlgorithmResolver algResolver,
			   final TenantContext tenantCtx)
		throws ClientMetadataConflictException {

		// Both algorithms are resolved before anything is signed, so a resolver conflict is raised
		// with no signing work done.
		JWSAlgorithm jwsAlg = algResolver.resolveJWSAlg(clientInfo);
		Pair<JWEAlgorithm, EncryptionMethod> jweAlgs = algResolver.resolveJWEAlgs(clientInfo);

		// With neither algorithm resolved, the JWT is plain and unsecured.
		if (jweAlgs == null) {
			if (jwsAlg == null) {
				return new PlainJWT(claimsSet);
			}
			return mintJWT(claimsSet, jwsAlg, jwtType, includeX5C, clientInfo, tenantCtx);
		}

		final JWEHeader.Builder jweHeaderBuilder = new JWEHeader.Builder(jweAlgs.getLeft(), jweAlgs.getRight());
		final Payload payload;

		// When the JWT is only encrypted, the typ header goes on the JWE, since there is no inner
		// JWS to carry it.
		if (jwsAlg == null) {
			// Encrypted only
			jweHeaderBuilder.type(jwtType);
			payload = new Payload(claimsSet.toJSONObject());
		} else {
			JWT jwt = mintJWT(claimsSet, jwsAlg, jwtType, includeX5C, clientInfo, tenantCtx);
			// cty JWT marks the payload as a nested JWT. The typ header stays on the inner signed
			// JWT.
			jweHeaderBuilder.contentType("JWT"); // nested
			payload = new Payload(jwt.serialize());
		}

		return encrypt(jweHeaderBuilder, payload, clientInfo, tenantCtx);
	}


	/**
	 * Mints a signed JWT with the specified JWS algorithm.
	 *
	 * @param claimsSet  The JWT claims set. Must not be {@code null}.
	 * @param jwsAlg     The JWS algorithm. An HMAC algorithm requires
	 *                   the client information. {@code none} gives a
	 *                   plain JWT. Must not be {@code null}.
	 * @param jwtType    The JWT type ({@code typ}) header, {@code null}
	 *                   if none.
	 * @param includeX5C {@code true} to include the X.509 certificate
	 *                   chain of the signing key ({@code x5c}) in the JWS
	 *                   header, if the key has one.
	 * @param clientInfo The client information, for HMAC signing with
	 *                   the client secret, {@code null} if not
	 *                   available.
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 *
	 * @return The signed JWT, or the plain JWT for {@code none}.
	 *
	 * @throws ClientMetadataConflictException For an HMAC algorithm
	 *                                         without a client secret
	 *                                         long enough for it.
	 */
	public JWT mintJWT(final JWTClaimsSet claimsSet,
			   final JWSAlgorithm jwsAlg,
			   final @Nullable JOSEObjectType jwtType,
			   final boolean includeX5C,
			   final @Nullable OIDCClientInformation clientInfo,
			   final TenantContext tenantCtx)
		throws ClientMetadataConflictException {

		// Even when none is the resolved algorithm, the result is a plain JWT without a signature.
		if (JOSEConstants.NONE_JWS_ALG.equals(jwsAlg)) {
			return new PlainJWT(claimsSet);
		}

		JWSHeader.Builder headerBuilder = new JWSHeader.Builder(jwsAlg).type(jwtType);
		final JWSSigner signer;

		if (JWSAlgorithm.Family.HMAC_SHA.contains(jwsAlg)) {

			// clientInfo may be null here, and is then treated like a client without a secret.
			Secret clientSecret = clientInfo != null ? clientInfo.getSecret() : null;

			if (clientSecret == null) {
				throw new ClientMetadataConflictException("Couldn't sign JWT with " + jwsAlg + ": No client secret" +
					(clientInfo != null ? " for client " + clientInfo.getID() : ""));
			}

			try {
				signer = new MACSigner(clientSecret.getValueBytes());
				// The secret in bits must reach the minimum for the algorithm. For example, HS256
				// needs 256 bits, which is 32 bytes.
				if (clientSecret.getValueBytes().length * 8 < MACSigner.getMinRequiredSecretLength(jwsAlg)) {
					throw new JOSEException("The client secret is shorter than " + MACSigner.getMinRequiredSecretLength(jwsAlg) + " bits");
				}
			} catch (JOSEException e) {
				// clientInfo is non-null at this point, because a null clientInfo leads to a null
				// secret, which has already thrown.
				throw new ClientMetadataConflictException("Couldn't sign JWT with " + jwsAlg + " for client " + clientInfo.getID() + ": " + e.getMessage());
			}

		} else {

			JWSSigning signing = getOPKeys(tenantCtx).forAlgorithm(jwsAlg);
			Pair<JWK, JWSSigner> jwkAndSigner = signing != null ? signing.getJWSSigner(jwsAlg) : null;

			// A missing OP key is a provider error, not a client metadata conflict.
			if (jwkAndSigner == null) {
				throw new ProviderException("No OP signing key for JWS algorithm " + jwsAlg);
			}

			JWK jwk = jwkAndSigner.getLeft();
			signer = jwkAndSigner.getRight();

			// The key ID always goes into the header, so verifiers can select the OP key.
			headerBuilder.keyID(jwk.getKeyID());

			// The chain is added only when requested and the key has a non-empty one.
			if (includeX5C && jwk.getX509CertChain() != null && ! jwk.getX509CertChain().isEmpty()) {
				headerBuilder.x509CertChain(jwk.getX509CertChain());
			}
		}

		SignedJWT jwt = new SignedJWT(headerBuilder.build(), claimsSet);

		try {
			jwt.sign(signer);
		} catch (JOSEException e) {
			throw new ProviderException("Couldn't sign JWT: " + e.getMessage(), e);
		}

		return jwt;
	}


	/**
	 * Encrypts the specified payload to the client.
	 *
	 * @param headerBuilder The JWE header builder, with the algorithm
	 *                      and method set. Must not be {@code null}.
	 * @param payload       The payload. Must not be {@code null}.
	 * @param clientInfo    The client information. Must not be
	 *                      {@code null}.
	 * @param tenantCtx     The tenant context. Must not be {@code null}.
	 *
	 * @return The encrypted JWT.
	 *
	 * @throws ClientMetadataConflictException If the client has no
	 *                                         secret or key to encrypt
	 *                                         to.
	 */
	private EncryptedJWT encrypt(final JWEHeader.Builder headerBuilder,
				     final Payload payload,
				     final OIDCClientInformation clientInfo,
				     final TenantContext tenantCtx)
		throws ClientMetadataConflictException {

		JWEHeader header = headerBuilder.build();
		JWEAlgorithm alg = header.getAlgorithm();
		EncryptionMethod enc = header.getEncryptionMethod();

		JWEEncrypter encrypter;

		try {
			// Symmetric algorithms use a key derived from the client secret, so a client without a
			// secret can't receive them.
			if (JWEAlgorithm.Family.SYMMETRIC.contains(alg)) {

				Secret clientSecret = clientInfo.getSecret();

				if (clientSecret == null) {
					throw new ClientMetadataConflictException("Couldn't encrypt JWT with " + alg + ": No client secret for client " + clientInfo.getID());
				}

				SecretKey key = deriveSymmetricKey(clientSecret, alg, enc);

				// With dir, the derived key is the content encryption key itself. Other symmetric
				// algorithms use it to wrap a random content key.
				if (JWEAlgorithm.DIR.equals(alg)) {
					encrypter = new DirectEncrypter(key);
				} else {
					encrypter = new AESEncrypter(key);
				}

			} else if (JWEAlgorithm.Family.RSA.contains(alg) || JWEAlgorithm.Family.ECDH_ES.contains(alg)) {

				JWK clientJWK = selectClientEncryptionJWK(alg, clientInfo, tenantCtx);

				// A kid is added only when the client key has one. The header is rebuilt because a
				// built JWEHeader can't be changed.
				if (clientJWK.getKeyID() != null) {
					header = new JWEHeader.Builder(header).keyID(clientJWK.getKeyID()).build();
				}

				if (clientJWK instanceof RSAKey rsaKey) {
					encrypter = new RSAEncrypter(rsaKey);
				} else {
					// The cast holds because the matcher limits the selected key to the RSA or EC
					// key type, and RSA keys are handled above.
					encrypter = new ECDHEncrypter((ECKey) clientJWK);
				}

			} else {
				throw new ClientMetadataConflictException("Unsupported JWE algorithm for client " + clientInfo.getID() + ": " + alg);
			}

			JWEObject jweObject = new JWEObject(header, payload);
			jweObject.encrypt(encrypter);
			// Serializing and parsing again yields an EncryptedJWT. A parse failure here is an
			// internal error, not a client one.
			return EncryptedJWT.parse(jweObject.serialize());

		} catch (JOSEException e) {
			// Encryption errors are put down to the client key or secret, and reported as a
			// metadata conflict.
			throw new ClientMetadataConflictException("Couldn't encrypt JWT to client " + clientInfo.getID() + ": " + e.getMessage());
		} catch (ParseException e) {
			throw new ProviderException("Couldn't encrypt JWT: " + e.getMessage(), e);
		}
	}


	/**
	 * Selects a public JWK of the client for the specified JWE algorithm,
	 * from its registered JWK set or JWK set URI.
	 *
	 * @param alg        The JWE algorithm, RSA or ECDH-ES. Must not be
	 *                   {@code null}.
	 * @param clientInfo The client information. Must not be
	 *                   {@code null}.
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 *
	 * @return The client JWK.
	 *
	 * @throws ClientMetadataConflictException If no matching JWK was
	 *                                         found or the JWK set
	 *                                         couldn't be retrieved.
	 */
	private JWK selectClientEncryptionJWK(final JWEAlgorithm alg,
					      final OIDCClientInformation clientInfo,
					      final TenantContext tenantCtx)
		throws ClientMetadataConflictException {

		// A client key with no use or no alg is still accepted. A key with another use or alg, or
		// a revoked key, is not.
		JWKMatcher matcher = new JWKMatcher.Builder()
			.keyType(JWEAlgorithm.Family.RSA.contains(alg) ? KeyType.RSA : KeyType.EC)
			.keyUses(KeyUse.ENCRYPTION, null)
			.algorithms(alg, null)
			.nonRevokedOnly(true)
			.build();

		// An inline jwks is searched first, and its first match wins over the jwks_uri.
		JWKSet clientJWKSet = clientInfo.getMetadata().getJWKSet();

		if (clientJWKSet != null) {
			List<JWK> matches = new JWKSelector(matcher).select(clientJWKSet);
			if (! matches.isEmpty()) {
				return matches.get(0);
			}
		}

		URI jwkSetURI = clientInfo.getMetadata().getJWKSetURI();

		if (jwkSetURI != null) {
			// Retry with a refreshed JWK set, the client may have rotated its keys
			for (boolean forceRefresh: new boolean[]{false, true}) {
				try {
					JWKSet remoteJWKSet = remoteClientJWKSetSource.getRemoteJWKSet(clientInfo.getID(), jwkSetURI, forceRefresh, tenantCtx);
					if (remoteJWKSet != null) {
						List<JWK> matches = new JWKSelector(matcher).select(remoteJWKSet);
						if (! matches.isEmpty()) {
							return matches.get(0);
						}
					}
				} catch (IOException e) {
					// An I/O error on either attempt ends the search without a further try.
					throw new ClientMetadataConflictException("Couldn't retrieve the JWK set of client " + clientInfo.getID() + " at " + jwkSetURI + ": " + e.getMessage());
				}
			}
		}

		throw new ClientMetadataConflictException("No registered JWK of client " + clientInfo.getID() + " for JWE algorithm " + alg);
	}


	/**
	 * Derives a symmetric key from the client secret for the specified
	 * JWE algorithm and method: the left-most bits of the SHA-2 hash of
	 * the UTF-8 octets of the secret, SHA-256 for keys up to 256 bits,
	 * SHA-384 up to 384 bits and SHA-512 for longer keys (OpenID Connect
	 * Core 1.0, section 10.2).
	 *
	 * @param clientSecret The client secret. Must not be {@code null}.
	 * @param alg          The symmetric JWE algorithm. Must not be
	 *                     {@code null}.
	 * @param enc          The encryption method. Must not be
	 *                     {@code null}.
	 *
	 * @return The derived key.
	 *
	 * @throws JOSEException If the algorithm isn't symmetric.
	 */
	static SecretKey deriveSymmetricKey(final Secret clientSecret,
					    final JWEAlgorithm alg,
					    final EncryptionMethod enc)
		throws JOSEException {

		final int keyBitLength;

		if (JWEAlgorithm.DIR.equals(alg)) {
			// With dir, the key length is the CEK length of the method. For example, A128GCM needs
			// 128 bits and A256CBC-HS512 needs 512 bits.
			keyBitLength = enc.cekBitLength();
		} else if (JWEAlgorithm.A128KW.equals(alg) || JWEAlgorithm.A128GCMKW.equals(alg)) {
			keyBitLength = 128;
		} else if (JWEAlgorithm.A192KW.equals(alg) || JWEAlgorithm.A192GCMKW.equals(alg)) {
			keyBitLength = 192;
		} else if (JWEAlgorithm.A256KW.equals(alg) || JWEAlgorithm.A256GCMKW.equals(alg)) {
			keyBitLength = 256;
		} else {
			throw new JOSEException("Unsupported symmetric JWE algorithm: " + alg);
		}

		final String hashAlg;
		// For example, a 192-bit key takes the first 24 bytes of SHA-256, and a 512-bit key takes
		// all 64 bytes of SHA-512.
		if (keyBitLength <= 256) {
			hashAlg = "SHA-256";
		} else if (keyBitLength <= 384) {
			hashAlg = "SHA-384";
		} else {
			hashAlg = "SHA-512";
		}

		byte[] hash;
		try {
			hash = MessageDigest.getInstance(hashAlg).digest(clientSecret.getValueBytes());
		} catch (NoSuchAlgorithmException e) {
			throw new JOSEException(e.getMessage(), e);
		}

		// copyOf keeps the left-most bytes of the hash, which is how the key is truncated.
		return new SecretKeySpec(Arrays.copyOf(hash, keyBitLength / 8), "AES");
	}


	/**
	 * Decrypts the specified JWT encrypted with a key derived from the
	 * client secret.
	 *
	 * @param jwt          The encrypted JWT, in the encrypted state. Must
	 *                     not be {@code null}.
	 * @param clientSecret The client secret. Must not be {@code null}.
	 *
	 * @throws BadJWTException If decryption failed.
	 */
	public void decryptJWTSymmetric(final EncryptedJWT jwt, final Secret clientSecret)
		throws BadJWTException {

		JWEAlgorithm alg = jwt.getHeader().getAlgorithm();

		try {
			// A non-symmetric algorithm in the header throws here, and the error becomes a
			// BadJWTException.
			SecretKey key = deriveSymmetricKey(clientSecret, alg, jwt.getHeader().getEncryptionMethod());

			// Any symmetric algorithm other than dir is handled as AES key wrap.
			JWEDecrypter decrypter = JWEAlgorithm.DIR.equals(alg) ? new DirectDecrypter(key) : new AESDecrypter(key);

			jwt.decrypt(decrypter);

		} catch (JOSEException | IllegalStateException e) {
			throw new BadJWTException("Couldn't decrypt JWT: " + e.getMessage(), e);
		}
	}


	/**
	 * Decrypts the specified JWT encrypted to an RSA or EC encryption key
	 * of the OP, identified by the key ID of the JWE header.
	 *
	 * @param jwt       The encrypted JWT, in the encrypted state. Must
	 *                  not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @throws BadJWTException If there is no matching OP key or
	 *                         decryption failed.
	 */
	public void decryptJWTAsymmetric(final EncryptedJWT jwt, final TenantContext tenantCtx)
		throws BadJWTException {

		JWEHeader header = jwt.getHeader();

		// The JWE algorithm and the key ID, which may be null, pick the OP decryption key.
		JWEDecrypter decrypter = getOPKeys(tenantCtx).decryption().getJWEDecrypter(header.getAlgorithm(), header.getKeyID());

		if (decrypter == null) {
			throw new BadJWTException("Couldn't decrypt JWT: No OP key for JWE algorithm " + header.getAlgorithm() + " and key ID " + header.getKeyID());
		}

		try {
			jwt.decrypt(decrypter);
		} catch (JOSEException | IllegalStateException e) {
			throw new BadJWTException("Couldn't decrypt JWT: " + e.getMessage(), e);
		}
	}


	/**
	 * Verifies the signature of the specified JWT, made with an OP key
	 * identified by the key ID of the JWS header, or with an HMAC
	 * algorithm with the client secret.
	 *
	 * @param jwt        The signed JWT. Must not be {@code null}.
	 * @param clientInfo The client information, for HMAC. Must not be
	 *                   {@code null}.
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 *
	 * @return {@code true} if the signature is valid, {@code false} if
	 *         invalid or no key to verify it was found.
	 */
	public boolean verifyJWT(final SignedJWT jwt,
				 final OIDCClientInformation clientInfo,
				 final TenantContext tenantCtx) {

		JWSAlgorithm alg = jwt.getHeader().getAlgorithm();

		JWSVerifier verifier;

		if (JWSAlgorithm.Family.HMAC_SHA.contains(alg)) {

			Secret clientSecret = clientInfo.getSecret();

			if (clientSecret == null) {
				// Without a client secret, an HMAC-signed JWT can't be verified, and the method
				// returns false rather than throwing.
				return false;
			}

			try {
				verifier = new MACVerifier(clientSecret.getValueBytes());
			} catch (JOSEException e) {
				// A secret the verifier won't accept counts as a failed verification.
				return false;
			}

		} else {

			JWSSigning signing = getOPKeys(tenantCtx).forAlgorithm(alg);
			// The key ID from the header picks the OP key. An algorithm outside the RSA, EC and
			// EdDSA families finds no verifier.
			verifier = signing != null ? signing.getJWSVerifier(jwt.getHeader().getKeyID()) : null;
		}

		if (verifier == null) {
			return false;
		}

		try {
			return jwt.verify(verifier);
		} catch (JOSEException | IllegalStateException e) {
			// Every failure gives false. This method doesn't throw for a bad or unverifiable JWT.
			return false;
		}
	}
}
