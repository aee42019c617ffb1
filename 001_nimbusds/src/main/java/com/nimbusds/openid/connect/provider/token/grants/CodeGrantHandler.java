package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.IDTokenClaimsSpec;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.TokensMetadata;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.common.id.SID;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.clientauth.ClientType;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.spi.SPIConverters;
import com.nimbusds.openid.connect.provider.spi.events.SubjectAuthAndConsentEventListener;
import com.nimbusds.openid.connect.provider.sso.NativeClientGroupSSOAuthorizationCodeGrantHandler;
import com.nimbusds.openid.connect.provider.token.ExtractedTokenRequestParameters;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecret;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SessionQuotaException;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.sessionstore.impl.id.SIDGenerator;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The authorisation code grant handler:
 *
 * <ul>
 *     <li>{@code authorization_code}
 * </ul>
 */
@ThreadSafe
public class CodeGrantHandler extends SubjectSessionBasedGrantHandler<AuthorizationCodeGrant> {
	
	
	/**
	 * The HTTP 400 Bad Request token error response returned when the
	 * authorisation grant is invalid.
	 */
	public static final TokenErrorResponse INVALID_GRANT_RESPONSE = new TokenErrorResponse(OAuth2Error.INVALID_GRANT.setDescription("Invalid or expired authorization code, redirection URI mismatch, or PKCE verification failure"));


	/**
	 * Native client SSO handler.
	 */
	private final NativeClientGroupSSOAuthorizationCodeGrantHandler nativeSSOHandler;


	/**
	 * Creates a new authorisation code grant handler.
	 *
	 * @param authzStore       The OAuth 2.0 authorisation store. Must
	 *                         not be {@code null}.
	 * @param subjectSessionStore The subject session store. Must not be
	 *                         {@code null}.
	 * @param idTokenFactory   The ID Token factory. Must not be
	 *                         {@code null}.
	 * @param eventListener    The authentication and consent events
	 *                         listener, may be {@code null}.
	 */
	public CodeGrantHandler(final AuthorizationStore authzStore,
				final SubjectSessionStore subjectSessionStore,
				final IDTokenFactory idTokenFactory,
				final @Nullable SubjectAuthAndConsentEventListener eventListener) {
		super(authzStore, subjectSessionStore, idTokenFactory, eventListener);
		nativeSSOHandler = new NativeClientGroupSSOAuthorizationCodeGrantHandler(subjectSessionStore);
	}
	
	
	@Override
	public TokenResponse process(final AuthorizationCodeGrant grant,
				     final ExtractedTokenRequestParameters tokenRequestParams,
				     final ClientDetails clientDetails,
				     final RequestContext requestCtx) {

		// Holders for values the exchange callback sets; the lambda cannot assign local variables,
		// and these are read after exchange returns.
		final AtomicReference<Subject> localSubject = new AtomicReference<>();
		final AtomicReference<String> idTokenString = new AtomicReference<>();
		final AtomicReference<IDTokenClaimsSpec> idTokenClaimsSpec = new AtomicReference<>();
		final AtomicReference<Base64URL> webSIDKey = new AtomicReference<>();
		final AtomicReference<DeviceSecret> deviceSecret = new AtomicReference<>();

		// Token binding
		//
		// - mutual TLS certificate confirmation
		// - DPoP JWK thumbprint confirmation
		// - flag set for non-confidential clients
		Tokens tokens = getAuthorizationStore().exchange(clientDetails.getInfo().getID(), grant,
			new TokenBinding(requestCtx.getClientX509CertificateConfirmation(), requestCtx.getJWKThumbprintConfirmationForVerifiedDPoP(), ! ClientType.CONFIDENTIAL.equals(clientDetails.getType())),
			codeAuthZ -> {

				// The callback receives the code's authorisation record; it returns the session
				// key that the issued tokens are to be tied to.
				localSubject.set(codeAuthZ.getSubject());
				idTokenString.set(codeAuthZ.getIDTokenString());
				idTokenClaimsSpec.set(codeAuthZ.getIDTokenClaimsSpec());
				webSIDKey.set(codeAuthZ.getSubjectSIDKey());

				// A stored ID token string marks a web flow; claims spec without an ID token marks
				// a native app, which may join the web session's SSO group.
				if (idTokenString.get() != null) {
					// Web
					return webSIDKey.get();
				} else if (idTokenClaimsSpec.get() != null) {
					// Native

					try {
						// Looks up the web session with the same arguments the encoder context
						// uses later, so both see the same subject session.
						deviceSecret.set(nativeSSOHandler.handle(
							clientDetails.getInfo().getID(),
							codeAuthZ.getScope(),
							webSIDKey.get(),
							subjectSessionStore.get(webSIDKey.get(), SessionContext.WEB, true, requestCtx),
							tokenRequestParams.getDeviceSecret(), // optional
							requestCtx));
					} catch (SessionQuotaException e) {
						// The web and native client will still
						// be outside an SSO group

						ProviderLoggers.TOKEN.info("[OP6227]{} Native client group SSO failed: {}: sub={} client_id={}", LogUtils.log(requestCtx), e.getMessage(), localSubject.get(), clientDetails.getInfo().getID());

						// On quota failure tokens are still issued, bound to the web session, with
						// no device secret.
						return webSIDKey.get();
					}
					if (deviceSecret.get() != null) {
						// The device secret value is also a session ID, so its key ties the tokens
						// to the native session instead of the web one.
						return SIDGenerator.extractSIDKey(new SID(deviceSecret.get().getValue()));
					}
				}
				// Reached for web flows with neither value set, or when native SSO yields no
				// device secret.
				return webSIDKey.get();
			},
			new TokenEncoderSPIContext(clientDetails.getInfo(), () -> SPIConverters.toSPISubjectSession(subjectSessionStore.get(webSIDKey.get(),  SessionContext.WEB, true, requestCtx)), getAdvancedClaimsSource()),
			requestCtx);

		// All exchange failures share one fixed invalid_grant response, so the client cannot tell
		// which check failed.
		if (tokens == null) {
			return INVALID_GRANT_RESPONSE;
		}

		// Records the web session key even when the tokens were bound to a native session key
		// inside the callback.
		TokensMetadata.setSubjectSIDKey(tokens, webSIDKey.get());

		return completeProcess(clientDetails, tokens, deviceSecret.get(), requestCtx);
	}


	/**
	 * Revokes the specified authorisation code.
	 *
	 * @param codeGrant  The authorisation code grant. Must not be
	 *                   {@code null}.
	 * @param tenantCtx  The tenant information. Must not be
	 *                   {@code null}.
	 *
	 * @return {@code true} on code revocation, {@code false} if the
	 *         code was not found or has already been revoked.
	 */
	public boolean revokeAuthorizationCode(final AuthorizationCodeGrant codeGrant, final TenantContext tenantCtx) {

		// A non-null result from the store means a code was found and revoked.
		return getAuthorizationStore().revokeAuthorizationCode(codeGrant.getAuthorizationCode(), tenantCtx) != null;
	}
}
