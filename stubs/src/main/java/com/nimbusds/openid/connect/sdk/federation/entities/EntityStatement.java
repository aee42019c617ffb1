/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.federation.entities;


import java.util.List;

import net.jcip.annotations.Immutable;

import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.Ed25519Signer;
import com.nimbusds.jose.crypto.Ed25519Verifier;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.ParseException;


/**
 * OpenID Federation 1.0 entity statement: a signed JWT with the
 * {@code entity-statement+jwt} type (section 3), or with the
 * {@code explicit-registration-response+jwt} type when its claims carry
 * a {@code trust_anchor} (an explicit registration response, section
 * 12.2.2).
 */
@Immutable
public final class EntityStatement {


	/**
	 * The entity statement content type
	 * ({@code application/entity-statement+jwt}).
	 */
	public static final ContentType CONTENT_TYPE = new ContentType("application", "entity-statement+jwt");


	/**
	 * The JWT type of entity statements.
	 */
	static final JOSEObjectType JOSE_OBJECT_TYPE = new JOSEObjectType("entity-statement+jwt");


	/**
	 * The JWT type of explicit registration responses.
	 */
	static final JOSEObjectType REGISTRATION_RESPONSE_JOSE_OBJECT_TYPE = new JOSEObjectType("explicit-registration-response+jwt");


	/**
	 * The signed statement.
	 */
	private final SignedJWT statement;


	/**
	 * The claims set.
	 */
	private final EntityStatementClaimsSet claimsSet;


	private EntityStatement(final SignedJWT statement, final EntityStatementClaimsSet claimsSet) {
		this.statement = statement;
		this.claimsSet = claimsSet;
	}


	/**
	 * Returns the signed statement.
	 *
	 * @return The signed JWT.
	 */
	public SignedJWT getSignedStatement() {
		return statement;
	}


	/**
	 * Returns the claims set.
	 *
	 * @return The claims set.
	 */
	public EntityStatementClaimsSet getClaimsSet() {
		return claimsSet;
	}


	/**
	 * Returns the entity ID of the statement subject ({@code sub}).
	 *
	 * @return The entity ID.
	 */
	public EntityID getEntityID() {
		return claimsSet.getSubjectEntityID();
	}


	/**
	 * Returns {@code true} if this is an entity configuration (issuer
	 * and subject the same).
	 *
	 * @return {@code true} for an entity configuration.
	 */
	public boolean isEntityConfiguration() {
		return claimsSet.isSelfStatement();
	}


	/**
	 * Verifies the signature with a key of the specified JWK set: the
	 * key with the JWT's {@code kid}, else each key of a type that fits
	 * the algorithm.
	 *
	 * @param jwkSet The JWK set. Must not be {@code null}.
	 *
	 * @throws BadJOSEException If no key of the set verifies the
	 *                          signature.
	 * @throws JOSEException    If the verification failed.
	 */
	public void verifySignature(final JWKSet jwkSet)
		throws BadJOSEException, JOSEException {

		// Unlike the library method, which returns the thumbprint of the JWK that verified the
		// signature and also rejects an expired statement, this stub returns nothing and checks no
		// claims.
		String kid = statement.getHeader().getKeyID();
		JWSAlgorithm alg = statement.getHeader().getAlgorithm();

		for (JWK jwk: jwkSet.getKeys()) {

			if (kid != null && jwk.getKeyID() != null && ! kid.equals(jwk.getKeyID())) {
				continue;
			}

			if (jwk.getAlgorithm() != null && ! jwk.getAlgorithm().getName().equals(alg.getName())) {
				continue;
			}

			JWSVerifier verifier;
			if (jwk instanceof RSAKey && alg.getName().matches("RS\\d+|PS\\d+")) {
				verifier = new RSASSAVerifier((RSAKey) jwk);
			} else if (jwk instanceof ECKey && alg.getName().matches("ES\\d+K?")) {
				verifier = new ECDSAVerifier((ECKey) jwk);
			} else if (jwk instanceof OctetKeyPair && ("EdDSA".equals(alg.getName()) || "Ed25519".equals(alg.getName()))) {
				verifier = new Ed25519Verifier((OctetKeyPair) jwk);
			} else {
				continue;
			}

			try {
				if (statement.verify(verifier)) {
					return;
				}
			} catch (JOSEException e) {
				// Key not fit for the algorithm, try the next one
			}
		}

		throw new BadJOSEException("Entity statement of " + getEntityID() + " issued by " +
			claimsSet.getIssuerEntityID() + ": Signature not verified with any key of the JWK set");
	}


	/**
	 * Verifies the signature of an entity configuration with its own
	 * {@code jwks}.
	 *
	 * @throws BadJOSEException If the statement isn't self-issued, has
	 *                          no {@code jwks} or the signature isn't
	 *                          verified.
	 * @throws JOSEException    If the verification failed.
	 */
	public void verifySignatureOfSelfStatement()
		throws BadJOSEException, JOSEException {

		if (! isEntityConfiguration()) {
			throw new BadJOSEException("Entity statement not self-issued");
		}

		JWKSet jwkSet;
		try {
			jwkSet = claimsSet.getJWKSet();
		} catch (ParseException e) {
			throw new BadJOSEException(e.getMessage(), e);
		}

		if (jwkSet == null) {
			throw new BadJOSEException("Missing jwks in entity configuration of " + getEntityID());
		}

		verifySignature(jwkSet);
	}


	/**
	 * Signs the specified claims with the specified private JWK (RSA,
	 * EC or Ed25519). The algorithm is the JWK's {@code alg}, else RS256
	 * for RSA, ES256 / ES384 / ES512 / ES256K by the EC curve and EdDSA
	 * for Ed25519. The JWT header carries the {@code typ} and the key
	 * ID.
	 *
	 * @param claimsSet  The claims set. Must not be {@code null}.
	 * @param signingJWK The private JWK. Must not be {@code null}.
	 *
	 * @return The signed entity statement.
	 *
	 * @throws JOSEException If signing failed.
	 */
	public static EntityStatement sign(final EntityStatementClaimsSet claimsSet, final JWK signingJWK)
		throws JOSEException {

		JWSAlgorithm alg;
		JWSSigner signer;

		if (signingJWK instanceof RSAKey) {
			alg = JWSAlgorithm.RS256;
			signer = new RSASSASigner((RSAKey) signingJWK);
		} else if (signingJWK instanceof ECKey) {
			Curve crv = ((ECKey) signingJWK).getCurve();
			if (Curve.P_384.equals(crv)) {
				alg = JWSAlgorithm.ES384;
			} else if (Curve.P_521.equals(crv)) {
				alg = JWSAlgorithm.ES512;
			} else if (Curve.SECP256K1.equals(crv)) {
				alg = JWSAlgorithm.ES256K;
			} else {
				alg = JWSAlgorithm.ES256;
			}
			signer = new ECDSASigner((ECKey) signingJWK);
		} else if (signingJWK instanceof OctetKeyPair && Curve.Ed25519.equals(((OctetKeyPair) signingJWK).getCurve())) {
			alg = JWSAlgorithm.EdDSA;
			signer = new Ed25519Signer((OctetKeyPair) signingJWK);
		} else {
			throw new JOSEException("Unsupported entity statement signing key type: " + signingJWK.getKeyType());
		}

		if (signingJWK.getAlgorithm() != null) {
			alg = JWSAlgorithm.parse(signingJWK.getAlgorithm().getName());
		}

		JOSEObjectType typ = claimsSet.toJSONObject().containsKey("trust_anchor") ?
			REGISTRATION_RESPONSE_JOSE_OBJECT_TYPE : JOSE_OBJECT_TYPE;

		JWSHeader header = new JWSHeader.Builder(alg)
			.type(typ)
			.keyID(signingJWK.getKeyID())
			.build();

		SignedJWT jwt;
		try {
			jwt = new SignedJWT(header, claimsSet.toJWTClaimsSet());
		} catch (ParseException e) {
			throw new JOSEException(e.getMessage(), e);
		}

		jwt.sign(signer);

		return new EntityStatement(jwt, claimsSet);
	}


	/**
	 * Parses an entity statement from the specified signed JWT. The
	 * signature is not verified here.
	 *
	 * @param jwt The signed JWT. Must not be {@code null}.
	 *
	 * @return The entity statement.
	 *
	 * @throws ParseException If the JWT type or claims are invalid.
	 */
	public static EntityStatement parse(final SignedJWT jwt)
		throws ParseException {

		JOSEObjectType typ = jwt.getHeader().getType();

		if (typ == null || ! List.of(JOSE_OBJECT_TYPE, REGISTRATION_RESPONSE_JOSE_OBJECT_TYPE).contains(typ)) {
			throw new ParseException("The entity statement JWT type must be " + JOSE_OBJECT_TYPE + ", found " + typ);
		}

		try {
			return new EntityStatement(jwt, new EntityStatementClaimsSet(jwt.getJWTClaimsSet()));
		} catch (java.text.ParseException e) {
			throw new ParseException("Invalid entity statement claims: " + e.getMessage(), e);
		}
	}


	/**
	 * Parses an entity statement from the specified compact JWT string.
	 * The signature is not verified here.
	 *
	 * @param s The JWT string. Must not be {@code null}.
	 *
	 * @return The entity statement.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static EntityStatement parse(final String s)
		throws ParseException {

		try {
			return parse(SignedJWT.parse(s));
		} catch (java.text.ParseException e) {
			throw new ParseException("Invalid entity statement JWT: " + e.getMessage(), e);
		}
	}
}
