package com.nimbusds.openid.connect.provider.authz.resolvers;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.tenants.manager.TenantContext;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorisation record resolver.
 */
@ThreadSafe
public class AuthorizationRecordResolver {
	
	
	/**
	 * The authorisation store.
	 */
	private final AuthorizationStore authzStore;
	
	
	/**
	 * Creates a new authorisation record resolver.
	 *
	 * @param authzStore The authorisation store. Must not be
	 *                   {@code null}.
	 */
	public AuthorizationRecordResolver(final AuthorizationStore authzStore) {
		// Only checked when assertions are enabled; otherwise a null store fails later, on the
		// first resolve call.
		assert authzStore != null;
		this.authzStore = authzStore;
	}
	
	
	/**
	 * Resolves an existing authorisation record.
	 *
	 * @param authenticatedSubject The authenticated subject. Must not be
	 *                             {@code null}.
	 * @param impersonatedSubject  The impersonated subject, {@code null}
	 *                             if none.
	 * @param clientID             The client ID. Must not be {@code null}.
	 * @param tenantCtx            The tenant context. Must not be
	 *                             {@code null}.
	 *
	 * @return The existing authorisation record (with delegation applied
	 *         if necessary), {@code null} if none.
	 *
	 * @throws GeneralException On a server exception.
	 */
	public @Nullable AuthorizationRecord resolve(final Subject authenticatedSubject,
						     final @Nullable Subject impersonatedSubject,
						     final ClientID clientID,
						     final TenantContext tenantCtx)
		throws GeneralException {
		
		// Without impersonation the record is keyed by the authenticated subject alone.
		if (impersonatedSubject == null) {
			return authzStore.get(authenticatedSubject, clientID, tenantCtx);
		}
		
		// With impersonation the record belongs to the impersonated subject, and the authenticated
		// subject is recorded as the acting party.
		return authzStore.get(impersonatedSubject, new Actor(authenticatedSubject), clientID, tenantCtx);
	}
}
