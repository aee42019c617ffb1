package com.nimbusds.openid.connect.provider.authz.resolvers.jar.jwt;

import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.openid.connect.provider.authz.ClientContext;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.Objects;

import net.jcip.annotations.NotThreadSafe;

/**
 * Security context for processing a single JWT-secured authorisation
 * request (JAR, RFC 9101): the client and tenant of the request, and a
 * record whether a JWS was encountered while processing the JWT (as a
 * plain signed JWT or nested inside a JWE).
 */
@NotThreadSafe
public class JARContext implements SecurityContext {
	
	
	/**
	 * The client context.
	 */
	private final ClientContext clientCtx;
	
	
	/**
	 * The tenant context.
	 */
	private final TenantContext tenantCtx;
	
	
	/**
	 * {@code true} if a JWS was detected and verified.
	 */
	private boolean jwsDetected = false;
	
	
	/**
	 * Creates a new JAR context.
	 *
	 * @param clientCtx The client context. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public JARContext(final ClientContext clientCtx, final TenantContext tenantCtx) {
		// Null contexts fail here at construction instead of later during JWT processing.
		this.clientCtx = Objects.requireNonNull(clientCtx);
		this.tenantCtx = Objects.requireNonNull(tenantCtx);
	}
	
	
	/**
	 * Returns the client context.
	 *
	 * @return The client context.
	 */
	public ClientContext getClientContext() {
		return clientCtx;
	}
	
	
	/**
	 * Returns the tenant context.
	 *
	 * @return The tenant context.
	 */
	public TenantContext getTenantContext() {
		return tenantCtx;
	}
	
	
	/**
	 * Returns {@code true} if a JWS was detected and verified during the
	 * JWT processing.
	 *
	 * @return {@code true} if a JWS was detected, else {@code false}.
	 */
	public boolean getJWSDetected() {
		// This stays false until a processor calls the setter, so it reads false for an unsigned
		// JWT. The mutable flag is why an instance serves a single request only.
		return jwsDetected;
	}
	
	
	/**
	 * Sets the JWS detection flag.
	 *
	 * @param jwsDetected {@code true} if a JWS was detected and
	 *                    verified.
	 */
	public void setJWSDetected(final boolean jwsDetected) {
		this.jwsDetected = jwsDetected;
	}
}
