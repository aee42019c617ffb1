package com.nimbusds.openid.connect.provider.wsb;

import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.common.id.SID;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.common.oauth2.TokenAbbreviator;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.dpop.verifiers.AccessTokenValidationException;
import com.nimbusds.oauth2.sdk.dpop.verifiers.DPoPIssuer;
import com.nimbusds.oauth2.sdk.dpop.verifiers.DPoPProofUse;
import com.nimbusds.oauth2.sdk.dpop.verifiers.DPoPProtectedResourceRequestVerifier;
import com.nimbusds.oauth2.sdk.dpop.verifiers.InvalidDPoPProofException;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.AccessTokenType;
import com.nimbusds.oauth2.sdk.token.BearerTokenError;
import com.nimbusds.oauth2.sdk.token.DPoPAccessToken;
import com.nimbusds.oauth2.sdk.token.DPoPTokenError;
import com.nimbusds.oauth2.sdk.util.StringUtils;
import com.nimbusds.oauth2.sdk.util.singleuse.SingleUseChecker;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderSpec;
import com.nimbusds.openid.connect.provider.common.AccessForbiddenException;
import com.nimbusds.openid.connect.provider.common.InvalidTokenException;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.dpop.DPoPConfiguration;
import com.nimbusds.openid.connect.provider.dpop.DPoPMeters;
import com.nimbusds.openid.connect.provider.dpop.DPoPUtils;
import com.nimbusds.openid.connect.provider.endpoints.IssuerUtils;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.tls.ClientX509CertificateBindingValidator;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.AMR;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SessionQuotaException;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.text.ParseException;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Web session bootstrapper. Thread-safe.
 */
@ThreadSafe
public class WebSessionBootstrapper {
	
	
	/**
	 * The authorisation store.
	 */
	private final AuthorizationStore authzStore;
	
	
	/**
	 * The subject session store for web sessions.
	 */
	private final SubjectSessionStore sessionStore;
	
	
	/**
	 * The DPoP single use checker.
	 */
	private final SingleUseChecker<DPoPProofUse> dPoPSingleUseChecker;
	
	
	/**
	 * The DPoP meters.
	 */
	private final DPoPMeters dPoPMeters;
	
	
	/**
	 * Creates a new web session bootstrapper.
	 *
	 * @param authzStore          The authorisation store.
	 * @param sessionStore        The subject session store.
	 * @param dPoPSingleUseChecker The DPoP single use checker.
	 */
	public WebSessionBootstrapper(final AuthorizationStore authzStore,
				      final SubjectSessionStore sessionStore,
				      final SingleUseChecker<DPoPProofUse> dPoPSingleUseChecker) {
		assert authzStore != null;
		this.authzStore = authzStore;
		assert sessionStore != null;
		this.sessionStore = sessionStore;
		assert dPoPSingleUseChecker != null;
		this.dPoPSingleUseChecker = dPoPSingleUseChecker;
		// Meters are registered with the shared monitor registry, so every bootstrapper instance
		// reports into the same metrics.
		this.dPoPMeters = new DPoPMeters(MonitorRegistries.getMetricRegistry());
	}
	
	
	/**
	 * Verifies the specified access token / DPoP proof pair for the
	 * purpose of a web session bootstrap.
	 *
	 * @param accessToken The access token. Must not be {@code null}.
	 * @param dPoPProof   The DPoP proof JWT as string, {@code null} if
	 *                    none.
	 * @param requestCtx  The request context. Must not be {@code null}.
	 *
	 * @return The access token authorisation.
	 *
	 * @throws InvalidTokenException    On an invalid / replayed access
	 *                                  token or DPoP proof.
	 * @throws AccessForbiddenException If the scope of the access token
	 *                                  is insufficient.
	 */
	AccessTokenAuthorization verify(final AccessToken accessToken,
					final @Nullable String dPoPProof,
					final RequestContext requestCtx)
		throws InvalidTokenException, AccessForbiddenException {

		// Reject tokens too long for identifier encoding
		if (accessToken.getValue().length() > 100) {
			// The length check runs before the store lookup, so a token longer than 100 characters
			// never reaches the authorisation store.
			ProviderLoggers.WSB.info("[OP2615]{} Access token too long for identifier encoding: {}",
				LogUtils.log(requestCtx),
				TokenAbbreviator.abbreviate(accessToken));

			// The error type follows the presented token type, so DPoP clients also get the list
			// of accepted proof signing algorithms.
			if (AccessTokenType.DPOP.equals(accessToken.getType())) {
				throw new InvalidTokenException(DPoPTokenError.INVALID_TOKEN.setJWSAlgorithms(ProviderSpec.DPOP_JWS_ALGS));
			} else {
				throw new InvalidTokenException(BearerTokenError.INVALID_TOKEN);
			}
		}
		
		// This flag is set but never read further on.
		boolean revokeToken = true;

		// The token is inspected with this issuer as the audience, so a token minted for another
		// audience yields null and is rejected below.
		AccessTokenAuthorization tokenAuthz = authzStore.inspect(accessToken, true, new Audience(requestCtx.getIssuer()), requestCtx);

		if (tokenAuthz == null) {
			// Invalid or expired access token
			ProviderLoggers.WSB.info("[OP2600]{} Invalid web session bootstrap {} token: {}", LogUtils.log(requestCtx), accessToken.getType(), TokenAbbreviator.abbreviate(accessToken));
			
			if (AccessTokenType.DPOP.equals(accessToken.getType()))  {
				throw new InvalidTokenException(DPoPTokenError.INVALID_TOKEN.setJWSAlgorithms(ProviderSpec.DPOP_JWS_ALGS));
			} else {
				throw new InvalidTokenException(BearerTokenError.INVALID_TOKEN);
			}
		}
		
		assert tokenAuthz.getSubject() != null;
		assert tokenAuthz.getClientID() != null;
		
		// Check optional X.509 cert confirmation (mutual TLS)
		if (! ClientX509CertificateBindingValidator.isValid(tokenAuthz, requestCtx.getClientX509CertificateConfirmation(), ProviderLoggers.WSB)) {
			ProviderLoggers.WSB.info("[OP2601]{} Invalid / missing client X.509 cert: client_id={}", LogUtils.log(requestCtx), tokenAuthz.getClientID());
			// Only the bearer error is returned here, even when the token type is DPoP.
			throw new InvalidTokenException(BearerTokenError.INVALID_TOKEN.setDescription("Missing / invalid client X.509 certificate for x5t#S256 bound access token"));
		}
		
		// Check optional DPoP proof confirmation
		if (tokenAuthz.getJWKThumbprintConfirmation() != null) {
			
			// A token with a JWK thumbprint confirmation cannot be used without a proof; a null,
			// empty or whitespace-only header counts as missing.
			if (StringUtils.isBlank(dPoPProof)) {
				ProviderLoggers.WSB.info("[OP2602]{} Missing DPoP proof: client_id={}", LogUtils.log(requestCtx), tokenAuthz.getClientID());
				throw new InvalidTokenException(DPoPTokenError.INVALID_DPOP_PROOF.setDescription("Missing required DPoP proof").setJWSAlgorithms(ProviderSpec.DPOP_JWS_ALGS));
			}
			
			SignedJWT dPoP;
			try {
				dPoP = SignedJWT.parse(dPoPProof);
			} catch (ParseException e) {
				ProviderLoggers.WSB.info("[OP2607]{} Invalid DPoP proof: Invalid JWT: client_id={}", LogUtils.log(requestCtx), tokenAuthz.getClientID());
				throw new InvalidTokenException(DPoPTokenError.INVALID_DPOP_PROOF.setDescription("Invalid JWT").setJWSAlgorithms(ProviderSpec.DPOP_JWS_ALGS));
			}
			
			DPoPConfiguration dPoPConfig = DPoPConfiguration.from(requestCtx);
			
			DPoPProtectedResourceRequestVerifier verifier = new DPoPProtectedResourceRequestVerifier(
				ProviderSpec.DPOP_JWS_ALGS,
				dPoPConfig.proofMaxClockSkew,
				dPoPConfig.proofMaxAge,
				dPoPSingleUseChecker);
			
			// The proof issuer is bound to both the client ID and the tenant ID, so a proof from
			// the same client under another tenant does not match.
			DPoPIssuer dPoPIssuer = DPoPUtils.createTenantAwareDPoPIssuer(tokenAuthz.getClientID(), requestCtx.getTenantID());
			
			// Metering of the proof's issue time happens before verification, so proofs that later
			// fail on age or skew are still counted.
			dPoPMeters.meterIAT(dPoP, dPoPConfig.proofMaxClockSkew, dPoPConfig.proofMaxAge, Instant.now());
			
			try {
				// The expected URI is fixed to the bootstrap REST path under the issuer, so a
				// proof signed for any other endpoint or method fails here.
				verifier.verify(requestCtx.getHTTPRequest().getMethod().name(),
					IssuerUtils.appendPath(requestCtx.getIssuer(), "/web-session-bootstrap/rest/v1"),
					dPoPIssuer,
					dPoP,
					new DPoPAccessToken(accessToken.getValue()),
					tokenAuthz.getJWKThumbprintConfirmation(),
					null);
			} catch (InvalidDPoPProofException e) {
				ProviderLoggers.WSB.info("[OP2608]{} Invalid DPoP proof: {}: client_id={}", LogUtils.log(requestCtx), e.getMessage(), tokenAuthz.getClientID());
				// Rejected proofs, including replays caught by the single-use checker, are metered
				// before the error is returned.
				dPoPMeters.meterRejectedReplay(e);
				throw new InvalidTokenException(DPoPTokenError.INVALID_DPOP_PROOF.setDescription(e.getMessage()).setJWSAlgorithms(ProviderSpec.DPOP_JWS_ALGS));
			} catch (AccessTokenValidationException e) {
				// Invalid binding between access token and DPoP proof
				ProviderLoggers.WSB.info("[OP2609]{} Invalid DPoP token / proof binding: {}: client_id={}", LogUtils.log(requestCtx), e.getMessage(), tokenAuthz.getClientID());
				throw new InvalidTokenException(DPoPTokenError.INVALID_TOKEN.setDescription(e.getMessage()).setJWSAlgorithms(ProviderSpec.DPOP_JWS_ALGS));
			} catch (JOSEException e) {
				// A JOSE failure is an internal processing error rather than a bad proof, so it
				// surfaces as a provider exception instead of an invalid-token response.
				throw new ProviderException(e);
			}
		}
		
		// Scope check
		final WebSessionBootstrapConfiguration config = WebSessionBootstrapConfiguration.from(requestCtx);
		
		// The granted scope must include the configured token scope, so a token missing any of
		// its values is rejected.
		if (tokenAuthz.getScope() != null && tokenAuthz.getScope().containsAll(new Scope(config.tokenScope))) {
			// Scope ok
		} else {
			// Insufficient scope for bootstrapping session
			throw new AccessForbiddenException("Insufficient scope");
		}
		
		return tokenAuthz;
	}
	
	
	/**
	 * Bootstraps a new web session for the authorised subject.
	 *
	 * @param accessToken The access token. Must not be {@code null}.
	 * @param dPoPProof   The DPoP proof JWT as string, {@code null} if
	 *                    none.
	 * @param currentSID  The ID of the current web session. May be
	 *                    {@code null} if there is no current web
	 *                    session.
	 * @param requestCtx  The request context. Must not be {@code null}.
	 *
	 * @return Identifier for the newly created web session, {@code null}
	 * if the current web session already belongs to the token subject.
	 *
	 * @throws InvalidTokenException    On an invalid / replayed access
	 *                                  token or DPoP proof.
	 * @throws AccessForbiddenException If the access was forbidden, such
	 *                                  as due to insufficient scope or a
	 *                                  breached session quota.
	 */
	public @Nullable SID bootstrap(final AccessToken accessToken,
				       final @Nullable String dPoPProof,
				       final @Nullable SID currentSID,
				       final RequestContext requestCtx)
		throws InvalidTokenException, AccessForbiddenException {
		
		// Verification runs before any session is looked up or ended, so a bad token never
		// disturbs the current web session.
		AccessTokenAuthorization tokenAuthz = verify(accessToken, dPoPProof, requestCtx);

		assert tokenAuthz.getSubject() != null;
		assert tokenAuthz.getClientID() != null;

		// Parse the token data describing the bootstrap
		WebSessionBootstrapTokenData tokenData;
		try {
			// Token data that fails to parse is answered as an invalid token, not as a server
			// error.
			tokenData = WebSessionBootstrapTokenData.parse(tokenAuthz.getData());
		} catch (com.nimbusds.oauth2.sdk.ParseException e) {
			ProviderLoggers.WSB.info("[OP2613]{} Invalid web session bootstrap {} token: Invalid token data: {} : client_id{} sub={}", LogUtils.log(requestCtx), accessToken.getType(), e.getMessage(), tokenAuthz.getClientID(), tokenAuthz.getSubject());
			
			if (AccessTokenType.DPOP.equals(accessToken.getType()))  {
				throw new InvalidTokenException(DPoPTokenError.INVALID_TOKEN.setJWSAlgorithms(ProviderSpec.DPOP_JWS_ALGS));
			} else {
				throw new InvalidTokenException(BearerTokenError.INVALID_TOKEN);
			}
		}
		
		ProviderLoggers.WSB.info("[OP2603]{} Validated web session boostrap token: client_id={} sub={}", LogUtils.log(requestCtx), tokenAuthz.getClientID(), tokenAuthz.getSubject());
		
		// Enough config to bootstrap a web session?
		final WebSessionBootstrapConfiguration config = WebSessionBootstrapConfiguration.from(requestCtx);
		// Callers are expected to reach this point only when web session bootstrap is enabled.
		assert config.enable;

		if (currentSID != null) {
			// Check for current and existing web session
			
			boolean skipLastUsedUpdate = false;
			// Passing false means this lookup updates the session's last-used time.
			SubjectSession currentSession = sessionStore.get(currentSID, SessionContext.WEB, skipLastUsedUpdate, requestCtx);

			if (currentSession != null) {
				// Web session exists
				ProviderLoggers.WSB.info("[OP2604]{} Found current web session: client_id={} sub={}", LogUtils.log(requestCtx), tokenAuthz.getClientID(), tokenAuthz.getSubject());
			
				// A live session for the same subject is kept as is, and null tells the caller no
				// new session ID was issued.
				if (currentSession.getSubject().equals(tokenAuthz.getSubject())) {
					// All good, web session already bootstrapped
					return null;
				} else {
					// Subject mismatch, terminate current web session
					ProviderLoggers.WSB.warn("[OP2605]{} Current web session subject doesn't match token subject, ending session: client_id={} sub={} token_sub={}", LogUtils.log(requestCtx), tokenAuthz.getClientID(), currentSession.getSubject(), tokenAuthz.getSubject());

					// Lookup and end current subject session if any
					if (sessionStore.end(currentSID, requestCtx) != null) {
						// Subject session ended
						ProviderLoggers.WSB.info("[OP2606]{} Ended current web session: client_id={} sub={}", LogUtils.log(requestCtx), tokenAuthz.getClientID(), currentSession.getSubject());
					}
				}
			}
		}

		// Bootstrap new web session
		
		ACR sessionACR;
		// When the ACR is taken from the ID token, the configured default is used only if the
		// token data carries none.
		if (config.assumeIDTokenACR) {
			sessionACR = tokenData.idTokenACR() != null ? tokenData.idTokenACR() : config.defaultACR;
		} else {
			sessionACR = config.defaultACR;
		}
		
		List<AMR> sessionAMR;
		// The AMR list follows the same rule as the ACR, falling back to the configured default
		// only when the token data has none.
		if (config.assumeIDTokenAMR) {
			sessionAMR = tokenData.idTokenAMR() != null ? tokenData.idTokenAMR() : config.defaultAMR;
		} else {
			sessionAMR = config.defaultAMR;
		}
		
		// The authentication time is the moment of bootstrap, not the original login time.
		SubjectSession session = new SubjectSession.Builder(new SubjectAuthentication(tokenAuthz.getSubject(), Instant.now(), sessionACR, sessionAMR))
			.context(SessionContext.WEB)
			.maxLifetime(config.maxLifetime)
			.authLifetime(-1L)
			.maxIdleTime(config.maxIdleTime)
			.data(SubjectSessionBootstrapDataComposer.compose(tokenAuthz.getClientID(), tokenData))
			.build();
		
		Map.Entry<SID, SubjectSession> subjectSessionEntry;
		try {
			// A breached session quota is answered as forbidden access, and no session is created.
			subjectSessionEntry = sessionStore.add(session, requestCtx);
		} catch (SessionQuotaException e) {
			// Session quota breached
			throw new AccessForbiddenException(e.getMessage());
		}
		
		// The returned SID is the one assigned by the store, not one built here.
		return subjectSessionEntry.getKey();
	}
}
