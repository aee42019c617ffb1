package com.nimbusds.openid.connect.provider.authz;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.net.URI;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Extension of exception for general OAuth 2.0 authorisation errors with
 * included client metadata.
 */
public class GeneralExceptionWithClientInfo extends GeneralException {


	/**
	 * The client information.
	 */
	private final OIDCClientInformation clientInfo;


	/**
	 * Creates a new exception for a general OAuth 2.0 authorisation
	 * error with included client metadata.
	 *
	 * @param message       The exception message, {@code null} if not
	 *                      specified.
	 * @param error         The error object. Must not be {@code null}.
	 * @param clientInfo    The client metadata. Must not be
	 *                      {@code null}.
	 * @param redirectURI   The redirection URI. Must not be
	 *                      {@code null}.
	 * @param responseMode  The response mode. Must not be
	 *                      {@code null}.
	 * @param state         The state, {@code null} if not specified.
	 */
	public GeneralExceptionWithClientInfo(final @Nullable String message,
					      final ErrorObject error,
					      final OIDCClientInformation clientInfo,
					      final URI redirectURI,
					      final @Nullable ResponseMode responseMode,
					      final @Nullable State state) {

		// The super call must come first, so clientInfo is dereferenced before any check. A null
		// clientInfo fails here with a NullPointerException.
		super(message, error, clientInfo.getID(), redirectURI, responseMode, state);

		// These assertions run only when assertions are enabled.
		assert error != null;
		assert redirectURI != null;
		assert responseMode != null;

		this.clientInfo = clientInfo;
	}


	/**
	 * Gets the OIDC client information.
	 *
	 * @return The OIDC client information.
	 */
	public OIDCClientInformation getOIDCClientInformation() {

		return clientInfo;
	}
}
