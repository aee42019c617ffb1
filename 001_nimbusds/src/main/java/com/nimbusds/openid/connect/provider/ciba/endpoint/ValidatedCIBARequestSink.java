package com.nimbusds.openid.connect.provider.ciba.endpoint;

import com.nimbusds.common.id.SID;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.ciba.CIBARequest;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.tenants.manager.TenantContext;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Sink for a validated CIBA authentication request.
 */
public interface ValidatedCIBARequestSink {
	

	/**
	 * This method is invoked when a CIBA request has been validated and
	 * is ready for further processing.
	 *
	 * @param requestJWT          The signed request JWT.
	 * @param expiresIn           The server validated expiration time, in
	 *                            seconds.
	 * @param loginHintSubject    The subject hinted by the client for
	 *                            login. Must not be {@code null}.
	 * @param loginHintTokenSID   The subject session identifier in the
	 *                            login hint token, {@code null} if none.
	 * @param loginHintSessionSID The subject session hinted by the client
	 *                            via a login hint SID token, {@code null}
	 *                            if none.
	 * @param loginHintTokenData  The login hint SID token data,
	 *                            {@code null} if none.
	 * @param request             The CIBA request. Must not be
	 *                            {@code null}.
	 * @param clientInfo          The OIDC client information. Must not be
	 *                            {@code null}.
	 * @param tenantCtx           The tenant context. Must not be
	 *                            {@code null}.
	 *
	 * @throws GeneralException If the CIBA request is rejected.
	 */
	void accept(final SignedJWT requestJWT,
                final int expiresIn,
                final Subject loginHintSubject,
                final @Nullable SID loginHintTokenSID,
                final @Nullable SubjectSession loginHintSessionSID,
                final @Nullable JSONObject loginHintTokenData,
                final CIBARequest request,
                final OIDCClientInformation clientInfo,
                final TenantContext tenantCtx)
		throws GeneralException;
}
