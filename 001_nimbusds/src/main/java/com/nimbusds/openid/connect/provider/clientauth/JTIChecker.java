package com.nimbusds.openid.connect.provider.clientauth;

import static com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod.CLIENT_SECRET_JWT;
import static com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod.PRIVATE_KEY_JWT;

import com.nimbusds.authzstore.expended.ExpendedTokenKey;
import com.nimbusds.authzstore.expended.ExpendedTokenRegistry;
import com.nimbusds.authzstore.expended.ExpendedTokenType;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.auth.verifier.Context;
import com.nimbusds.oauth2.sdk.auth.verifier.ExpendedJTIChecker;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.JWTID;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import net.jcip.annotations.ThreadSafe;

/**
 * JWT ID (JTI) claim checker for client assertions. Used for private_key_jwt
 * and client_secret_jwt methods to detect multiple use of assertion JWTs
 * with the same JTI claim.
 */
@ThreadSafe
class JTIChecker implements ExpendedJTIChecker<ClientAuthenticationContext>  {
	
	
	/** The maximum allowed client JWT expiration time ahead. */
	public static final int EXP_MAX_AHEAD_SECONDS = 300;
	
	
	/** The expended token registry. */
	private final ExpendedTokenRegistry registry;
	
	
	/**
	 * Creates a new JWT ID claim checker for client assertions.
	 *
	 * @param registry The expended token registry. Must not be
	 *                 {@code null}.
	 */
	public JTIChecker(final ExpendedTokenRegistry registry) {
		assert registry != null;
		this.registry = registry;		
	}
	
	
	/**
	 * Returns the expended token type for the specified client
	 * authentication method.
	 *
	 * @param method The client authentication method.
	 *
	 * @return The corresponding expended token type.
	 *
	 * @throws IllegalArgumentException If the client authentication
	 *                                  method has no corresponding
	 *                                  expended token type (must only
	 *                                  support private_key_jwt and
	 *                                  client_secret_jwt).
	 */
	static ExpendedTokenType forMethod(final ClientAuthenticationMethod method) {
		
		// Only the two JWT assertion methods have a replay registry type; any other method is a
		// programming error.
		if (CLIENT_SECRET_JWT.equals(method))
			return ExpendedTokenType.CLIENT_SECRET_JWT;
			
		else if (PRIVATE_KEY_JWT.equals(method))
			return ExpendedTokenType.PRIVATE_KEY_JWT;
		
		else
			throw new IllegalArgumentException();
	}
	
	
	/**
	 * A JTI already used by the same client and method counts as a replay.
	 */
	@Override
	public boolean isExpended(final JWTID jti,
				  final ClientID issuer,
				  final ClientAuthenticationMethod authMethod,
				  final Context<ClientAuthenticationContext> context) {
		
		return registry.isExpended(
			ExpendedTokenKey.ofClientAssertionJWT(jti, issuer),
			forMethod(authMethod),
			null,
			context.get().getTenantContext().getTenantID());
	}
	
	
	/**
	 * Reduces the expiration time of the specified JWT if more than
	 * {@link #EXP_MAX_AHEAD_SECONDS} ahead of the current time.
	 *
	 * @param exp The claimed JWT expiration time, must not be
	 *            {@code null}.
	 *
	 * @return The expiration time.
	 */
	static Instant reduceExpirationIfTooFarAhead(final Instant exp) {
		
		// Caps how long a JTI stays in the registry: a JWT claiming exp one day ahead is stored
		// for at most 300 seconds from now.
		Instant maxExp = Instant.now().plus(EXP_MAX_AHEAD_SECONDS, ChronoUnit.SECONDS);
				
		if (exp.isAfter(maxExp))
			return maxExp;
		else
			return exp;
	}
	
	
	@Override
	public void markExpended(final JWTID jti,
				 final Date exp,
				 final ClientID issuer,
				 final ClientAuthenticationMethod authMethod,
				 final Context<ClientAuthenticationContext> context) {
		
		// The stored expiry is capped, so a client can't make the registry hold its entry
		// indefinitely by setting a distant exp.
		registry.put(
			ExpendedTokenKey.ofClientAssertionJWT(jti, issuer),
			forMethod(authMethod),
			reduceExpirationIfTooFarAhead(exp.toInstant()),
			null,
			context.get().getTenantContext().getTenantID());
	}
}
