/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.auth.verifier;


import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.auth.ClientSecretJWT;
import com.nimbusds.oauth2.sdk.auth.JWTAuthentication;
import com.nimbusds.oauth2.sdk.auth.JWTAuthenticationClaimsSet;
import com.nimbusds.oauth2.sdk.auth.PKITLSClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.PlainClientSecret;
import com.nimbusds.oauth2.sdk.auth.PrivateKeyJWT;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.auth.SelfSignedTLSClientAuthentication;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import net.jcip.annotations.ThreadSafe;


/**
 * Verifies client authentication at an endpoint: plain secrets
 * ({@code client_secret_basic}, {@code client_secret_post}), JWT
 * assertions ({@code client_secret_jwt} HMAC, {@code private_key_jwt}
 * signature, RFC 7523, section 3) with their claims, audience, expiration
 * and single use, and mutual TLS ({@code tls_client_auth} certificate
 * binding, {@code self_signed_tls_client_auth} against the registered
 * keys, RFC 8705).
 *
 * @param <T> The context object type.
 */
@ThreadSafe
public class ClientAuthenticationVerifier<T> {


	/**
	 * The maximum accepted clock skew for the assertion times, in
	 * seconds.
	 */
	static final long MAX_CLOCK_SKEW_SECONDS = 60L;


	/**
	 * The client credentials selector.
	 */
	private final ClientCredentialsSelector<T> clientCredentialsSelector;


	/**
	 * The PKI certificate binding verifier, {@code null} if none.
	 */
	private final PKIClientX509CertificateBindingVerifier<T> pkiCertBindingVerifier;


	/**
	 * The expected audience values of JWT assertions.
	 */
	private final Set<Audience> expectedAudience;


	/**
	 * The JWT audience check.
	 */
	private final JWTAudienceCheck audienceCheck;


	/**
	 * The JWT ID checker, {@code null} if single use is not enforced.
	 */
	private final ExpendedJTIChecker<T> expendedJTIChecker;


	/**
	 * The maximum time ahead of now of an assertion expiration, in
	 * seconds, zero or negative if not limited.
	 */
	private final long expMaxAhead;


	/**
	 * Creates a new client authentication verifier.
	 *
	 * @param clientCredentialsSelector The client credentials selector.
	 *                                  Must not be {@code null}.
	 * @param pkiCertBindingVerifier    The PKI certificate binding
	 *                                  verifier, {@code null} if
	 *                                  {@code tls_client_auth} is not
	 *                                  supported.
	 * @param expectedAudience          The expected audience values of
	 *                                  JWT assertions. Must not be
	 *                                  {@code null} or empty.
	 * @param audienceCheck             The JWT audience check, {@code
	 *                                  null} for {@link
	 *                                  JWTAudienceCheck#LEGACY}.
	 * @param expendedJTIChecker        The JWT ID checker, {@code null}
	 *                                  if single use is not enforced.
	 * @param expMaxAhead               The maximum time ahead of now of
	 *                                  an assertion expiration, in
	 *                                  seconds, zero or negative if not
	 *                                  limited.
	 */
	public ClientAuthenticationVerifier(final ClientCredentialsSelector<T> clientCredentialsSelector,
					    final PKIClientX509CertificateBindingVerifier<T> pkiCertBindingVerifier,
					    final Set<Audience> expectedAudience,
					    final JWTAudienceCheck audienceCheck,
					    final ExpendedJTIChecker<T> expendedJTIChecker,
					    final long expMaxAhead) {

		if (clientCredentialsSelector == null) {
			throw new IllegalArgumentException("The client credentials selector must not be null");
		}
		if (expectedAudience == null || expectedAudience.isEmpty()) {
			throw new IllegalArgumentException("The expected audience must not be null or empty");
		}
		this.clientCredentialsSelector = clientCredentialsSelector;
		this.pkiCertBindingVerifier = pkiCertBindingVerifier;
		this.expectedAudience = Collections.unmodifiableSet(new HashSet<>(expectedAudience));
		this.audienceCheck = audienceCheck != null ? audienceCheck : JWTAudienceCheck.LEGACY;
		this.expendedJTIChecker = expendedJTIChecker;
		this.expMaxAhead = expMaxAhead;
	}


	/**
	 * Verifies a client authentication.
	 *
	 * @param clientAuth The client authentication. Must not be
	 *                   {@code null}.
	 * @param hints      Optional hints, {@code null} if none.
	 * @param context    The context passed to the selectors and
	 *                   checkers.
	 *
	 * @throws InvalidClientException If the authentication is invalid.
	 * @throws JOSEException          If a JWS verifier couldn't be
	 *                                created or failed.
	 */
	public void verify(final ClientAuthentication clientAuth, final Set<Hint> hints, final Context<T> context)
		throws InvalidClientException, JOSEException {

		final Set<Hint> h = hints != null ? hints : Collections.emptySet();

		if (clientAuth instanceof PlainClientSecret) {

			verifySecret((PlainClientSecret) clientAuth, context);

		} else if (clientAuth instanceof ClientSecretJWT) {

			verifyClientSecretJWT((ClientSecretJWT) clientAuth, context);

		} else if (clientAuth instanceof PrivateKeyJWT) {

			verifyPrivateKeyJWT((PrivateKeyJWT) clientAuth, h, context);

		} else if (clientAuth instanceof PKITLSClientAuthentication) {

			verifyPKITLS((PKITLSClientAuthentication) clientAuth, context);

		} else if (clientAuth instanceof SelfSignedTLSClientAuthentication) {

			verifySelfSignedTLS((SelfSignedTLSClientAuthentication) clientAuth, h, context);

		} else {
			throw new InvalidClientException("Unsupported client authentication: " + clientAuth.getMethod());
		}
	}


	/**
	 * Verifies a plain client secret against the selected secrets.
	 */
	private void verifySecret(final PlainClientSecret auth, final Context<T> context)
		throws InvalidClientException {

		List<Secret> secrets = clientCredentialsSelector.selectClientSecrets(auth.getClientID(), auth.getMethod(), context);

		if (secrets == null || secrets.isEmpty()) {
			throw InvalidClientException.NO_REGISTERED_SECRET;
		}

		for (Secret candidate: secrets) {
			if (candidate != null && candidate.equalsSHA256Based(auth.getClientSecret())) {
				return;
			}
		}

		throw InvalidClientException.BAD_SECRET;
	}


	/**
	 * Verifies the claims of a JWT assertion: issuer and subject equal to
	 * the client ID, audience, expiration, not-before time and, if a
	 * checker is set, the presence and single use of the JWT ID.
	 */
	private void verifyClaims(final JWTAuthentication auth, final Context<T> context)
		throws InvalidClientException {

		JWTAuthenticationClaimsSet claims = auth.getJWTAuthenticationClaimsSet();
		ClientID clientID = auth.getClientID();

		if (! clientID.getValue().equals(claims.getIssuer().getValue()) ||
		    ! clientID.getValue().equals(claims.getSubject().getValue())) {
			throw new InvalidClientException("Bad / expired JWT claims: The iss and sub claims must be the client ID");
		}

		List<Audience> aud = claims.getAudience();

		if (JWTAudienceCheck.STRICT.equals(audienceCheck)) {
			if (aud.size() != 1 || ! expectedAudience.contains(aud.get(0))) {
				throw new InvalidClientException("Bad / expired JWT claims: Invalid JWT audience claim, expected " + expectedAudience + " as single value");
			}
		} else if (! Audience.matchesAny(aud, expectedAudience)) {
			throw new InvalidClientException("Bad / expired JWT claims: Invalid JWT audience claim, expected " + expectedAudience);
		}

		long now = new Date().getTime();
		long skew = MAX_CLOCK_SKEW_SECONDS * 1000L;

		if (claims.getExpirationTime().getTime() < now - skew) {
			throw new InvalidClientException("Bad / expired JWT claims: Expired JWT");
		}

		if (expMaxAhead > 0 && claims.getExpirationTime().getTime() > now + expMaxAhead * 1000L + skew) {
			throw new InvalidClientException("Bad / expired JWT claims: The JWT expiration is more than " + expMaxAhead + " seconds ahead");
		}

		if (claims.getNotBeforeTime() != null && claims.getNotBeforeTime().getTime() > now + skew) {
			throw new InvalidClientException("Bad / expired JWT claims: JWT before use time");
		}

		if (expendedJTIChecker != null) {

			if (claims.getJWTID() == null) {
				throw new InvalidClientException("Bad / expired JWT claims: Missing JWT ID (jti) claim");
			}

			if (expendedJTIChecker.isExpended(claims.getJWTID(), clientID, auth.getMethod(), context)) {
				throw new InvalidClientException("Bad / expired JWT claims: The JWT ID (jti) was already used");
			}
		}
	}


	/**
	 * Records the JWT ID of a verified assertion as used.
	 */
	private void markExpended(final JWTAuthentication auth, final Context<T> context) {

		if (expendedJTIChecker == null) {
			return;
		}

		JWTAuthenticationClaimsSet claims = auth.getJWTAuthenticationClaimsSet();
		expendedJTIChecker.markExpended(claims.getJWTID(), claims.getExpirationTime(), auth.getClientID(), auth.getMethod(), context);
	}


	/**
	 * Verifies a {@code client_secret_jwt} assertion with the selected
	 * secrets.
	 */
	private void verifyClientSecretJWT(final ClientSecretJWT auth, final Context<T> context)
		throws InvalidClientException, JOSEException {

		SignedJWT jwt = auth.getClientAssertion();

		if (! JWSAlgorithm.Family.HMAC_SHA.contains(jwt.getHeader().getAlgorithm())) {
			throw new InvalidClientException("Unsupported client_secret_jwt JWS algorithm: " + jwt.getHeader().getAlgorithm());
		}

		verifyClaims(auth, context);

		List<Secret> secrets = clientCredentialsSelector.selectClientSecrets(auth.getClientID(), auth.getMethod(), context);

		if (secrets == null || secrets.isEmpty()) {
			throw InvalidClientException.NO_REGISTERED_SECRET;
		}

		for (Secret candidate: secrets) {

			if (candidate == null) {
				continue;
			}

			if (jwt.verify(new MACVerifier(candidate.getValueBytes()))) {
				markExpended(auth, context);
				return;
			}
		}

		throw InvalidClientException.BAD_JWT_HMAC;
	}


	/**
	 * Creates a JWS verifier for the specified public key.
	 *
	 * @return The verifier, {@code null} if the key type is not
	 *         supported.
	 */
	private static JWSVerifier createVerifier(final PublicKey publicKey)
		throws JOSEException {

		if (publicKey instanceof RSAPublicKey) {
			return new RSASSAVerifier((RSAPublicKey) publicKey);
		} else if (publicKey instanceof ECPublicKey) {
			return new ECDSAVerifier((ECPublicKey) publicKey);
		}
		return null;
	}


	/**
	 * Checks whether the JWT verifies with any of the specified public
	 * keys.
	 */
	private static boolean verifyWithAny(final SignedJWT jwt, final List<? extends PublicKey> keys)
		throws JOSEException {

		if (keys == null) {
			return false;
		}

		JWSAlgorithm alg = jwt.getHeader().getAlgorithm();

		for (PublicKey key: keys) {

			if (key instanceof RSAPublicKey && ! JWSAlgorithm.Family.RSA.contains(alg) ||
			    key instanceof ECPublicKey && ! JWSAlgorithm.Family.EC.contains(alg)) {
				continue;
			}

			JWSVerifier verifier = createVerifier(key);

			if (verifier != null && jwt.verify(verifier)) {
				return true;
			}
		}

		return false;
	}


	/**
	 * Verifies a {@code private_key_jwt} assertion with the selected
	 * public keys, refreshing a remote JWK set once on no match.
	 */
	private void verifyPrivateKeyJWT(final PrivateKeyJWT auth, final Set<Hint> hints, final Context<T> context)
		throws InvalidClientException, JOSEException {

		SignedJWT jwt = auth.getClientAssertion();
		JWSAlgorithm alg = jwt.getHeader().getAlgorithm();

		if (! JWSAlgorithm.Family.RSA.contains(alg) && ! JWSAlgorithm.Family.EC.contains(alg)) {
			throw new InvalidClientException("Unsupported private_key_jwt JWS algorithm: " + alg);
		}

		verifyClaims(auth, context);

		List<? extends PublicKey> keys = clientCredentialsSelector.selectPublicKeys(
			auth.getClientID(), auth.getMethod(), jwt.getHeader(), false, context);

		boolean verified = verifyWithAny(jwt, keys);

		if (! verified && hints.contains(Hint.CLIENT_HAS_REMOTE_JWK_SET)) {
			keys = clientCredentialsSelector.selectPublicKeys(
				auth.getClientID(), auth.getMethod(), jwt.getHeader(), true, context);
			verified = verifyWithAny(jwt, keys);
		}

		if (! verified) {
			if (keys == null || keys.isEmpty()) {
				throw InvalidClientException.NO_MATCHING_JWK;
			}
			throw InvalidClientException.BAD_JWT_SIGNATURE;
		}

		markExpended(auth, context);
	}


	/**
	 * Verifies a {@code tls_client_auth}: the certificate must be within
	 * its validity period and bound to the client.
	 */
	private void verifyPKITLS(final PKITLSClientAuthentication auth, final Context<T> context)
		throws InvalidClientException {

		X509Certificate cert = auth.getClientX509Certificate();

		try {
			cert.checkValidity();
		} catch (Exception e) {
			throw new InvalidClientException("Expired or not yet valid client X.509 certificate: " + e.getMessage());
		}

		if (pkiCertBindingVerifier == null) {
			throw new InvalidClientException("Mutual TLS client authentication (tls_client_auth) not supported");
		}

		pkiCertBindingVerifier.verifyCertificateBinding(auth.getClientID(), cert, context);
	}


	/**
	 * Checks whether the public key equals any of the specified keys.
	 */
	private static boolean matchesAny(final PublicKey publicKey, final List<? extends PublicKey> keys) {

		if (keys == null) {
			return false;
		}

		for (PublicKey key: keys) {
			if (key != null && Arrays.equals(publicKey.getEncoded(), key.getEncoded())) {
				return true;
			}
		}

		return false;
	}


	/**
	 * Verifies a {@code self_signed_tls_client_auth}: the certificate
	 * public key must match a registered key, refreshing a remote JWK
	 * set once on no match.
	 */
	private void verifySelfSignedTLS(final SelfSignedTLSClientAuthentication auth, final Set<Hint> hints, final Context<T> context)
		throws InvalidClientException {

		PublicKey certKey = auth.getClientX509Certificate().getPublicKey();

		List<? extends PublicKey> keys = clientCredentialsSelector.selectPublicKeys(
			auth.getClientID(), ClientAuthenticationMethod.SELF_SIGNED_TLS_CLIENT_AUTH, null, false, context);

		if (matchesAny(certKey, keys)) {
			return;
		}

		if (hints.contains(Hint.CLIENT_HAS_REMOTE_JWK_SET)) {
			keys = clientCredentialsSelector.selectPublicKeys(
				auth.getClientID(), ClientAuthenticationMethod.SELF_SIGNED_TLS_CLIENT_AUTH, null, true, context);
			if (matchesAny(certKey, keys)) {
				return;
			}
		}

		throw InvalidClientException.BAD_SELF_SIGNED_CLIENT_CERTIFICATE;
	}
}
