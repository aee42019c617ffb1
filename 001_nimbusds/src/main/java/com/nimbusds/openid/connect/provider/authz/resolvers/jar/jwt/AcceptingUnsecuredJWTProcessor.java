package com.nimbusds.openid.connect.provider.authz.resolvers.jar.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.ECDHDecrypter;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.openid.connect.provider.authz.resolvers.jar.JARCompliance;

import java.security.Key;
import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

import net.jcip.annotations.NotThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * JWT processor for JWT-secured authorisation requests (JAR, RFC 9101)
 * which, unlike a regular JWT processor, also accepts unsecured (plain)
 * JWTs and encrypted-only JWTs, provided the client isn't registered for
 * a JWS algorithm other than {@code none}
 * ({@link JARCompliance#ensureClientMayUseUnsecuredJARs}). Processed are:
 *
 * <ul>
 *     <li>Plain JWTs.
 *     <li>Signed JWTs: the signature is verified with the candidate keys
 *         of the JWS key selector, which also sees the (not yet verified)
 *         claims.
 *     <li>Encrypted JWTs: decrypted with the candidate keys of the JWE
 *         key selector, the payload is a nested signed JWT (content type
 *         {@code JWT}) or the claims set.
 * </ul>
 *
 * <p>The type header of every JOSE object is checked with the type
 * verifier and the final claims with the claims verifier. A JWS verified
 * during processing is recorded in the {@link JARContext}.
 *
 * <p>Not thread-safe: configure and use one instance per request.
 */
@NotThreadSafe
public class AcceptingUnsecuredJWTProcessor {
	
	
	/**
	 * The JOSE object type verifier, {@code null} if none.
	 */
	private @Nullable JARTypeVerifier typeVerifier;
	
	
	/**
	 * The JWS key selector, {@code null} if none (signed JWTs are
	 * rejected).
	 */
	private @Nullable SignedJARKeySelector jwsKeySelector;
	
	
	/**
	 * The JWE key selector, {@code null} if none (encrypted JWTs are
	 * rejected).
	 */
	private @Nullable EncryptedJARKeySelector jweKeySelector;
	
	
	/**
	 * The claims verifier, {@code null} if none.
	 */
	private @Nullable JARClaimsSetVerifier claimsVerifier;
	
	
	/**
	 * Factory of JWS verifiers for the candidate keys.
	 */
	private final DefaultJWSVerifierFactory jwsVerifierFactory = new DefaultJWSVerifierFactory();
	
	
	/**
	 * Sets the JOSE object type verifier.
	 *
	 * @param typeVerifier The type verifier, {@code null} if none.
	 */
	public void setJWSTypeVerifier(final @Nullable JARTypeVerifier typeVerifier) {
		this.typeVerifier = typeVerifier;
	}
	
	
	/**
	 * Sets the JWS key selector, which also sees the JWT claims.
	 *
	 * @param jwsKeySelector The JWS key selector, {@code null} if none.
	 */
	public void setJWTClaimsSetAwareJWSKeySelector(final @Nullable SignedJARKeySelector jwsKeySelector) {
		this.jwsKeySelector = jwsKeySelector;
	}
	
	
	/**
	 * Sets the JWE key selector.
	 *
	 * @param jweKeySelector The JWE key selector, {@code null} if none.
	 */
	public void setJWEKeySelector(final @Nullable EncryptedJARKeySelector jweKeySelector) {
		this.jweKeySelector = jweKeySelector;
	}
	
	
	/**
	 * Sets the JWT claims set verifier.
	 *
	 * @param claimsVerifier The claims verifier, {@code null} if none.
	 */
	public void setJWTClaimsSetVerifier(final @Nullable JARClaimsSetVerifier claimsVerifier) {
		this.claimsVerifier = claimsVerifier;
	}
	
	
	/**
	 * Processes the specified request JWT.
	 *
	 * @param jwt     The JWT, plain, signed or encrypted. Must not be
	 *                {@code null}.
	 * @param context The JAR context. Must not be {@code null}.
	 *
	 * @return The verified JWT claims set.
	 *
	 * @throws BadJOSEException       If the JWT was rejected: a
	 *                                {@link BadJWTException} for rejected
	 *                                claims.
	 * @throws JOSEException          On an internal processing error,
	 *                                a {@link com.nimbusds.jose.KeySourceException}
	 *                                if keys couldn't be sourced.
	 * @throws WrappedOAuth2Exception On an OAuth 2.0 error raised by a
	 *                                key selector.
	 */
	public JWTClaimsSet process(final JWT jwt, final JARContext context)
		throws BadJOSEException, JOSEException {
		
		// Dispatches on the concrete JWT class; anything other than these three is rejected below.
		if (jwt instanceof PlainJWT plainJWT) {
			return processPlain(plainJWT, context);
		} else if (jwt instanceof SignedJWT signedJWT) {
			return processSigned(signedJWT, context);
		} else if (jwt instanceof EncryptedJWT encryptedJWT) {
			return processEncrypted(encryptedJWT, context);
		}
		
		throw new BadJOSEException("Unexpected JWT type: " + jwt.getClass().getSimpleName());
	}
	
	
	/**
	 * Verifies the specified JOSE object type if a type verifier is set.
	 *
	 * @param type    The type header, {@code null} if none.
	 * @param context The JAR context.
	 *
	 * @throws BadJOSEException If the type is rejected.
	 */
	private void verifyType(final @Nullable JOSEObjectType type, final JARContext context)
		throws BadJOSEException {
		
		// With no type verifier set, any typ header, or none, passes.
		if (typeVerifier != null) {
			typeVerifier.verify(type, context);
		}
	}
	
	
	/**
	 * Verifies the specified claims if a claims verifier is set.
	 *
	 * @param claimsSet The claims set.
	 * @param context   The JAR context.
	 *
	 * @return The claims set.
	 *
	 * @throws BadJWTException If the claims are rejected.
	 */
	private JWTClaimsSet verifyClaims(final JWTClaimsSet claimsSet, final JARContext context)
		throws BadJWTException {
		
		// With no claims verifier set, the claims are returned unchecked.
		if (claimsVerifier != null) {
			claimsVerifier.verify(claimsSet, context);
		}
		return claimsSet;
	}
	
	
	/**
	 * Processes an unsecured (plain) JWT.
	 *
	 * @param plainJWT The plain JWT.
	 * @param context  The JAR context.
	 *
	 * @return The verified claims set.
	 *
	 * @throws BadJOSEException If the JWT was rejected.
	 */
	private JWTClaimsSet processPlain(final PlainJWT plainJWT, final JARContext context)
		throws BadJOSEException {
		
		// The type is checked before the client permission, so a wrong typ is reported first.
		verifyType(plainJWT.getHeader().getType(), context);
		
		// A plain JWT, top-level or nested in a JWE, is accepted only if the client may use
		// unsecured request objects.
		JARCompliance.ensureClientMayUseUnsecuredJARs(context.getClientContext().getOIDCClientInformation().getMetadata());
		
		final JWTClaimsSet claimsSet;
		try {
			claimsSet = plainJWT.getJWTClaimsSet();
		} catch (ParseException e) {
			throw new BadJWTException("Invalid unsecured JWT claims set: " + e.getMessage(), e);
		}
		
		return verifyClaims(claimsSet, context);
	}
	
	
	/**
	 * Processes a signed JWT.
	 *
	 * @param signedJWT The signed JWT.
	 * @param context   The JAR context.
	 *
	 * @return The verified claims set.
	 *
	 * @throws BadJOSEException If the JWT was rejected.
	 * @throws JOSEException    On an internal processing error.
	 */
	private JWTClaimsSet processSigned(final SignedJWT signedJWT, final JARContext context)
		throws BadJOSEException, JOSEException {
		
		verifyType(signedJWT.getHeader().getType(), context);
		
		// Without a key selector, signed JWTs are always rejected, before the claims are parsed.
		if (jwsKeySelector == null) {
			throw new BadJOSEException("Signed JWT rejected: No JWS key selector is configured");
		}
		
		// The claims are parsed before the signature check because the key selector takes them.
		// They are returned only after a key verifies.
		final JWTClaimsSet claimsSet;
		try {
			claimsSet = signedJWT.getJWTClaimsSet();
		} catch (ParseException e) {
			throw new BadJWTException("Invalid signed JWT claims set: " + e.getMessage(), e);
		}
		
		if (claimsSet == null) {
			throw new BadJWTException("Signed JWT payload is not a JSON object");
		}
		
		List<? extends Key> keyCandidates = jwsKeySelector.selectJWSKeys(signedJWT.getHeader(), claimsSet, context);
		
		// A null or empty candidate list is rejected the same way.
		if (keyCandidates == null || keyCandidates.isEmpty()) {
			throw new BadJOSEException("Signed JWT rejected: Another algorithm expected, or no matching key(s) found");
		}
		
		boolean verified = false;
		
		// The first key that verifies wins; later keys aren't tried.
		for (Key key: keyCandidates) {
			
			final JWSVerifier verifier;
			try {
				verifier = jwsVerifierFactory.createJWSVerifier(signedJWT.getHeader(), key);
			} catch (JOSEException e) {
				// Key not suitable for the algorithm, try next
				continue;
			}
			
			if (signedJWT.verify(verifier)) {
				verified = true;
				break;
			}
		}
		
		// Also reached when every candidate key was unsuitable for the algorithm.
		if (! verified) {
			throw new BadJOSEException("Signed JWT rejected: Invalid signature");
		}
		
		// Set only after a signature verified. Plain and encrypted-only JWTs never set it here; a
		// JWS nested in a JWE does.
		context.setJWSDetected(true);
		
		return verifyClaims(claimsSet, context);
	}
	
	
	/**
	 * Processes an encrypted JWT, with a nested signed JWT or a claims
	 * set as payload.
	 *
	 * @param encryptedJWT The encrypted JWT.
	 * @param context      The JAR context.
	 *
	 * @return The verified claims set.
	 *
	 * @throws BadJOSEException If the JWT was rejected.
	 * @throws JOSEException    On an internal processing error.
	 */
	private JWTClaimsSet processEncrypted(final EncryptedJWT encryptedJWT, final JARContext context)
		throws BadJOSEException, JOSEException {
		
		final JWEHeader header = encryptedJWT.getHeader();
		
		verifyType(header.getType(), context);
		
		if (jweKeySelector == null) {
			throw new BadJOSEException("Encrypted JWT rejected: No JWE key selector is configured");
		}
		
		// Unlike the JWS selector, this one gets no claims, which are still encrypted.
		List<? extends Key> keyCandidates = jweKeySelector.selectJWEKeys(header, context);
		
		if (keyCandidates == null || keyCandidates.isEmpty()) {
			throw new BadJOSEException("Encrypted JWT rejected: Another algorithm expected, or no matching key(s) found");
		}
		
		boolean decrypted = false;
		
		for (Key key: keyCandidates) {
			
			// A JOSEException from building a decrypter is not caught here and ends processing.
			JWEDecrypter decrypter = createJWEDecrypter(header.getAlgorithm(), key);
			
			// A key unfit for the algorithm is skipped, e.g. a secret key with an RSA algorithm.
			if (decrypter == null) {
				continue;
			}
			
			try {
				encryptedJWT.decrypt(decrypter);
				decrypted = true;
				break;
			} catch (JOSEException e) {
				// Wrong key or corrupted JWE, try next
			}
		}
		
		// Also reached when no candidate suits the algorithm.
		if (! decrypted) {
			throw new BadJOSEException("Encrypted JWT rejected: No matching key or decryption failed");
		}
		
		final Payload payload = encryptedJWT.getPayload();
		
		// Compared case-insensitively. An absent or other content type means the payload is the
		// claims set itself.
		if ("JWT".equalsIgnoreCase(header.getContentType())) {
			
			// Nested JWT
			final JWT nestedJWT;
			try {
				nestedJWT = JWTParser.parse(payload.toString());
			} catch (ParseException e) {
				throw new BadJOSEException("Invalid nested JWT: " + e.getMessage(), e);
			}
			
			// The nested JWT goes through the same checks as a top-level one, including its own
			// typ header.
			if (nestedJWT instanceof SignedJWT signedJWT) {
				return processSigned(signedJWT, context);
			} else if (nestedJWT instanceof PlainJWT plainJWT) {
				return processPlain(plainJWT, context);
			} else {
				// A JWE nested in a JWE is rejected.
				throw new BadJOSEException("Nested JWT rejected: Must be signed or unsecured");
			}
		}
		
		// Encrypted only, treated as unsecured
		JARCompliance.ensureClientMayUseUnsecuredJARs(context.getClientContext().getOIDCClientInformation().getMetadata());
		
		// Parsed only after the client permission check, so a client not allowed unsecured JWTs
		// gets that error even for a malformed payload.
		Map<String, Object> jsonObject = payload.toJSONObject();
		
		if (jsonObject == null) {
			throw new BadJWTException("Encrypted JWT payload is not a JSON object");
		}
		
		final JWTClaimsSet claimsSet;
		try {
			claimsSet = JWTClaimsSet.parse(jsonObject);
		} catch (ParseException e) {
			throw new BadJWTException("Invalid encrypted JWT claims set: " + e.getMessage(), e);
		}
		
		return verifyClaims(claimsSet, context);
	}
	
	
	/**
	 * Creates a JWE decrypter for the specified algorithm and key.
	 *
	 * @param alg The JWE algorithm.
	 * @param key The key.
	 *
	 * @return The JWE decrypter, {@code null} if the key doesn't suit
	 *         the algorithm.
	 *
	 * @throws JOSEException If the decrypter couldn't be created.
	 */
	private static @Nullable JWEDecrypter createJWEDecrypter(final JWEAlgorithm alg, final Key key)
		throws JOSEException {
		
		// RSA needs a PrivateKey whose algorithm is RSA, so an EC private key is skipped for an
		// RSA algorithm.
		if (JWEAlgorithm.Family.RSA.contains(alg) && key instanceof PrivateKey privateKey && "RSA".equalsIgnoreCase(key.getAlgorithm())) {
			return new RSADecrypter(privateKey);
		} else if (JWEAlgorithm.Family.ECDH_ES.contains(alg) && key instanceof ECPrivateKey ecPrivateKey) {
			return new ECDHDecrypter(ecPrivateKey);
		} else if (JWEAlgorithm.DIR.equals(alg) && key instanceof SecretKey secretKey) {
			return new DirectDecrypter(secretKey);
		}
		
		// Any other algorithm, e.g. AES key wrap, gets null, so only the RSA, ECDH-ES and dir
		// families can decrypt here.
		return null;
	}
}
