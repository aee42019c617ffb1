package com.nimbusds.openid.connect.provider.idtoken;

import com.codahale.metrics.Meter;
import com.nimbusds.authzstore.IDTokenClaimsSpec;
import com.nimbusds.authzstore.codecs.crypto.ConfiguredJWTSigner;
import com.nimbusds.common.id.SID;
import com.nimbusds.common.json.JSON;
import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderMetadataFactory;
import com.nimbusds.openid.connect.provider.claims.ClaimsRequestContext;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.provider.jwt.JWTFacility;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;
import com.nimbusds.openid.connect.provider.spi.events.EventContext;
import com.nimbusds.openid.connect.provider.spi.events.IDTokenIssueEvent;
import com.nimbusds.openid.connect.provider.spi.events.IDTokenIssueEventListener;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.claims.AccessTokenHash;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;
import com.nimbusds.openid.connect.sdk.claims.CodeHash;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.claims.StateHash;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;
import com.nimbusds.openid.connect.sdk.id.InvalidPairwiseSubjectException;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * ID token factory operating in the context of an OpenID Provider (OP) issuer.
 */
@ThreadSafe
public class IDTokenFactory implements IDTokenValidator, IDTokenHintValidator {
	
	
	/**
	 * The OpenID Provider (OP) metadata factory.
	 */
	private final ProviderMetadataFactory opMetadataFactory;
	
	
	/**
	 * The embedded JWT facility.
	 */
	private final JWTFacility jwtFacility;
	
	
	/**
	 * The advanced claims source.
	 */
	private final AdvancedClaimsSource claimsSource;
	
	
	/**
	 * The client registry.
	 */
	private final ReadOnlyClientRegistry clientRegistry;
	
	
	/**
	 * The ID token issue event listener, {@code null} if none.
	 *
	 * @see #setIDTokenIssueEventListener
	 */
	@Nullable
	private IDTokenIssueEventListener eventListener;
	
	
	/**
	 * The ID token issue event rate meter.
	 */
	private final Meter idTokenIssues = new Meter();
	
	
	/**
	 * Creates a new ID token factory.
	 *
	 * @param opMetadataFactory The OpenID Provider (OP) metadata
	 *                          factory. Must not be {@code null}.
	 * @param clientRegistry    The client registry. Must not be
	 *                          {@code null}.
	 * @param jwtFacility       The JWT facility. Must not be
	 *                          {@code null}.
	 * @param claimsSource      The advanced claims source. Must not be
	 *                          {@code null}.
	 */
	public IDTokenFactory(final ProviderMetadataFactory opMetadataFactory,
			      final ReadOnlyClientRegistry clientRegistry,
			      final JWTFacility jwtFacility,
			      final AdvancedClaimsSource claimsSource) {
		
		this.opMetadataFactory = Objects.requireNonNull(opMetadataFactory);
		this.clientRegistry = Objects.requireNonNull(clientRegistry);
		this.jwtFacility = Objects.requireNonNull(jwtFacility);
		this.claimsSource = Objects.requireNonNull(claimsSource);
		
		// The meter is registered under a fixed name, so each new factory instance registers
		// against the same "op.idTokenIssues" key.
		MonitorRegistries.register("op.idTokenIssues",
			idTokenIssues);
	}
	
	
	/**
	 * Sets the ID token issue event listener.
	 *
	 * @param listener The listener, {@code null} if no listener shall
	 *                 be notified.
	 */
	public void setIDTokenIssueEventListener(@Nullable final IDTokenIssueEventListener listener) {
		
		eventListener = listener;
	}
	
	
	/**
	 * Gets the JWT facility in use.
	 *
	 * @return The JWT facility.
	 */
	public JWTFacility getJWTFacility() {
		
		return jwtFacility;
	}
	
	
	/**
	 * Gets the advanced claims source.
	 *
	 * @return The advanced claims source.
	 */
	public AdvancedClaimsSource getAdvancedClaimsSource() {
		
		return claimsSource;
	}
	
	
	/**
	 * The lifetime is in seconds and is scaled to milliseconds in long arithmetic. For example, a
	 * now of 1,000,000 ms and a lifetime of 600 give 1,600,000 ms. Using 1000L keeps a large
	 * lifetime from overflowing int multiplication.
	 */
	static Date computeExpirationDate(final Date dateNow, final long lifetime) {
		
		return new Date(dateNow.getTime() + 1000L * lifetime);
	}
	
	
	/**
	 * Creates an ID token claims spec from the specified context.
	 * The resulting spec is not ready until
	 * {@link #createIDTokenClaimsSet(OIDCClientInformation, IDTokenClaimsSpec, Supplier, Supplier, Scope, TenantContext)} is performed on
	 * the spec.
	 *
	 * @param clientInfo           The client information. Not
	 *                             {@code null}.
	 * @param subjectSID           The OP session ID (SID) of the
	 *                             authenticated subject. May be
	 *                             {@code null} if claims source errors
	 *                             are ignored and neither front- nor
	 *                             back-channel logout is requested.
	 * @param subjectAuth          The authenticated subject. Not
	 *                             {@code null}.
	 * @param impersonatedSubject  The impersonated subject for an access
	 *                             token obtained via the token exchange
	 *                             grant, {@code null} if not specified.
	 * @param idTokenLifetime      The lifetime, in seconds, of the ID
	 *                             token to be issued, to override the
	 *                             default, zero or negative to use the
	 *                             default.
	 * @param includeAuthTime      If {@code true} the ID token
	 *                             {@code auth_time} claim will be
	 *                             included, else not. Note that the
	 *                             claim may still be included if the
	 *                             client requires it.
	 * @param webSessionBootstrap  {@code true} if the {@code wsb}
	 *                             claim must be added to the ID token,
	 *                             {@code false} if not.
	 * @param state                The optional state parameter, for a
	 *                             response with the implicit flow,
	 *                             {@code null} if not specified.
	 * @param nonce                The required nonce parameter, for a
	 *                             response with the implicit flow,
	 *                             {@code null} if not specified.
	 * @param code                 The optional authorisation code for
	 *                             a response with the implicit flow,
	 *                             {@code null} if not specified.
	 * @param accessToken          The optional access token for a
	 *                             response with the implicit flow,
	 *                             {@code null} if not specified.
	 * @param additionalClaimNames The names of the additional claims
	 *                             to be added to the ID token by the
	 *                             advanced claims source,
	 *                             {@code null} if none.
	 * @param claimsLocales        The ordered preference list of
	 *                             locales for the values returned for
	 *                             all string-type individual claims of
	 *                             the ID token or those from
	 *                             {@code #additionalClaims}, {@code null}
	 *                             if not specified.
	 * @param customClaims         Optional additional custom ID token
	 *                             claims, {@code null} if none.
	 * @param claimsData           Claims meta-data, {@code null} if
	 *                             not specified.
	 * @param tenantCtx            The OP tenant context. Must not be
	 *                             {@code null}.
	 *
	 * @return The resulting ID token claims spec.
	 *
	 * @throws ClientMetadataConflictException If the client metadata
	 *                                         is invalid or the
	 *                                         request resulted in a
	 *                                         client metadata
	 *                                         conflict.
	 */
	public IDTokenClaimsSpec createIDTokenClaimsSpec(final OIDCClientInformation clientInfo,
							 @Nullable final SID subjectSID,
							 final SubjectAuthentication subjectAuth,
							 @Nullable final Subject impersonatedSubject,
							 final long idTokenLifetime,
							 final boolean includeAuthTime,
							 final boolean webSessionBootstrap,
							 @Nullable final State state,
							 @Nullable final Nonce nonce,
							 @Nullable final AuthorizationCode code,
							 @Nullable final AccessToken accessToken,
							 @Nullable final Set<String> additionalClaimNames,
							 @Nullable final List<LangTag> claimsLocales,
							 @Nullable final JSONObject customClaims,
							 @Nullable final JSONObject claimsData,
							 final TenantContext tenantCtx)
		throws ClientMetadataConflictException {
		
		IDTokenConfiguration config = IDTokenConfiguration.from(tenantCtx);
		
		// Compose the OP metadata
		OIDCProviderMetadata opMetadata = opMetadataFactory.compose(tenantCtx);
		
		// Resolve JWS algorithm
		var jwsAlg = new IDTokenAlgorithmResolver(opMetadata).resolveJWSAlg(clientInfo);
		
		// Generate ID token
		Date dateNow = new Date();
		
		// Zero or negative lifetimes fall back to the tenant default, so an override can only
		// lengthen or shorten a positive value and never disable expiry.
		long lifetime = idTokenLifetime > 0 ? idTokenLifetime : config.defaultLifetime;
		Date expDate = computeExpirationDate(dateNow, lifetime);
		
		// With token exchange impersonation the impersonated subject becomes "sub" and the
		// authenticated subject moves into "act". Without it, "sub" is the authenticated subject.
		Subject subject = impersonatedSubject == null ? subjectAuth.getSubject() : impersonatedSubject;
		
		// The subject is encoded per client metadata, so the same user may appear under different
		// "sub" values for different clients. The audience is only this client.
		IDTokenClaimsSet claimsSet = new IDTokenClaimsSet(
			tenantCtx.getIssuer(),
			SubjectCodec.encode(subject, clientInfo.getOIDCMetadata(), tenantCtx),
			new Audience(clientInfo.getID().getValue()).toSingleAudienceList(),
			expDate,
			dateNow);
		
		if (impersonatedSubject != null) {
			// Include the "act" claim
			claimsSet.setClaim("act", new Actor(
				SubjectCodec.encode(subjectAuth.getSubject(), clientInfo.getOIDCMetadata(), tenantCtx)
			).toJSONObject());
			
			ProviderLoggers.AUTHZ.info("[OP1103]{} Created impersonated ID token spec: sub={} act.sub={} client_id={}", LogUtils.log(tenantCtx), impersonatedSubject, subjectAuth.getSubject(), LogSanitizer.sanitize(clientInfo.getID()));
		}
		
		claimsSet.setACR(subjectAuth.getACR());
		claimsSet.setAMR(subjectAuth.getAMRList());
		
		claimsSet.setNonce(nonce);
		
		if (config.includeJWTID) {
			JWTID jti = new JWTID(8);
			claimsSet.setClaim("jti", jti.getValue());
		}
		
		// For EdDSA the Ed25519 curve is assumed for computing the hashes
		Set<Curve> jwsCurves;
		// EdDSA maps to more than one curve, so Ed25519 is fixed here so that the hash claims
		// below get a single curve to compute with.
		if (JWSAlgorithm.EdDSA.equals(jwsAlg)) {
			jwsCurves = Collections.singleton(Curve.Ed25519);
		} else {
			jwsCurves = Curve.forJWSAlgorithm(jwsAlg);
		}
		
		// The curve is passed on only when the algorithm maps to exactly one curve. Otherwise it
		// is null and the hashes are computed from the JWS algorithm alone.
		Curve crv = (jwsCurves != null && jwsCurves.size() == 1) ? jwsCurves.iterator().next() : null;
		
		// The state hash is added only when both the configuration enables it and a state was
		// given. The code and access token hashes below depend only on their inputs being present.
		if (config.includeStateHash && state != null) {
			StateHash stateHash = StateHash.compute(state, jwsAlg, crv);
			claimsSet.setStateHash(stateHash);
		}
		
		if (code != null) {
			CodeHash codeHash = CodeHash.compute(code, jwsAlg, crv);
			claimsSet.setCodeHash(codeHash);
		}
		
		if (accessToken != null) {
			AccessTokenHash tokenHash = AccessTokenHash.compute(accessToken, jwsAlg, crv);
			claimsSet.setAccessTokenHash(tokenHash);
		}
		
		// The client's registered requirement forces auth_time even when the caller passed false.
		if (includeAuthTime || clientInfo.getOIDCMetadata().requiresAuthTime()) {
			claimsSet.setAuthenticationTime(Date.from(subjectAuth.getTime()));
		}
		
		if (webSessionBootstrap) {
			claimsSet.setClaim("wsb", true);
		}
		
		// A session ID is added only when an SID exists and the client registered for front- or
		// back-channel logout. A null SID silently omits "sid" even for such clients.
		if (subjectSID != null && (
			clientInfo.getOIDCMetadata().requiresFrontChannelLogoutSession() ||
			clientInfo.getOIDCMetadata().requiresBackChannelLogoutSession()
		)) {
			claimsSet.setSessionID(
				SessionIDGenerator.generate(clientInfo.getID(), subjectSID));
		}
		
		// Custom claims are applied last, so a key equal to a standard claim set above replaces
		// that claim's value.
		if (MapUtils.isNotEmpty(customClaims)) {
			for (Map.Entry<String,Object> en: customClaims.entrySet()) {
				claimsSet.setClaim(en.getKey(), en.getValue());
			}
		}
		
		return new IDTokenClaimsSpec(claimsSet, additionalClaimNames, claimsLocales, claimsData);
	}
	
	
	/**
	 * Creates the final ID token claims set from the specified spec and
	 * advanced claims source retrieval.
	 *
	 * @param clientInfo             The client information. Not
	 *                               {@code null}.
	 * @param spec                   The ID token claims spec. Must not
	 *                               be {@code null}.
	 * @param subjectSessionIDSupplier
	 *                               Supplier for the SID of the
	 *                               subject authentication session, or
	 *                               {@code null} for none. Not
	 *                               {@code null}.
	 * @param subjectSessionSupplier Supplier for the subject session,
	 *                               or {@code null} for none. Not
	 *                               {@code null}.
	 * @param consentedScope         The OAuth 2.0 scope consented by
	 *                               the user, or {@code null}.
	 * @param tenantCtx              The OP tenant context. Must not be
	 *                               {@code null}.
	 *
	 * @return The final ID token claims set.
	 */
	public IDTokenClaimsSet createIDTokenClaimsSet(final OIDCClientInformation clientInfo,
						       final IDTokenClaimsSpec spec,
						       final Supplier<SID> subjectSessionIDSupplier,
						       final Supplier<SubjectSession> subjectSessionSupplier,
						       @Nullable final Scope consentedScope,
						       final TenantContext tenantCtx) {
	
		// This finishes a spec from createIDTokenClaimsSpec. Sourced claims are merged into the
		// spec's claims set itself, not into a copy.
		final IDTokenClaimsSet claimsSet = spec.getReadyClaims();
		
		// Additional claims?
		if (CollectionUtils.isNotEmpty(spec.getClaimsToSource())) {
			
			try {
				// The claims are fetched for the encoded "sub" already in the claims set, which
				// for impersonation is the impersonated subject.
				UserInfo userInfo = claimsSource.getClaims(
					claimsSet.getSubject(),
					spec.getClaimsToSource(),
					spec.getClaimsToSourceLocales(),
					new ClaimsRequestContext(
						clientInfo.getID(),
						() -> clientInfo,
						clientRegistry,
						ClaimsTransport.ID_TOKEN,
						spec.getClaimsData(),
						null,
						null,
						subjectSessionIDSupplier,
						subjectSessionSupplier,
						consentedScope,
						tenantCtx));
				
				// Sourced claims are put over the existing ones, so a source returning "sub",
				// "iss" or "aud" replaces the values set earlier.
				if (userInfo != null) {
					// Add claims
					claimsSet.putAll(userInfo);
				}
				
			} catch (final Exception e) {

				String msg = "Couldn't retrieve UserInfo claims for subject " + claimsSet.getSubject() + ": " + e.getMessage();

				ProviderLoggers.AUTHZ.error("[OP1101]{} {}", LogUtils.log(tenantCtx), msg, e);

				// When errors are ignored, the token is still issued without the additional
				// claims. Otherwise issuance fails with a ProviderException.
				if (! IDTokenConfiguration.from(tenantCtx).ignoreClaimsSourceErrors) {
					throw new ProviderException(msg, e);
				}
			}
		}
		
		// Suppliers defer building the JSON string until trace logging is actually enabled.
		ProviderLoggers.AUTHZ.trace("[OP1102]{} ID token claims set: {}", () -> LogUtils.log(tenantCtx), claimsSet.toJSONObject()::toJSONString);
		
		return claimsSet;
	}
	
	
	/**
	 * Creates a new ID token claims set from the specified request
	 * context.
	 *
	 * @param clientInfo           The client information. Not
	 *                             {@code null}.
	 * @param subjectSID           The OP session ID (SID) of the
	 *                             authenticated subject. May be
	 *                             {@code null} if claims source errors
	 *                             are ignored and neither front- nor
	 *                             back-channel logout is requested.
	 * @param subjectAuth          The authenticated subject. Not
	 *                             {@code null}.
	 * @param impersonatedSubject  The impersonated subject for an access
	 *                             token obtained via the token exchange
	 *                             grant, {@code null} if not specified.
	 * @param idTokenLifetime      The lifetime, in seconds, of the ID
	 *                             token to be issued, to override the
	 *                             default, zero or negative to use the
	 *                             default.
	 * @param includeAuthTime      If {@code true} the ID token
	 *                             {@code auth_time} claim will be
	 *                             included, else not. Note that the
	 *                             claim may still be included if the
	 *                             client requires it.
	 * @param webSessionBootstrap  {@code true} if the {@code wsb}
	 *                             claim must be added to the ID token,
	 *                             {@code false} if not.
	 * @param state                The optional state parameter, for a
	 *                             response with the implicit flow,
	 *                             {@code null} if not specified.
	 * @param nonce                The required nonce parameter, for a
	 *                             response with the implicit flow,
	 *                             {@code null} if not specified.
	 * @param code                 The optional authorisation code for
	 *                             a response with the implicit flow,
	 *                             {@code null} if not specified.
	 * @param accessToken          The optional access token for a
	 *                             response with the implicit flow,
	 *                             {@code null} if not specified.
	 * @param additionalClaimNames The names of the additional claims
	 *                             to be added to the ID token by the
	 *                             advanced claims source, {@code null}
	 *                             if none.
	 * @param claimsLocales        The ordered preference list of
	 *                             locales for the values returned for
	 *                             all string-type individual claims of
	 *                             the ID token or those from
	 *                             {@code #additionalClaims}, {@code null}
	 *                             if not specified.
	 * @param customClaims         Optional additional custom ID token
	 *                             claims, {@code null} if none.
	 * @param claimsData           Claims meta-data, {@code null} if
	 *                             not specified.
	 * @param subjectSession       The session tied to
	 *                             {@code subjectSID}, {@code null} if
	 *                             none.
	 * @param consentedScope       The OAuth 2.0 scope consented by the
	 *                             user, or {@code null}.
	 * @param tenantCtx            The OP tenant context. Must not be
	 *                             {@code null}.
	 *
	 * @return The ID token claims set.
	 *
	 * @throws ClientMetadataConflictException If the client metadata
	 *                                         is invalid or the
	 *                                         request resulted in a
	 *                                         client metadata
	 *                                         conflict.
	 */
	public IDTokenClaimsSet createIDTokenClaimsSet(final OIDCClientInformation clientInfo,
						       @Nullable final SID subjectSID,
						       final SubjectAuthentication subjectAuth,
						       @Nullable final Subject impersonatedSubject,
						       final long idTokenLifetime,
						       final boolean includeAuthTime,
						       final boolean webSessionBootstrap,
						       @Nullable final State state,
						       @Nullable final Nonce nonce,
						       @Nullable final AuthorizationCode code,
						       @Nullable final AccessToken accessToken,
						       @Nullable final Set<String> additionalClaimNames,
						       @Nullable final List<LangTag> claimsLocales,
						       @Nullable final JSONObject customClaims,
						       @Nullable final JSONObject claimsData,
						       @Nullable final SubjectSession subjectSession,
						       @Nullable final Scope consentedScope,
						       final TenantContext tenantCtx)
		throws ClientMetadataConflictException {

		IDTokenClaimsSpec spec = createIDTokenClaimsSpec(
			clientInfo,
			subjectSID,
			subjectAuth,
			impersonatedSubject,
			idTokenLifetime,
			includeAuthTime,
			webSessionBootstrap,
			state,
			nonce,
			code,
			accessToken,
			additionalClaimNames,
			claimsLocales,
			customClaims,
			claimsData,
			tenantCtx
		);
		
		// The single-shot variant wraps already-known values in constant suppliers to reuse the
		// two-step path.
		return createIDTokenClaimsSet(
			clientInfo,
			spec,
			() -> subjectSID,
			() -> subjectSession,
			consentedScope,
			tenantCtx
		);
	}
	
	
	/**
	 * Creates an ID token.
	 *
	 * @param claimsSet    The claims set of the ID token to create.
	 *                     Not {@code null}.
	 * @param localSubject The local subject of the ID token, may be
	 *                     {@code null} if unspecified. Required for
	 *                     events.
	 * @param clientInfo   The client information. Not {@code null}.
	 * @param tenantCtx    The OP tenant context. Must not be
	 *                     {@code null}.
	 *
	 * @return The ID token.
	 *
	 * @throws ClientMetadataConflictException If the client metadata
	 *                                         is invalid or the
	 *                                         request resulted in a
	 *                                         client metadata
	 *                                         conflict.
	 */
	public JWT createIDToken(final IDTokenClaimsSet claimsSet, final Subject localSubject, final OIDCClientInformation clientInfo, final TenantContext tenantCtx)
		throws ClientMetadataConflictException {
		
		JWTClaimsSet jwtClaimsSet;
		
		try {
			// A round trip through JSON converts the OIDC claims set into the generic JWT claims
			// set needed for minting and for the event.
			jwtClaimsSet = JWTClaimsSet.parse(JSON.toJSON(claimsSet.toJSONObject()));
			
		} catch (ParseException e) {
		
			throw new ProviderException(
				"Couldn't convert ID token claims set to JWT claims set: " + e.getMessage() + ": " + claimsSet.toJSONString(),
				e);
		}
		
		// The listener is notified before the token is minted, so it also sees claims for a token
		// whose minting later fails.
		if (eventListener != null) {
			// Fire ID token issue event
			eventListener.idTokenIssued(new IDTokenIssueEvent(this, jwtClaimsSet, localSubject), new EventContext() {
				@Override
				public Issuer getIssuer() {
					return tenantCtx.getIssuer();
				}
			
				@Override
				public OIDCClientInformation getOIDCClientInformation() {
					return clientInfo;
				}
			
				@Override
				public JWTSigner getJWTSigner() {
					return new ConfiguredJWTSigner(tenantCtx);
				}
			});
		}
		
		// Issues are counted before minting, so the meter includes mint attempts that throw.
		idTokenIssues.mark();
		
		IDTokenConfiguration config = IDTokenConfiguration.from(tenantCtx);
		
		// Generate the ID token
		return jwtFacility.mintJWT(jwtClaimsSet, config.jwtType, config.includeX5C, clientInfo, new IDTokenAlgorithmResolver(opMetadataFactory.compose(tenantCtx)), tenantCtx);
	}
	
	
	/**
	 * ID token validation. The JWT signature or encryption is
	 * verified with the key sources configured for the OP.
	 *
	 * <ul>
	 *     <li>Rejects {@link JWSAlgorithm.Family#HMAC_SHA HMAC}-protected
	 *         and {@link Algorithm#NONE unsecured} tokens.
	 *     <li>Decrypts any embedded encrypted JWT.
	 *     <li>Ensures that the {@code alg} header parameter matches the
	 *         resolved ID token JWS algorithm.
	 *     <li>Verifies the signature.
	 *     <li>Ensures that the token issuer claim equals the expected
	 *         value.
	 * </ul>
	 *
	 * @param idToken            The ID token to validate. Must be of
	 *                           type {@link SignedJWT signed JWT} or
	 *                           {@link EncryptedJWT encrypted JWT}.
	 *                           Must not be {@code null}.
	 * @param clientInfoSupplier The client information supplier. Not
	 *                           {@code null}. Can be lazy loading.
	 * @param tenantCtx          The OP tenant context. Must not be
	 *                           {@code null}.
	 *
	 * @return The ID token claims set.
	 *
	 * @throws BadJWTException                 If the ID token is
	 *                                         plain, HMAC protected,
	 *                                         the signature or
	 *                                         algorithm invalid, or
	 *                                         the decryption fails.
	 * @throws ClientMetadataConflictException If the client metadata
	 *                                         is invalid or the
	 *                                         request resulted in a
	 *                                         client metadata
	 *                                         conflict.
	 * @throws GeneralException                If the issuer
	 *                                         verification fails.
	 */
	@Override
	public IDTokenClaimsSet validateIDToken(final JWT idToken,
						final OIDCClientInformationSupplier clientInfoSupplier,
						final TenantContext tenantCtx)
		throws BadJWTException, ClientMetadataConflictException, GeneralException {
		
		if (idToken instanceof PlainJWT) {
			
			// Do not accept plain ID tokens!
			throw new BadJWTException("Plain (alg=none) ID tokens are always deemed invalid");
		}
		
		SignedJWT signedIDToken;
		
		if (idToken instanceof SignedJWT) {
			
			signedIDToken = (SignedJWT) idToken;
			
		} else if (idToken instanceof EncryptedJWT) {
			
			// Decrypt first
			EncryptedJWT encryptedJWT = (EncryptedJWT) idToken;
			
			// Only nested JWTs are accepted. The decrypted payload must itself be a signed JWT,
			// checked below.
			if (! "JWT".equalsIgnoreCase(encryptedJWT.getHeader().getContentType())) {
				throw new BadJWTException("Cannot decrypt ID token: The JWT content type (cty) header must be set to \"JWT\"");
			}
			
			// A symmetric JWE key derives from the client secret, so the client must be known
			// before decryption. A supplier that needs the claims first cannot work here.
			if (JWEAlgorithm.Family.SYMMETRIC.contains(encryptedJWT.getHeader().getAlgorithm())) {
				
				// Symmetric encryption
				
				if (clientInfoSupplier.requiresIDTokenClaimsSet()) {
					// Need to know client_id before we can decrypt
					throw new BadJWTException("Cannot decrypt symmetrically encrypted ID token: A client_id must be supplied");
				}
				
				// Get client secret
				Secret clientSecret = clientInfoSupplier.get().getSecret();
				if (clientSecret == null || clientSecret.expired()) {
					throw new BadJWTException("Cannot decrypt symmetrically encrypted ID token: The client has no client_secret, or its client_secret has expired");
				}
				
				jwtFacility.decryptJWTSymmetric(encryptedJWT, clientSecret);
				
			} else if (JWEAlgorithm.Family.ASYMMETRIC.contains(encryptedJWT.getHeader().getAlgorithm())) {
				
				// Asymmetric/public key encryption
				jwtFacility.decryptJWTAsymmetric(encryptedJWT, tenantCtx);
				
			} else {
				// Not supported
				throw new BadJWTException("Unsupported JWE algorithm: " + encryptedJWT.getHeader().getAlgorithm());
			}
			
			// Both decrypt calls are expected to leave the object decrypted or to throw.
			assert JWEObject.State.DECRYPTED.equals(encryptedJWT.getState());
			
			signedIDToken = encryptedJWT.getPayload().toSignedJWT();
			
			if (signedIDToken == null) {
				throw new BadJWTException("Invalid ID token: Invalid encrypted JWT payload");
			}
			
		} else {
			
			// Should not have come here
			throw new ProviderException("Assertion error");
		}
		
		// Do not permit HMAC signed ID tokens!
		if (JWSAlgorithm.Family.HMAC_SHA.contains(signedIDToken.getHeader().getAlgorithm())) {
			// HMAC tokens are rejected even after successful decryption, so an HS* inner signature
			// never reaches verification.
			throw new BadJWTException("HMAC secured (alg=HS*) ID tokens are always deemed invalid");
		}
		
		IDTokenClaimsSet claimsSet = null;
		
		// When the client is identified from the token, claims are parsed before signature
		// verification. They must not be trusted until the checks below pass.
		if (clientInfoSupplier.requiresIDTokenClaimsSet()) {
			
			// The client must be resolved before the JWT signature can be
			// verified, so the claims are extracted unverified
			claimsSet = parseIDTokenClaimsSet(signedIDToken);
			
			// Resolve the client from the unverified claims
			clientInfoSupplier.resolveWithIDTokenClaimsSet(claimsSet, tenantCtx);
		}
		
		// Get the expected JWS algorithm from the client metadata
		JWSAlgorithm expectedJWSAlg = new IDTokenAlgorithmResolver(opMetadataFactory.compose(tenantCtx)).resolveJWSAlg(clientInfoSupplier.get());
		
		Algorithm alg = signedIDToken.getHeader().getAlgorithm();
		
		// The header alg must equal the algorithm the client is registered for, which prevents a
		// token from being verified under a different algorithm.
		if (! expectedJWSAlg.equals(alg)) {
			throw new BadJWTException("Unexpected ID token JWS algorithm " + alg + ", the client " + clientInfoSupplier.get().getID() + " is registered for " + expectedJWSAlg);
		}
		
		// Verify the ID token signature
		boolean validSignature = jwtFacility.verifyJWT(signedIDToken, clientInfoSupplier.get(), tenantCtx);
		
		if (! validSignature) {
			throw new BadJWTException("Invalid ID token signature");
		}
		
		if (claimsSet == null) {
			// The claims haven't been unpacked yet
			claimsSet = parseIDTokenClaimsSet(signedIDToken);
		}
		
		// Check issuer
		if (! tenantCtx.getIssuer().equals(claimsSet.getIssuer())) {
			throw new GeneralException("Unexpected ID token issuer: " + claimsSet.getIssuer());
		}
		
		return claimsSet;
	}
	
	
	/**
	 * Validates the specified ID token hint. The JWT signature is
	 * verified with the key sources configured for the OP.
	 *
	 * @param idTokenHint        The ID token hint. Must be of type
	 *                           {@link SignedJWT signed JWT} or
	 *                           {@link EncryptedJWT encrypted JWT}.
	 *                           Must not be {@code null}.
	 * @param clientInfoSupplier The client information supplier. Must
	 *                           support providing the client
	 *                           credentials needed to validate an ID
	 *                           token hint without previous knowledge
	 *                           on the client.
	 * @param tenantCtx          The OP tenant context. Must not be
	 *                           {@code null}.
	 *
	 * @return The hinted authenticated end-user subject and any
	 *         impersonated subject.
	 *
	 * @throws BadJWTException                 If the JWT is plain
	 *                                         (unsecured) or the
	 *                                         signature is invalid.
	 * @throws ClientMetadataConflictException If the client metadata is
	 *                                         invalid or the request
	 *                                         resulted in client
	 *                                         metadata conflict.
	 * @throws GeneralException                If the issuer or
	 *                                         audience verification
	 *                                         failed or the
	 *                                         {@code sub} claim was
	 *                                         invalid.
	 */
	@Override
	public HintedSubject validateIDTokenHint(final JWT idTokenHint,
						 final OIDCClientInformationSupplier clientInfoSupplier,
						 final TenantContext tenantCtx)
		throws BadJWTException, ClientMetadataConflictException, GeneralException {
		
		IDTokenClaimsSet idTokenClaimsSet = validateIDToken(idTokenHint, clientInfoSupplier, tenantCtx);
		
		// Check aud
		if (! idTokenClaimsSet.getAudience().contains(new Audience(clientInfoSupplier.get().getID()))) {
			throw new GeneralException("ID token audience doesn't contain expected client ID");
		}
		
		Subject authenticatedSubject;
		Subject impersonatedSubject;
		
		// A present "act" claim marks a token exchange token: the actor is the authenticated user
		// and "sub" is the impersonated one.
		if (idTokenClaimsSet.getClaim("act") != null) {
			
			// Token exchange
			
			Actor actor = Actor.parseTopLevel(idTokenClaimsSet.toJSONObject());
			
			authenticatedSubject = actor.getSubject();
			impersonatedSubject = idTokenClaimsSet.getSubject();
		
		} else {
			
			// Standard
			
			authenticatedSubject = idTokenClaimsSet.getSubject();
			impersonatedSubject = null;
		}

		OIDCClientMetadata clientMetadata = clientInfoSupplier.get().getOIDCMetadata();

		Subject decodedAuthenticatedSubject;
		
		try {
			// Pairwise subjects are decoded back to local subjects using the OP key set and the
			// client's metadata.
			decodedAuthenticatedSubject = SubjectCodec.decode(authenticatedSubject, clientMetadata, CachingJWKSetLoader.loadForOP(tenantCtx));
		} catch (InvalidPairwiseSubjectException e) {
			ProviderLoggers.MAIN.warn("[OP1104]{} Invalid pairwise ID token subject: client_id={}sub={} {}", tenantCtx.getIssuer(), clientInfoSupplier.get().getID(), authenticatedSubject, e.getMessage());
			throw new GeneralException("Invalid pairwise subject", e);
		}
		
		Subject decodedImpersonatedSubject;
		
		if (impersonatedSubject != null) {
			
			try {
				decodedImpersonatedSubject = SubjectCodec.decode(impersonatedSubject, clientInfoSupplier.get().getOIDCMetadata(), CachingJWKSetLoader.loadForOP(tenantCtx));
			} catch (InvalidPairwiseSubjectException e) {
				ProviderLoggers.MAIN.warn("[OP1105]{} Invalid pairwise ID token act subject: client_id={} sub={} {}", tenantCtx.getIssuer(), clientInfoSupplier.get().getID(), authenticatedSubject, e.getMessage());
				throw new GeneralException("Invalid pairwise actor subject", e);
			}
			
		} else {
			
			decodedImpersonatedSubject = null;
		}
		
		return new HintedSubject(decodedAuthenticatedSubject, decodedImpersonatedSubject);
	}
	
	
	/**
	 * Parses the claims from an ID token hint.
	 *
	 * @param idTokenHint The ID token hint. Must not be {@code null}.
	 *
	 * @return The ID token claims set.
	 *
	 * @throws BadJWTException If parsing or validation of the ID token
	 *                         claims set failed.
	 */
	private static IDTokenClaimsSet parseIDTokenClaimsSet(final JWT idTokenHint)
		throws BadJWTException {
		
		try {
			return new IDTokenClaimsSet(idTokenHint.getJWTClaimsSet());
			
		} catch (Exception e) {
		
			// Every parse failure, including claims missing from the required ID token set, is
			// reported as a BadJWTException.
			throw new BadJWTException("Couldn't parse JWT claims set of ID token: " + e.getMessage(), e);
		}
	}
}
