package com.nimbusds.openid.connect.provider.spi.xdevice;

import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.ciba.CIBARequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.provider.spi.InvocationContext;
import com.nimbusds.openid.connect.provider.spi.Lifecycle;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

/**
 * Service provider interface (SPI) for handling validated Client
 * Initiated Backchannel Authentication (CIBA) requests, for example by
 * notifying the authentication device of the subject. The result is
 * posted back to the server with the callback token. Implementations are
 * loaded with {@link java.util.ServiceLoader}; at most one may be
 * enabled.
 */
public interface CIBARequestHandler extends Lifecycle {


	/**
	 * Processes a validated CIBA request.
	 *
	 * @param callbackToken   The token for posting the authentication
	 *                        result back to the server. Must not be
	 *                        {@code null}.
	 * @param expiresIn       The lifetime of the request, in seconds.
	 * @param resolvedSubject The subject resolved from the request hint.
	 *                        Must not be {@code null}.
	 * @param cibaRequest     The CIBA request. Must not be
	 *                        {@code null}.
	 * @param hintCtx         The hint context. Must not be {@code null}.
	 * @param clientID        The ID of the requesting client. Must not
	 *                        be {@code null}.
	 * @param clientMetadata  The metadata of the client. Must not be
	 *                        {@code null}.
	 * @param sessionCtx      Loader of the subject sessions. Must not be
	 *                        {@code null}.
	 * @param invocationCtx   The invocation context. Must not be
	 *                        {@code null}.
	 *
	 * @throws GeneralException If the request is rejected; the error
	 *                          object is returned to the client.
	 */
	void process(final AccessToken callbackToken,
		     final int expiresIn,
		     final Subject resolvedSubject,
		     final CIBARequest cibaRequest,
		     final HintContext hintCtx,
		     final ClientID clientID,
		     final OIDCClientMetadata clientMetadata,
		     final SubjectSessionContext sessionCtx,
		     final InvocationContext invocationCtx)
		throws GeneralException;
}
