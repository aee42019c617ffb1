package com.nimbusds.openid.connect.provider.clientauth;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.X509CertChainUtils;
import com.nimbusds.oauth2.sdk.auth.verifier.InvalidClientException;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.text.ParseException;
import java.util.List;

/**
 * Private key JWT utility methods.
 */
class PrivateKeyJWTUtils {
	
	
	/**
	 * Ensures the JWT {@code alg} header parameter matches the one
	 * registered by the client.
	 *
	 * @param jwsHeader      The JWS header. Must not be {@code null}.
	 * @param clientInfo     The client registration information. Must
	 *                       not be {@code null}.
	 *
	 * @throws InvalidClientException If the JWT {@code alg} parameter
	 *                                doesn't match the one registered
	 *                                by the client.
	 */
	static void ensureRegisteredJWSAlg(final JWSHeader jwsHeader,
					   final OIDCClientInformation clientInfo)
		throws InvalidClientException {
		
		JWSAlgorithm registeredAlg = clientInfo.getMetadata().getTokenEndpointAuthJWSAlg();
		
		// Without a registered alg, any algorithm of a supported family is accepted here.
		if (registeredAlg == null) {
			return;
		}
		
		if (! registeredAlg.equals(jwsHeader.getAlgorithm())) {
			throw new InvalidClientException("The client is registered for private_key_jwt authentication with "
				+ registeredAlg
				+ ", not "
				+ jwsHeader.getAlgorithm());
		}
	}
	
	
	/**
	 * Creates a JWK matching specification necessary to resolve the
	 * JWS verification key in a JWK set or JWK collection.
	 *
	 * @param jwsHeader The JWS header. Must not be {@code null}.
	 * @param withX5C   If {@code true} a secondary X.509 certificate
	 *                  filter will be applied for a match, the JWK
	 *                  must have a public key and associated X.509
	 *                  certificate chain.
	 *
	 * @return The JWK matched specification.
	 */
	static JWKMatcher createJWKMatcher(final JWSHeader jwsHeader,
					   final boolean withX5C) {
		
		KeyType keyType;
		// Only RSA and EC signatures are supported for private_key_jwt; HMAC algorithms reach the
		// else branch and fail as a provider exception.
		if (JWSAlgorithm.Family.RSA.contains(jwsHeader.getAlgorithm())) {
			keyType = KeyType.RSA;
		} else if (JWSAlgorithm.Family.EC.contains(jwsHeader.getAlgorithm())) {
			keyType = KeyType.EC;
		} else {
			throw new ProviderException("Unsupported JWS algorithm: " + jwsHeader.getAlgorithm());
		}
		
		// A null kid or thumbprint in the header leaves that criterion unconstrained, so any key
		// of the family may match.
		return new JWKMatcher.Builder()
			.keyType(keyType)
			.keyID(jwsHeader.getKeyID())
			.x509CertSHA256Thumbprint(jwsHeader.getX509CertSHA256Thumbprint())
			.hasX509CertChain(withX5C)
			.build();
	}
	
	
	/**
	 * Parses the {@code x5c} X.509 cert chain from a JWS header,
	 * ensures its algorithm is consistent with the JWS algorithm.
	 *
	 * @param jwsHeader The JWS header. Must not be {@code null}.
	 *
	 * @return The parsed {@code x5c} X.509 cert chain.
	 *
	 * @throws InvalidClientException On a parse exception or if the
	 *                                certificate algorithm isn't
	 *                                consistent with the JWS algorithm.
	 */
	static List<X509Certificate> parseX5C(final JWSHeader jwsHeader)
		throws InvalidClientException {
		
		final List<X509Certificate> x5c = parseX5C(jwsHeader.getX509CertChain());
		
		// The leaf certificate's key type must suit the header alg; for example, an EC certificate
		// under RS256 is rejected.
		ensureAlgorithmMatch(x5c.get(0), jwsHeader.getAlgorithm());
		
		return x5c;
	}
	
	
	/**
	 * Parses the {@code x5c} X.509 cert chain from a base64 list.
	 *
	 * @param x5c The X.509 cert chain. Must not be {@code null}.
	 *
	 * @return The parsed {@code x5c} X.509 cert chain.
	 *
	 * @throws InvalidClientException If parsing failed or the cert
	 *                                chain is empty.
	 */
	static List<X509Certificate> parseX5C(final List<Base64> x5c)
		throws InvalidClientException {
		
		List<X509Certificate> chain;
		try {
			chain = X509CertChainUtils.parse(x5c);
		} catch (ParseException e) {
			throw new InvalidClientException("Illegal private_key_jwt x5c: " + e.getMessage());
		}
		
		// An empty x5c list is rejected so that callers can always take element 0.
		if (chain.size() < 1) {
			throw new InvalidClientException("Illegal private_key_jwt x5c: Empty chain");
		}
		
		return chain;
	}
	
	
	/**
	 * Ensures that the X.509 certificate public key is consistent with
	 * the JWS algorithm (RSA, EC).
	 *
	 * @param cert The X.509 certificate. Must not be {@code null}.
	 * @param alg  The JWS algorithm. Must not be {@code null}.
	 *
	 * @throws InvalidClientException If the algorithm of the appended
	 *                                certificate public key is
	 *                                inconsistent with the JWS.
	 */
	static void ensureAlgorithmMatch(final X509Certificate cert, final JWSAlgorithm alg)
		throws InvalidClientException {
		
		if (JWSAlgorithm.Family.RSA.contains(alg)) {
			
			if (cert.getPublicKey() instanceof RSAKey) {
				return;
			}
			
		} else  if (JWSAlgorithm.Family.EC.contains(alg)) {
			
			if (cert.getPublicKey() instanceof ECKey) {
				return;
			}
			
		} else {
			throw new ProviderException("Unsupported JWS algorithm: " + alg);
		}
		
		// Reached only when the family is supported but the key type differs, so this is a client
		// error rather than a provider error.
		throw new InvalidClientException("Illegal private_key_jwt x5c: Certificate public " + cert.getPublicKey().getAlgorithm() + " key doesn't match the JWS algorithm " + alg);
	}
	
	
	/**
	 * Prevents public instantiation.
	 */
	private PrivateKeyJWTUtils() { }
	
	
}
