package com.nimbusds.openid.connect.provider.ciba.codecs;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.ByteUtils;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.ExpiredJWTException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.time.Instant;
import java.util.Date;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * CIBA callback token codec.
 */
public class CallbackTokenCodec {


	/**
	 * The CIBA authorisation callback token type.
	 */
	public static final JOSEObjectType JWT_TYPE = new JOSEObjectType("ciba-authz-token+jwt");


	/**
	 * The claims of a CIBA authorisation callback token.
	 */
	public static record Claims(Base64URL key, ClientID clientID, Instant exp, Base64URL subHash, @Nullable Base64URL sidKeyHash) {

		/**
		 * Assertions only run with -ea; without that, null fields fail later in toJWTClaimsSet.
		 */
		public Claims {
			assert key != null;
			assert clientID != null;
			assert exp != null;
			assert subHash != null;
		}

		/**
		 * Returns these claims as a JWT claims set.
		 *
		 * @return The JWT claims set.
		 */
		public JWTClaimsSet toJWTClaimsSet() {

			JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder()
				.claim("key", key.toString())
				.claim("cid", clientID.toString())
				.expirationTime(Date.from(exp))
				.claim("sbh", subHash.toString());

			// skh is left out entirely when there is no session, instead of being written as null.
			if (sidKeyHash != null) {
				builder.claim("skh", sidKeyHash.toString());
			}

			return builder.build();
		}

		/**
		 * Parses a CIBA authorisation callback token claims set.
		 *
		 * @param jwtClaimsSet The claims set. Must not be
		 *                     {@code null}.
		 *
		 * @return The parsed claims.
		 *
		 * @throws com.nimbusds.oauth2.sdk.ParseException On a parse
		 *                                                exception.
		 */
		public static Claims parse(final JWTClaimsSet jwtClaimsSet)
			throws com.nimbusds.oauth2.sdk.ParseException {

			try {
				return new Claims(
					new Base64URL(jwtClaimsSet.getStringClaim("key")),
					new ClientID(jwtClaimsSet.getStringClaim("cid")),
					jwtClaimsSet.getExpirationTime().toInstant(),
					new Base64URL(jwtClaimsSet.getStringClaim("sbh")),
					jwtClaimsSet.getClaim("skh") != null ? new Base64URL(jwtClaimsSet.getStringClaim("skh")) : null
				);
			} catch (Exception e) {
				throw new com.nimbusds.oauth2.sdk.ParseException("Invalid claims", e);
			}
		}
	}


	/**
	 * Generates a SHA-256 based hash of the specified subject
	 * identifier.
	 *
	 * @param subject The subject identifier. Must not be {@code null}.
	 *
	 * @return The binary hash, Base64URL-encoded, first 16 bytes.
	 */
	public static Base64URL hash(final Subject subject) {

		return hash(subject.getValue().getBytes(StandardCharsets.UTF_8));
	}


	/**
	 * Generates a SHA-256 based hash of the specified session ID key.
	 *
	 * @param sidKey The session ID key. Must not be {@code null}.
	 *
	 * @return The binary hash, Base64URL-encoded, first 16 bytes.
	 */
	public static Base64URL hash(final Base64URL sidKey) {

		return hash(sidKey.decode());
	}


	private static Base64URL hash(final byte[] input) {

		try {
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");

			byte[] hash = sha256.digest(input);

			// The digest is truncated to 16 of 32 bytes, encoding to 22 Base64URL characters. The
			// subject and session key are stored only in this hashed form.
			return Base64URL.encode(ByteUtils.subArray(hash, 0, 16));

		} catch (NoSuchAlgorithmException e) {
			throw new ProviderException(e.getMessage(), e);
		}
	}


	/**
	 * Checks if the specified hash is valid for the subject identifier.
	 *
	 * @param subject The subject identifier.
	 * @param hash    The hash to check.
	 *
	 * @return {@code true} if the hash is valid, else {@code false}.
	 */
	public static boolean isValidHash(final Subject subject, final Base64URL hash) {

		// Compares encoded strings, so a hash from elsewhere must use the same unpadded Base64URL
		// form to match.
		return hash(subject).equals(hash);
	}


	/**
	 * Checks if the specified hash is valid for the session identifier.
	 *
	 * @param sidKey The session identifier key.
	 * @param hash   The hash to check.
	 *
	 * @return {@code true} if the hash is valid, else {@code false}.
	 */
	public static boolean isValidHash(final Base64URL sidKey, final Base64URL hash) {

		return hash(sidKey).equals(hash);
	}


	/**
	 * Creates a new CIBA authorisation callback token.
	 *
	 * @param key       The key. Must not be {@code null}.
	 * @param clientID  The client(agent) ID. Must not be
	 *                  {@code null}.
	 * @param exp       The expiration time. Must not be {@code null}.
	 * @param subject   The subject. Must not be {@code null}.
	 * @param sidKey    The session ID key, {@code null} if none.
	 * @param opJWKSet  The JWK set for JWT signing. Must not be
	 *                  {@code null}.
	 *
	 * @return The signed token.
	 */
	public static SignedJWT create(final Base64URL key,
				       final ClientID clientID,
				       final Instant exp,
				       final Subject subject,
				       final @Nullable Base64URL sidKey,
				       final JWKSet opJWKSet) {

		SignedJWT token = new SignedJWT(
			new JWSHeader.Builder(JWSAlgorithm.HS256).type(JWT_TYPE).build(),
			new Claims(key, clientID, exp, hash(subject), sidKey != null ? hash(sidKey) : null).toJWTClaimsSet());

		try {
			token.sign(new MACSigner(JWKsSpec.OP.HMAC.loadKey(opJWKSet)));
		} catch (JOSEException e) {
			throw new ProviderException(e.getMessage(), e);
		}

		return token;
	}


	/**
	 * Retrieves and verifies the callback token claims from the
	 * specified signed JWT.
	 *
	 * @param token     The signed JWT. Must not be {@code null}.
	 * @param opJWKSet  The JWK set for JWT signature verification.
	 *                  Must not be {@code null}.
	 *
	 * @return The claims.
	 *
	 * @throws BadJOSEException On an invalid or expired token.
	 */
	public static Claims verify(final SignedJWT token,
				    final JWKSet opJWKSet)
		throws BadJOSEException {

		try {
			// The type is checked before the signature so that a different OP-signed HS256 JWT
			// can't be replayed as a callback token.
			if (! JWT_TYPE.equals(token.getHeader().getType())) {
				throw new BadJOSEException("Invalid JWT type");
			}

			boolean valid = token.verify(new MACVerifier(JWKsSpec.OP.HMAC.loadKey(opJWKSet)));

			if (! valid) {
				throw new BadJOSEException("Invalid HMAC");
			}

			Claims claims = Claims.parse(token.getJWTClaimsSet());

			// Expiry is checked only after the HMAC passes, so exp comes from a verified token;
			// there is no clock-skew allowance.
			if (Instant.now().isAfter(claims.exp)) {
				throw new ExpiredJWTException("Expired token");
			}

			return claims;

		} catch (ParseException | com.nimbusds.oauth2.sdk.ParseException e) {
			throw new BadJOSEException(e.getMessage(), e);
		} catch (JOSEException e) {
			// A signing or key-loading failure is a server fault, not a bad token, so it is raised
			// as ProviderException instead of BadJOSEException.
			throw new ProviderException(e.getMessage(), e);
		}
	}


	/**
	 * Prevents public instantiation.
	 */
	private CallbackTokenCodec() { }
}
