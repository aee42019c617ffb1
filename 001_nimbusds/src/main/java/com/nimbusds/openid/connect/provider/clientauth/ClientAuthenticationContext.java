package com.nimbusds.openid.connect.provider.clientauth;

import com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;

import net.jcip.annotations.Immutable;

/**
 * Client authentication context.
 */
@Immutable
public final class ClientAuthenticationContext {


	/**
	 * The client authentication ID.
	 */
	private final ClientAuthenticationID id;


	/**
	 * The OpenID client information.
	 */
	private final OIDCClientInformation clientInfo;


	/**
	 * The associated tenant context.
	 */
	private final TenantContext tenantCtx;


	/**
	 * Creates a new client authentication context.
	 *
	 * @param id         The client authentication ID. Must not be
	 *                   {@code null}.
	 * @param clientInfo The OpenID client info. Must not be {@code null}.
	 * @param tenantCtx  The associated tenant context. Must not be
	 *                   {@code null}.
	 */
	public ClientAuthenticationContext(final ClientAuthenticationID id,
					   final OIDCClientInformation clientInfo,
					   final TenantContext tenantCtx) {

		// Null checks here are assertions only, so they run only with assertions enabled; a null
		// argument is otherwise stored as is and surfaces later at the getter's caller.
		assert id != null;
		this.id = id;

		assert clientInfo != null;
		this.clientInfo = clientInfo;

		assert tenantCtx != null;
		this.tenantCtx = tenantCtx;
	}


	/**
	 * Returns the client authentication ID.
	 *
	 * @return The client authentication ID.
	 */
	public ClientAuthenticationID getID() {

		// Returns the same ID instance passed at construction; the class adds no copying of any of
		// its three references.
		return id;
	}


	/**
	 * Returns the OpenID client information.
	 *
	 * @return The client information.
	 */
	public OIDCClientInformation getOIDCClientInformation() {

		return clientInfo;
	}


	/**
	 * Returns the associated tenant context.
	 *
	 * @return The tenant context.
	 */
	public TenantContext getTenantContext() {

		return tenantCtx;
	}
}
