package com.nimbusds.openid.connect.provider.sso;

import com.nimbusds.common.id.SID;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecret;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SessionQuotaException;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Native client group SSO handler for authorisation code grant token requests
 * at the token endpoint.
 *
 * <p>See {@link NativeClientGroupSSOUtils the SSO utilities}.
 */
public class NativeClientGroupSSOAuthorizationCodeGrantHandler extends AbstractNativeClientGroupSSOHandler {
	
	
	/**
	 * Creates a new native client group SSO authorization code grant
	 * handler.
	 *
	 * @param ssoStore The SSO store. Must not be {@code null}.
	 */
	public NativeClientGroupSSOAuthorizationCodeGrantHandler(final SubjectSessionStore ssoStore) {
		
		super(ssoStore);
	}
	
	
	/**
	 * Handles a token request.
	 *
	 * @param rp                      The authorised relying party.
	 * @param authorizedScope         The authorised scope, as such
	 *                                must contain the
	 *                                {@link NativeClientGroupSSOUtils#DEVICE_SSO device_sso}
	 *                                scope value, {@code null} if not
	 *                                specified.
	 * @param webSSOKey               The web SSO key from the
	 *                                authorisation code, {@code null} if
	 *                                none.
	 * @param webSession              The web SSO session associated with
	 *                                the authorisation code, {@code null}
	 *                                if none.
	 * @param supplied                The client-supplied device secret
	 *                                passed for the token request,
	 *                                {@code null} if none.
	 * @param requestCtx              The request context to abstract
	 *                                servlet properties such as headers,
	 *                                request parameters and remote
	 *                                address. Must not be {@code null}.
	 *
	 * @return The resolved device secret for the token response, {@code
	 *         null} if native client group SSO is not initiated.
	 *
	 * @throws SessionQuotaException If a new session couldn't be created
	 *                               due to session quota violation.
	 */
	public @Nullable DeviceSecret handle(final ClientID rp,
					     final @Nullable Scope authorizedScope,
					     final @Nullable Base64URL webSSOKey,
					     final @Nullable SubjectSession webSession,
					     final @Nullable DeviceSecret supplied,
					     final RequestContext requestCtx)
		throws SessionQuotaException {
		
		// Native SSO starts only when the device_sso scope was granted and there is a web session
		// to derive it from; otherwise no device secret is issued.
		if (! NativeClientGroupSSOUtils.containsDeviceSSO(authorizedScope)) {
			// device_sso scope not authorised
			return null;
		}
		
		if (webSSOKey == null || webSession == null) {
			// No web SSO
			return null;
		}
		
		// The native session is derived from a web session; with assertions enabled, any other
		// context fails here.
		assert SessionContext.WEB.equals(webSession.getContext());
		
		Base64URL dPoPJKT = null;
		// The DPoP key thumbprint, if verified, is bound to any newly created native session.
		if (requestCtx.getJWKThumbprintConfirmationForVerifiedDPoP() != null) {
			dPoPJKT = requestCtx.getJWKThumbprintConfirmationForVerifiedDPoP().getValue();
		}
		
		// The request context is also passed as the tenant context for the store lookups.
		return resolveTokenResponseDeviceSecret(webSession, rp, supplied, dPoPJKT, requestCtx);
	}
	
	
	DeviceSecret resolveTokenResponseDeviceSecret(final SubjectSession webSession,
						      final ClientID rp,
						      final @Nullable DeviceSecret supplied,
						      final @Nullable Base64URL dPoPJKT,
						      final TenantContext tenantCtx)
		throws SessionQuotaException {
		
		// A client with no device secret always gets a new native session.
		if (supplied == null) {
			return createNativeClientGroupSession(webSession, rp, dPoPJKT, tenantCtx);
		}
		
		// Look up the session of the client-supplied device secret
		SID deviceSID = new SID(supplied.getValue());
		SubjectSession subjectSession = sessionStore.get(deviceSID, tenantCtx);
		
		boolean createNewNCGSession = false;
		
		// Each failing check below logs on its own, so a secret that fails both the context and
		// subject checks logs two warnings, but still only one new session is created.
		if (subjectSession == null) {
			// The device secret may have expired but still valid in the client, start new session
			ProviderLoggers.TOKEN.info("[OP6220]{} Native client group SSO: Invalid / expired device_secret, creating new session: sub={} client_id={}",
				LogUtils.log(tenantCtx),
				webSession.getSubject(),
				rp.getValue());
			createNewNCGSession = true;
		} else {
			if (! SessionContext.NCG.equals(subjectSession.getContext())) {
				ProviderLoggers.TOKEN.warn("[OP6223]{} Native client group SSO: Supplied device_secret not for native client group session, creating new session: sub={} client_id={}",
					LogUtils.log(tenantCtx),
					webSession.getSubject(),
					rp.getValue());
				createNewNCGSession = true;
			}
			
			// A secret belonging to another subject is not reused; a fresh session for the
			// authenticated subject replaces it.
			if (! subjectSession.getSubject().equals(webSession.getSubject())) {
				ProviderLoggers.TOKEN.warn("[OP6228]{} Native client group SSO: Subject of supplied device_secret doesn't match authenticated subject: device_secret_sub={} auth_sub={} client_id={}",
					LogUtils.log(tenantCtx),
					subjectSession.getSubject(),
					webSession.getSubject(),
					rp.getValue());
				createNewNCGSession = true;
			}
		}
		
		if (createNewNCGSession) {
			// Start new session
			return createNativeClientGroupSession(webSession, rp, dPoPJKT, tenantCtx);
		}
		
		// Reuse existing native client group SSO session
		sessionStore.updateSubjectAuthentication(deviceSID, webSession.getSubjectAuthentication(), tenantCtx);
		sessionStore.updateClaims(deviceSID, webSession.getClaims(), tenantCtx);
		sessionStore.updateData(deviceSID, webSession.getData(), tenantCtx);
		
		// The same secret is returned whether or not the client was already listed; the client is
		// only added when missing.
		if (subjectSession.getRelyingParties().contains(rp)) {
			return supplied;
		}
		
		sessionStore.addRelyingParty(deviceSID, rp, tenantCtx);
		
		return supplied;
	}
	
	
	DeviceSecret createNativeClientGroupSession(final SubjectSession webSession,
						    final ClientID rp,
						    final @Nullable Base64URL dPoPJKT,
						    final TenantContext tenantCtx)
		throws SessionQuotaException {
		
		// Lifetimes come from the tenant's native client group settings, not from the web session.
		SSOConfiguration config = SSOConfiguration.from(tenantCtx);
		
		SubjectSession session = new SubjectSession
			.Builder(webSession.getSubjectAuthentication())
			.context(SessionContext.NCG)
			.jwkThumbprint(dPoPJKT)
			.maxLifetime(config.nativeClientGroup.sessionMaxLifetime)
			.authLifetime(config.nativeClientGroup.sessionAuthLifetime)
			.maxIdleTime(config.nativeClientGroup.sessionMaxIdleTime)
			.claims(webSession.getClaims())
			.data(webSession.getData())
			.addRelyingParty(rp)
			.build();
		
		// The store assigns the session ID, and that ID becomes the device secret given to the
		// client. May throw on session quota.
		Map.Entry<SID, SubjectSession> entry = sessionStore.add(session, tenantCtx);
		
		return new DeviceSecret(entry.getKey().toString());
	}
}
