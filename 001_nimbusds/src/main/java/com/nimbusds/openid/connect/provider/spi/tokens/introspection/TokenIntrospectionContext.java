package com.nimbusds.openid.connect.provider.spi.tokens.introspection;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.spi.InvocationContext;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSource;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSession;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Context of a token introspection: the tenant, the client that the
 * token was issued to, the subject session, and a claims source for
 * adding claims about the subject to the introspection response.
 */
public interface TokenIntrospectionContext extends InvocationContext {


	/**
	 * Returns the tenant context.
	 *
	 * @return The tenant context.
	 */
	TenantContext getTenantContext();


	/**
	 * Returns the registered information of the client that the token
	 * was issued to.
	 *
	 * @return The client information, {@code null} if not available.
	 */
	@Nullable OIDCClientInformation getOIDCClientInformation();


	/**
	 * Returns the registered information of the specified client.
	 *
	 * @param clientID The client ID. Must not be {@code null}.
	 *
	 * @return The client information, {@code null} if not found.
	 */
	@Nullable OIDCClientInformation getOIDCClientInformation(final ClientID clientID);


	/**
	 * Returns a source for claims about the token subject.
	 *
	 * @return The claims source.
	 */
	ClaimsSource getClaimsSource();


	/**
	 * Returns the subject session of the token.
	 *
	 * @return The subject session, {@code null} if none.
	 */
	@Nullable SubjectSession getSubjectSession();
}
