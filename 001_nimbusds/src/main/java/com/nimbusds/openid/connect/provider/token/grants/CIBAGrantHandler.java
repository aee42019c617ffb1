package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.ciba.CIBAGrant;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.spi.events.SubjectAuthAndConsentEventListener;
import com.nimbusds.openid.connect.provider.token.ExtractedTokenRequestParameters;
import com.nimbusds.sessionstore.SubjectSessionStore;

import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The CIBA grant handler.
 */
@ThreadSafe
public class CIBAGrantHandler extends SubjectSessionBasedGrantHandler<CIBAGrant> {
	
	
	/**
	 * Creates a new CIBA grant handler.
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
	public CIBAGrantHandler(final AuthorizationStore authzStore,
				final SubjectSessionStore subjectSessionStore,
				final IDTokenFactory idTokenFactory,
				final @Nullable SubjectAuthAndConsentEventListener eventListener) {
		super(authzStore, subjectSessionStore, idTokenFactory, eventListener);
	}
	
	
	@Override
	public TokenResponse process(final CIBAGrant grant,
				     final ExtractedTokenRequestParameters tokenRequestParams,
				     final ClientDetails clientDetails,
				     final RequestContext requestCtx) {

		// The token exchange is keyed on the authenticated client, so a grant issued to another
		// client cannot be redeemed here.
		ClientID clientID = clientDetails.getInfo().getID();

		// Receives the error when the exchange fails
		AtomicReference<ErrorObject> errorCapture = new AtomicReference<>();
		
		// The store reports failure by returning null and putting the reason into errorCapture,
		// instead of throwing. The binding flag is false here for all clients, unlike the code
		// grant handler.
		Tokens tokens = getAuthorizationStore().exchange(
			clientID,
			grant,
			errorCapture,
			new TokenBinding(requestCtx.getClientX509CertificateConfirmation(), requestCtx.getJWKThumbprintConfirmationForVerifiedDPoP(), false),
			new TokenEncoderSPIContext(clientDetails.getInfo(), getAdvancedClaimsSource()),
			requestCtx);
		
		// The error comes from the store, so the client sees the specific CIBA error it set rather
		// than a fixed message.
		if (tokens == null) {
			return new TokenErrorResponse(errorCapture.get());
		}
		
		// CIBA never issues a device secret, so null is passed.
		return completeProcess(clientDetails, tokens, null, requestCtx);
	}
}
