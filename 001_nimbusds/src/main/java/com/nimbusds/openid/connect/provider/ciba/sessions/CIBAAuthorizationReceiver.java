package com.nimbusds.openid.connect.provider.ciba.sessions;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ciba.AuthRequestID;
import com.nimbusds.oauth2.sdk.token.BearerTokenError;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ciba.codecs.CallbackTokenCodec;
import com.nimbusds.openid.connect.provider.common.CustomErrors;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.sessionstore.impl.id.SIDGenerator;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * CIBA authorisation receiver for a confirmed back-channel authentication
 * request.
 */
@ThreadSafe
public class CIBAAuthorizationReceiver {


	/**
	 * The client registry.
	 */
	private final ReadOnlyClientRegistry clientRegistry;


	/**
	 * The ID Token factory.
	 */
	private final IDTokenFactory idTokenFactory;


	/**
	 * The authorisation store.
	 */
	private final AuthorizationStore authzStore;


	/**
	 * The subject session store.
	 */
	private final SubjectSessionStore sessionStore;


	/**
	 * Creates a new CIBA authorisation receiver.
	 *
	 * @param clientRegistry The client registry. Must not be
	 *                       {@code null}.
	 * @param idTokenFactory The ID Token factory. Must not be
	 *                       {@code null}.
	 * @param authzStore     The authorisation store. Must not be
	 *                       {@code null}.
	 * @param sessionStore   The subject session store. Must not be
	 *                       {@code null}.
	 */
	public CIBAAuthorizationReceiver(final ReadOnlyClientRegistry clientRegistry,
					 final IDTokenFactory idTokenFactory,
					 final AuthorizationStore authzStore,
					 final SubjectSessionStore sessionStore) {

		this.clientRegistry = Objects.requireNonNull(clientRegistry);
		this.idTokenFactory = Objects.requireNonNull(idTokenFactory);
		this.authzStore = Objects.requireNonNull(authzStore);
		this.sessionStore = Objects.requireNonNull(sessionStore);
	}


	/**
	 * Receives the CIBA authorisation for the specified back-channel
	 * authentication request which has been confirmed.
	 *
	 * @param cibaAuthZ           The CIBA authorisation. Must not be
	 *                            {@code null}.
	 * @param callbackTokenClaims The callback token claims. Must not be
	 *                            {@code null}.
	 * @param tenantCtx           The tenant context. Must not be
	 *                            {@code null}.
	 *
	 * @throws GeneralException If the authorisation couldn't be received.
	 */
	public void receive(final CIBAAuthorization cibaAuthZ,
			    final CallbackTokenCodec.Claims callbackTokenClaims,
			    final TenantContext tenantCtx)
		throws GeneralException {

		// Generate auth_req_id code

		var genericCode = authzStore.getGenericCodeGenerator().applyHMAC(
			callbackTokenClaims.key(),
			callbackTokenClaims.clientID(),
			callbackTokenClaims.exp(),
			tenantCtx
		);

		// Derived from the callback token's key, client ID and expiry, so the same callback token
		// always yields the same auth_req_id to store under.
		AuthRequestID authRequestID = genericCode.toAuthRequestID();

		// Determine remaining auth_req_id lifetime,
		// can't exceed callback token expiration
		long lifetimeSeconds = computeRemainingLifeTimeSeconds(callbackTokenClaims.exp());

		// Zero seconds also fails. With 0.4 s left the whole-second lifetime is 0, and the store
		// entry could not outlive the callback token.
		if (lifetimeSeconds < 1) {
			// Auth request must be processed before callback token lifetime expires
			throw new GeneralException(BearerTokenError.INVALID_TOKEN.setDescription("Expired token"));
		}

		// Get client info

		OIDCClientInformation clientInfo = clientRegistry.getClient(callbackTokenClaims.clientID(), tenantCtx);

		if (clientInfo == null) {
			throw new GeneralException(CustomErrors.INVALID_CLIENT_ID);
		}

		// The client must be registered and allowed the CIBA grant type. Otherwise no
		// authorisation is stored.
		if (! clientInfo.getMetadata().getGrantTypes().contains(GrantType.CIBA)) {
			throw new GeneralException(OAuth2Error.INVALID_REQUEST.setDescription("The client is not registered for " + GrantType.CIBA.getValue()));
		}

		// Get NIA session, if subject session ID specified

		SubjectSession niaSession;
		// Built either from the subject session or from the explicit sub. The subject hash check
		// below applies to both cases.
		SubjectAuthentication subjectAuth;

		if (cibaAuthZ.subjectSID() != null) {

			// Get the current user session
			niaSession = sessionStore.get(cibaAuthZ.subjectSID(), SessionContext.NIA, true, tenantCtx);

			if (niaSession == null) {
				throw new GeneralException(CustomErrors.INVALID_SUBJECT_SESSION_ID);
			}

			// Checked only when the callback token carries a SID key hash. A mismatch is logged
			// under OP6810 and processing continues.
			if (callbackTokenClaims.sidKeyHash() != null) {
				if (! CallbackTokenCodec.isValidHash(SIDGenerator.extractSIDKey(cibaAuthZ.subjectSID()), callbackTokenClaims.sidKeyHash())) {
					ProviderLoggers.CIBA.info("[OP6810]{} Subject session ID doesn't match callback token: client_id={} sub={} sid_key={}",
						LogUtils.log(tenantCtx),
						clientInfo.getID(),
						niaSession.getSubject(),
						SIDGenerator.extractSIDKey(cibaAuthZ.subjectSID()));
				}
			}

			// Values given explicitly in the CIBA authorisation take precedence over those
			// recorded in the subject session.
			subjectAuth = new SubjectAuthentication(
				niaSession.getSubject(),
				cibaAuthZ.authTime() != null ? cibaAuthZ.authTime() : niaSession.getSubjectAuthentication().getTime(),
				cibaAuthZ.acr() != null ? cibaAuthZ.acr() : niaSession.getSubjectAuthentication().getACR(),
				cibaAuthZ.amrList() != null ? cibaAuthZ.amrList() : niaSession.getSubjectAuthentication().getAMRList()
			);

		} else {
			// Without a session, authTime, acr and amrList come only from the authorisation and
			// may be null.
			subjectAuth = new SubjectAuthentication(
				cibaAuthZ.sub(),
				cibaAuthZ.authTime(),
				cibaAuthZ.acr(),
				cibaAuthZ.amrList());

			niaSession = null;
		}

		// The authenticated subject must hash to the value bound into the callback token,
		// otherwise the request is rejected.
		if (! CallbackTokenCodec.isValidHash(subjectAuth.getSubject(), callbackTokenClaims.subHash())) {
			throw new GeneralException(OAuth2Error.INVALID_REQUEST.setDescription("Subject must match callback token subject"));
		}

		// Issue ID Token if requested

		JWT idToken = null;

		// An ID Token is issued only when the scope includes openid. Otherwise the stored ID Token
		// string is null.
		if (cibaAuthZ.scope() != null && cibaAuthZ.scope().contains(OIDCScopeValue.OPENID)) {

			Set<String> claimsInIDToken = null;

			// Claim names go into the ID Token only for ID_TOKEN transport. For USERINFO transport
			// they are set on the authorisation instead.
			if (cibaAuthZ.claimsSpec().getTransport().equals(ClaimsTransport.ID_TOKEN)) {
				claimsInIDToken = cibaAuthZ.claimsSpec().getNames();
			}

			try {
				IDTokenClaimsSet idTokenClaimsSet = idTokenFactory.createIDTokenClaimsSet(
					clientInfo,
					cibaAuthZ.subjectSID(),
					subjectAuth,
					null,
					cibaAuthZ.idTokenSpec().getLifetime(),
					false,
					false,
					null,
					null,
					null,
					null,
					claimsInIDToken,
					cibaAuthZ.claimsSpec().getLocales(),
					cibaAuthZ.claimsSpec().getPresetIDTokenClaims(),
					cibaAuthZ.claimsSpec().getData(),
					niaSession,
					cibaAuthZ.scope(),
					tenantCtx
				);

				idToken = idTokenFactory.createIDToken(
					idTokenClaimsSet,
					subjectAuth.getSubject(),
					clientInfo,
					tenantCtx);
			} catch (ClientMetadataConflictException e) {
				throw new GeneralException(CustomErrors.CLIENT_METADATA_CONFLICT.appendDescription(": " + e.getMessage()));
			}
		}

		var authz = new Authorization(subjectAuth.getSubject(), callbackTokenClaims.clientID());

		authz.setIssuer(tenantCtx.getIssuer());
		authz.setIssueDate(Instant.now());
		// Not long-lived and without a refresh token, so it lasts no longer than the store
		// lifetime given to put().
		authz.setLongLived(false);
		authz.setScope(cibaAuthZ.scope());
		authz.setIssuesRefreshToken(false);
		authz.setAudienceList(cibaAuthZ.accessTokenSpec().getAudience());
		authz.setAccessTokenLifetime(cibaAuthZ.accessTokenSpec().getLifetime());
		authz.setAccessTokenEncoding(cibaAuthZ.accessTokenSpec().getEncoding());
		authz.setAccessTokenJWSAlg(cibaAuthZ.accessTokenSpec().getJWSAlg().orElse(null));
		authz.setIssuesEncryptedAccessToken(cibaAuthZ.accessTokenSpec().getEncryptSelfContained().orElse(false));
		authz.setAccessTokenSubjectType(cibaAuthZ.accessTokenSpec().getSubjectType());
		authz.setIDTokenString(idToken != null ? idToken.serialize() : null);
		authz.setPresetUserInfoClaims(cibaAuthZ.claimsSpec().getPresetUserInfoClaims());
		authz.setClaimNames(cibaAuthZ.claimsSpec().getTransport().equals(ClaimsTransport.USERINFO) ? cibaAuthZ.claimsSpec().getNames() : null);
		authz.setClaimsLocales(cibaAuthZ.claimsSpec().getLocales());
		authz.setClaimsData(cibaAuthZ.claimsSpec().getData());
		authz.setData(cibaAuthZ.data());

		// Keyed by auth_req_id, with the remaining callback token lifetime, so the entry expires
		// no later than the callback token.
		authzStore.put(authRequestID, authz, lifetimeSeconds, tenantCtx);
	}
	
	/**
	 * Returns -1 once exp has passed, otherwise the whole seconds left with the fraction dropped.
	 * For example, exp 90.7 s ahead gives 90, and exp equal to now gives 0.
	 */
	static long computeRemainingLifeTimeSeconds(final Instant exp) {

		Instant now = Instant.now();
		if (now.isAfter(exp)) {
			return -1L;
		} else {
			return Duration.between(now, exp).getSeconds();
		}
	}
}
