package com.nimbusds.openid.connect.provider.sts.ciba;

import com.nimbusds.oauth2.sdk.ciba.LoginHintToken;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.sessionstore.impl.id.SIDGenerator;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

/**
 * {@code login_hint_token} issuer.
 */
@ThreadSafe
public class LoginHintTokenIssuer {
	
	
	/**
	 * The {@code login_hint_token} authorisation store.
	 */
	private final LoginHintTokenStore map;
	
	
	/**
	 * The subject session store.
	 */
	private final SubjectSessionStore sessionStore;
	
	
	/**
	 * Creates a new {@code login_hint_token} issuer.
	 *
	 * @param map          The {@code login_hint_token} authorisation
	 *                     store. Must not be {@code null}.
	 * @param sessionStore The subject session store. Must not be
	 *                     {@code null}.
	 */
	public LoginHintTokenIssuer(final LoginHintTokenStore map, final SubjectSessionStore sessionStore) {
		this.map = Objects.requireNonNull(map);
		this.sessionStore = Objects.requireNonNull(sessionStore);
	}
	
	
	/**
	 * Issues a new {@code login_hint_token}.
	 *
	 * @param request   The {@code login_hint_token} request. Must not be
	 *                  {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The issued {@code login_hint_token}.
	 *
	 * @throws InvalidSubjectSIDException If the subject session
	 * identifier in the {@code login_hint_token} request is not valid.
	 */
	public LoginHintToken issue(final LoginHintTokenRequest request, final TenantContext tenantCtx)
		throws InvalidSubjectSIDException {
		
		// An unknown session ID fails issuance before any token key is generated or stored.
		SubjectSession session = sessionStore.get(request.subSID(), SessionContext.NIA, true, tenantCtx);
		
		if (session == null) {
			throw new InvalidSubjectSIDException(request.subSID());
		}
		
		// Only the session key derived from the SID is stored, not the SID itself.
		var authZ = new LoginHintTokenAuthorization(SIDGenerator.extractSIDKey(request.subSID()), request.data());
		
		// Generate 'login_hint_token' key and persist it
		LoginHintTokenParts loginHintTokenParts = null;
		
		// Iterate max 5 times in the unlikely event of collisions
		for (int attempts = 0; attempts < 5; attempts++) {
			
			// The OP JWK set is loaded on every attempt, so each candidate uses the tenant's
			// current HMAC key.
			LoginHintTokenParts candidate =
				LoginHintTokenGenerator.generate(CachingJWKSetLoader.loadForOP(tenantCtx));
			
			// put returns false when the key is already taken for this tenant, in which case a
			// fresh random key is tried; the request's expiry becomes the entry lifetime in
			// seconds.
			if (map.put(candidate.key(), authZ, request.expiresIn(), tenantCtx.getTenantID())) {
				// success
				loginHintTokenParts = candidate;
				break;
			}
		}
		
		if (loginHintTokenParts == null) {
			// Reached only after 5 consecutive collisions for this tenant.
			throw new ProviderException("Too many login_hint_token key collisions");
		}
		
		ProviderLoggers.STS.info("[OP2930]{} Issued login_hint_token: sub={} sid_key={} key={}",
			LogUtils.log(tenantCtx), session.getSubject(), authZ.getSubjectSessionKey(), loginHintTokenParts.key());
		
		return loginHintTokenParts.toLoginHintToken();
	}
}
