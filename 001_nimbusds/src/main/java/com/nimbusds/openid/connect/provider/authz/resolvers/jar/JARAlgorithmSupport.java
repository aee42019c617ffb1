package com.nimbusds.openid.connect.provider.authz.resolvers.jar;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.openid.connect.provider.authz.AuthorizationEndpointConfiguration;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The JOSE algorithms supported for JWT-secured authorisation requests
 * (JAR, RFC 9101).
 *
 * @param supportedJWSAlgs The supported JWS algorithms, including
 *                         {@code none} for unsecured JWTs if enabled.
 *                         Empty if JAR isn't enabled.
 * @param supportedJWEAlgs The supported JWE algorithms. Empty if JAR
 *                         encryption isn't enabled.
 * @param supportedJWEEncs The supported JWE encryption methods. Empty if
 *                         JAR encryption isn't enabled.
 */
@Immutable
public record JARAlgorithmSupport(Set<JWSAlgorithm> supportedJWSAlgs,
				  Set<JWEAlgorithm> supportedJWEAlgs,
				  Set<EncryptionMethod> supportedJWEEncs) {
	
	
	/**
	 * Returns the JAR algorithm support of the specified authorisation
	 * endpoint configuration.
	 *
	 * @param config The authorisation endpoint configuration. Must not
	 *               be {@code null}.
	 *
	 * @return The JAR algorithm support.
	 */
	public static JARAlgorithmSupport from(final AuthorizationEndpointConfiguration config) {
		
		// The configuration's sets are passed on as they are, not copied, so the record shares
		// them. Per the component docs, an empty set means the feature is off.
		return new JARAlgorithmSupport(
			config.requestJWSAlgs,
			config.requestJWEAlgs,
			config.requestJWEEncs);
	}
}
