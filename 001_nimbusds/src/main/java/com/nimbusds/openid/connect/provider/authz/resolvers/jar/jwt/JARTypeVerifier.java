package com.nimbusds.openid.connect.provider.authz.resolvers.jar.jwt;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.proc.BadJOSEException;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Verifier of the type ({@code typ}) header of JWT-secured authorisation
 * requests. Accepted are {@code oauth-authz-req+jwt} (RFC 9101, section
 * 10.8), {@code JWT} and an absent type, as used by OpenID Connect
 * request objects. JWTs explicitly typed for other purposes (for example
 * access tokens, logout tokens or DPoP proofs) are rejected, to prevent
 * their substitution as request objects.
 */
@ThreadSafe
public final class JARTypeVerifier {
	
	
	/**
	 * The JWT type for authorisation requests (RFC 9101).
	 */
	private static final JOSEObjectType OAUTH_AUTHZ_REQ_JWT = new JOSEObjectType("oauth-authz-req+jwt");
	
	
	/**
	 * The singleton instance.
	 */
	private static final JARTypeVerifier INSTANCE = new JARTypeVerifier();
	
	
	/**
	 * Returns the JAR type verifier instance.
	 *
	 * @return The JAR type verifier.
	 */
	public static JARTypeVerifier getInstance() {
		// The verifier holds no state, so one shared instance serves all threads.
		return INSTANCE;
	}
	
	
	/**
	 * Prevents public instantiation.
	 */
	private JARTypeVerifier() {}
	
	
	/**
	 * Verifies the specified JOSE object type of a request JWT.
	 *
	 * @param type    The type, {@code null} if not specified.
	 * @param context The JAR context, {@code null} if not specified.
	 *
	 * @throws BadJOSEException If the type isn't accepted.
	 */
	public void verify(final @Nullable JOSEObjectType type, final @Nullable JARContext context)
		throws BadJOSEException {
		
		// An absent typ is accepted, as plain OpenID Connect request objects often omit it.
		if (type == null) {
			return;
		}
		
		// Type values are compared case-insensitively (RFC 7515, section 4.1.9)
		if (JOSEObjectType.JWT.getType().equalsIgnoreCase(type.getType()) ||
			OAUTH_AUTHZ_REQ_JWT.getType().equalsIgnoreCase(type.getType())) {
			return;
		}
		
		// Any other typ is rejected regardless of the signature, including types of other JWT
		// kinds.
		throw new BadJOSEException("JOSE header typ (type) " + type + " not allowed");
	}
}
