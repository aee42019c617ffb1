package com.nimbusds.openid.connect.provider.reg.util;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

/**
 * Client secret length specifications and utility methods.
 */
public final class ClientSecretLengthSpecs {
	
	
	/**
	 * The minimum bit length for client secrets.
	 */
	public static final int MIN_CLIENT_SECRET_BIT_LENGTH = 256;
	
	
	/**
	 * Determines the required secret JWS algorithm (MAC) secret bit
	 * length.
	 *
	 * @param jwsAlg The JWS algorithm. May be {@code null}.
	 *
	 * @return The required minimum secret bit length, zero if none.
	 */
	private static int bitLengthFor(final JWSAlgorithm jwsAlg) {
		
		if (jwsAlg == null)
			return 0;
		
		// An algorithm that MACSigner rejects is not a MAC algorithm and needs no secret, so the
		// exception maps to zero rather than an error.
		try {
			return MACSigner.getMinRequiredSecretLength(jwsAlg);
			
		} catch (JOSEException e) {
			return 0;
		}
	}
	
	
	/**
	 * Determines the required secret JWE algorithm secret bit length.
	 *
	 * @param jweAlg The JWE algorithm. May be {@code null}.
	 *
	 * @return The required minimum secret bit length, zero if none.
	 */
	private static int bitLengthFor(final JWEAlgorithm jweAlg) {
		
		if (jweAlg == null)
			return 0;
		
		// Any symmetric JWE algorithm is held to the general 256-bit minimum rather than a key
		// length specific to the algorithm.
		if (JWEAlgorithm.Family.SYMMETRIC.contains(jweAlg))
			return MIN_CLIENT_SECRET_BIT_LENGTH;
		else
			return 0;
	}
	
	
	/**
	 * Determines the required client secret bit size for the
	 * specified client metadata.
	 *
	 * @param clientMetadata The client metadata. Must not be
	 *                       {@code null}.
	 *
	 * @return The required client secret bit length, zero if none.
	 */
	public static int bitLengthFor(final OIDCClientMetadata clientMetadata) {
		
		// Zero means no client secret is needed, for example for private_key_jwt or none with no
		// symmetric JOSE algorithms.
		int secretBitSize = 0;
		
		ClientAuthenticationMethod authMethod = clientMetadata.getTokenEndpointAuthMethod();
		
		if (ClientAuthenticationMethod.CLIENT_SECRET_BASIC.equals(authMethod)) {
			secretBitSize = MIN_CLIENT_SECRET_BIT_LENGTH;
		} else if (ClientAuthenticationMethod.CLIENT_SECRET_POST.equals(authMethod)) {
			secretBitSize = MIN_CLIENT_SECRET_BIT_LENGTH;
		} else if (ClientAuthenticationMethod.CLIENT_SECRET_JWT.equals(authMethod)) {
			JWSAlgorithm hmacAlg = clientMetadata.getTokenEndpointAuthJWSAlg();
			// HS512 applies when client_secret_jwt gives no algorithm, which raises the secret
			// size to the HS512 minimum.
			if (hmacAlg == null)
				hmacAlg = JWSAlgorithm.HS512; // the default for client_secret_jwt
			try {
				secretBitSize = MACSigner.getMinRequiredSecretLength(hmacAlg);
			} catch (JOSEException e) {
				// Should not happen
				throw new ProviderException(e.getMessage(), e);
			}
		}
		
		// The result is the largest requirement across the auth method and every ID token,
		// UserInfo and request object algorithm. For example, client_secret_basic (256) with HS384
		// ID tokens gives 384.
		int minSize = bitLengthFor(clientMetadata.getIDTokenJWSAlg());
		if (minSize > secretBitSize)
			secretBitSize = minSize;
		
		minSize = bitLengthFor(clientMetadata.getIDTokenJWEAlg());
		if (minSize > secretBitSize)
			secretBitSize = minSize;
		
		minSize = bitLengthFor(clientMetadata.getUserInfoJWSAlg());
		if (minSize > secretBitSize)
			secretBitSize = minSize;
		
		minSize = bitLengthFor(clientMetadata.getUserInfoJWEAlg());
		if (minSize > secretBitSize)
			secretBitSize = minSize;
		
		minSize = bitLengthFor(clientMetadata.getRequestObjectJWSAlg());
		if (minSize > secretBitSize)
			secretBitSize = minSize;
		
		minSize = bitLengthFor(clientMetadata.getRequestObjectJWEAlg());
		if (minSize > secretBitSize)
			secretBitSize = minSize;
		
		return secretBitSize;
	}
	
	
	/**
	 * Prevents public or private instantiation.
	 */
	private ClientSecretLengthSpecs() { }
}
