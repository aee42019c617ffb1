package com.nimbusds.openid.connect.provider.ciba.endpoint;

import com.nimbusds.common.id.SID;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.ciba.CIBARequest;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.spi.ExtendedServiceLoaderUtility;
import com.nimbusds.openid.connect.provider.spi.InitContext;
import com.nimbusds.openid.connect.provider.spi.SPIConverters;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSessionID;
import com.nimbusds.openid.connect.provider.spi.xdevice.CIBARequestHandler;
import com.nimbusds.openid.connect.provider.spi.xdevice.HintContext;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * CIBA request handler dispatcher. Invokes the optional {@link
 * CIBARequestHandler handler} plug-in.
 */
@ThreadSafe
public class CIBARequestHandlerDispatcher implements ValidatedCIBARequestSink {
	
	
	/**
	 * The subject session store.
	 */
	private final SubjectSessionStore sessionStore;
	
	
	/**
	 * The optional CIBA request handler.
	 */
	private final @Nullable CIBARequestHandler handler;
	
	
	/**
	 * Creates a new CIBA request handler dispatcher.
	 *
	 * @param initCtx      The initialisation context for the SPI
	 *                     plug-ins.
	 * @param sessionStore The subject session store.
	 */
	public CIBARequestHandlerDispatcher(final InitContext initCtx, final SubjectSessionStore sessionStore) {
		
		this.sessionStore = Objects.requireNonNull(sessionStore);

		// The handler may be null when no enabled plug-in is found; every use must check for that.
		handler = ExtendedServiceLoaderUtility.loadSingleEnabled(CIBARequestHandler.class, initCtx, "OP6750");
		
	}
	
	
	/**
	 * Gets the CIBA request handler plug-in.
	 *
	 * @return The CIBA request handler plug-in, {@code null} if not
	 *         applicable.
	 */
	public @Nullable CIBARequestHandler getHandler() {
		return handler;
	}
	
	
	@Override
	public void accept(final SignedJWT callbackToken,
			   final int expiresIn,
			   final Subject resolvedSubject,
			   final @Nullable SID niaSubjectSID,
			   final @Nullable SubjectSession niaSubjectSession,
			   final @Nullable JSONObject loginHintTokenData,
			   final CIBARequest cibaRequest,
			   final OIDCClientInformation clientInfo,
			   final TenantContext tenantCtx)
		throws GeneralException {
		
		// With no handler the request is logged at fatal level and silently dropped; the caller
		// still sees normal completion and gets no exception.
		if (handler == null) {
			ProviderLoggers.CIBA.fatal("[OP6751]{} CIBARequestHandler not provided", LogUtils.log(tenantCtx));
			return;
		}
		
		// The argument order must match CIBARequestHandler.process; the callback token is passed
		// as its serialised JWT wrapped as a bearer token.
		handler.process(
			// Callback token
			new BearerAccessToken(callbackToken.serialize()),
			expiresIn,
			// Resolved subject
			resolvedSubject,
			// CIBA request
			cibaRequest,
			// Login hint token context
			new HintContext() {
				@Override
				public @Nullable SubjectSessionID getLoginHintTokenSessionID() {
					// The session ID is exposed as a lambda over toString, so equality between
					// returned IDs depends on the SubjectSessionID implementation, not on the SID.
					return niaSubjectSID != null ? niaSubjectSID::toString : null;
				}
				
				public com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSession getLoginHintTokenSession() {
					// Unlike the other accessors this one may be called with a null session, and
					// the result then depends on how SPIConverters handles null.
					return SPIConverters.toSPISubjectSession(niaSubjectSession);
				}
				
				@Override
				public @Nullable JSONObject getLoginHintTokenData() {
					return loginHintTokenData;
				}
			},
			// Client ID
			clientInfo.getID(),
			// Client metadata
			clientInfo.getOIDCMetadata(),
			// Loader of the subject's NIA sessions
			() -> {
				// Sessions are loaded lazily, only if the handler calls the supplier, and a fresh
				// store lookup runs on every call.
				Map<SubjectSessionID,com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSession> map = new HashMap<>();
				sessionStore.get(
					resolvedSubject,
					SessionContext.NIA,
					(sid, subjectSession) -> map.put(sid::toString, SPIConverters.toSPISubjectSession(subjectSession)),
					tenantCtx
				);
				// The handler receives a read-only view; duplicate IDs from the store would
				// overwrite earlier entries.
				return Collections.unmodifiableMap(map);
			},
			
			// Pass the tenant context to the invoked SPI method to make it available
			// in case of downstream SPI chaining
			new InvocationWithTenantContext(tenantCtx));
		
		// The debug message is written only after process returns normally; a GeneralException
		// from the handler skips it.
		ProviderLoggers.CIBA.debug(
			"[OP6752]{} Dispatched CIBA request to CIBARequestHandler SPI: sub={} client_id={}",
			LogUtils.log(tenantCtx),
			resolvedSubject,
			clientInfo.getID()
		);
	}
}
