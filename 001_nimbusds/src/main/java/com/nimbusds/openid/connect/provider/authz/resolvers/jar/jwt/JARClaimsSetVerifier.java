package com.nimbusds.openid.connect.provider.authz.resolvers.jar.jwt;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.JWTClaimsSetVerifier;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.authz.AuthorizationEndpointConfiguration;

import java.util.Date;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * Verifier of the claims of JWT-secured authorisation requests (JAR, RFC
 * 9101), according to the authorisation endpoint configuration of the
 * tenant:
 *
 * <ul>
 *     <li>The expiration time ({@code exp}), must be present if required,
 *         must not be passed, and must not exceed the configured maximum
 *         lifetime.
 *     <li>The not-before time ({@code nbf}), must be present if required,
 *         must not be in the future, and must not be older than the
 *         configured maximum age.
 *     <li>The issuer ({@code iss}), if present, must be the client ID.
 *     <li>The audience ({@code aud}), if present, must include the issuer
 *         of the OpenID provider (or an allowed issuer alias).
 * </ul>
 *
 * <p>Time checks allow for a clock skew of
 * {@link DefaultJWTClaimsVerifier#DEFAULT_MAX_CLOCK_SKEW_SECONDS}.
 */
@ThreadSafe
public class JARClaimsSetVerifier implements JWTClaimsSetVerifier<JARContext> {
	
	
	/**
	 * The maximum clock skew, in milliseconds.
	 */
	private static final long MAX_CLOCK_SKEW_MS = DefaultJWTClaimsVerifier.DEFAULT_MAX_CLOCK_SKEW_SECONDS * 1000L;
	
	
	@Override
	public void verify(final JWTClaimsSet claimsSet, final JARContext context)
		throws BadJWTException {
		
		AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(context.getTenantContext());
		
		// A single timestamp is used for all time checks, so they can't disagree across a clock
		// tick.
		final long now = System.currentTimeMillis();
		
		Date exp = claimsSet.getExpirationTime();
		Date nbf = claimsSet.getNotBeforeTime();
		
		// Expiration
		if (exp == null) {
			if (config.requireRequestJWTExpiration) {
				throw new BadJWTException("Missing required JWT exp (expiration time) claim");
			}
		} else {
			// An exp up to the skew in the past is still accepted.
			if (now > exp.getTime() + MAX_CLOCK_SKEW_MS) {
				throw new BadJWTException("Expired JWT");
			}
			
			// Zero or a negative maximum disables the lifetime check.
			if (config.maxLifetimeRequestJWTExpiration > 0) {
				// The lifetime counts from nbf if set, else from iat if
				// set, else from now
				final long start;
				if (nbf != null) {
					start = nbf.getTime();
				} else if (claimsSet.getIssueTime() != null) {
					start = claimsSet.getIssueTime().getTime();
				} else {
					start = now;
				}
				
				// No skew applies here. With a maximum of 300 seconds, an exp 360 seconds after
				// nbf is rejected even if nbf is in the past.
				if (exp.getTime() - start > config.maxLifetimeRequestJWTExpiration * 1000L) {
					throw new BadJWTException("The JWT exp (expiration time) exceeds the max lifetime of " + config.maxLifetimeRequestJWTExpiration + " seconds");
				}
			}
		}
		
		// Not before
		if (nbf == null) {
			if (config.requireRequestJWTNotBefore) {
				throw new BadJWTException("Missing required JWT nbf (not before) claim");
			}
		} else {
			if (nbf.getTime() > now + MAX_CLOCK_SKEW_MS) {
				throw new BadJWTException("JWT before use time");
			}
			
			// The maximum age is widened by the skew. With a maximum of 300 seconds, nbf may be up
			// to 300 seconds plus the skew old.
			if (config.maxAgeRequestJWTNotBefore > 0 &&
				now - nbf.getTime() > config.maxAgeRequestJWTNotBefore * 1000L + MAX_CLOCK_SKEW_MS) {
				throw new BadJWTException("The JWT nbf (not before) exceeds the max age of " + config.maxAgeRequestJWTNotBefore + " seconds");
			}
		}
		
		// Issuer, the client (RFC 9101, section 4)
		String iss = claimsSet.getIssuer();
		if (iss != null && ! iss.equals(context.getClientContext().getClientID().getValue())) {
			throw new BadJWTException("JWT iss (issuer) doesn't match the client_id");
		}
		
		// Audience, the OpenID provider (RFC 9101, section 4)
		List<String> aud = claimsSet.getAudience();
		// An empty aud list is treated like an absent aud and accepted.
		if (aud != null && ! aud.isEmpty() && ! isAcceptedAudience(aud, context)) {
			throw new BadJWTException("JWT aud (audience) rejected: " + aud);
		}
	}
	
	
	/**
	 * Returns {@code true} if the specified audience includes the issuer
	 * of the OpenID provider or one of its allowed aliases.
	 *
	 * @param aud     The audience values. Must not be {@code null}.
	 * @param context The JAR context. Must not be {@code null}.
	 *
	 * @return {@code true} if accepted, else {@code false}.
	 */
	private static boolean isAcceptedAudience(final List<String> aud, final JARContext context) {
		
		Issuer opIssuer = context.getTenantContext().getIssuer();
		
		for (String value: aud) {
			// Null entries are skipped rather than failing the whole list.
			if (value == null) {
				continue;
			}
			if (opIssuer.getValue().equals(value)) {
				return true;
			}
			// Each value that isn't the OP issuer is checked against the tenant's allowed aliases.
			if (context.getTenantContext().getIssuerAliases().isAllowed(new Issuer(value))) {
				return true;
			}
		}
		
		return false;
	}
}
