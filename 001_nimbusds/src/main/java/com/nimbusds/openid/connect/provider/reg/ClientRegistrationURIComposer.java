package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.net.URI;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Client registration URI composer.
 */
public interface ClientRegistrationURIComposer {
	
	
	/**
	 * Composes the URI to an OpenID client registered with the
	 * OpenID Provider (Client Configuration Endpoint URI).
	 *
	 * @param issuer   The OpenID Connect issuer. Must not be
	 *                 {@code null}.
	 * @param clientID The client ID. Must not be {@code null}.
	 *
	 * @return The URI.
	 */
	URI composeClientRegistrationURI(final Issuer issuer, final ClientID clientID);
	
	
	/**
	 * Recreates an OpenID client information object with an updated
	 * registered client URI.
	 *
	 * @param clientInfo The OpenID client information. May be
	 *                   {@code null}.
	 * @param issuer     The issuer to recreate the URI part. Must not be
	 *                   {@code null}.
	 *
	 * @return The updated client information, {@code null} if none.
	 */
	default @Nullable OIDCClientInformation recreateURI(@Nullable final OIDCClientInformation clientInfo,
							    final Issuer issuer) {
		
		// A null client passes through as null so callers need not check first.
		if (clientInfo == null) {
			return null;
		}
		
		// Only the registration URI changes; ID, issue date, metadata, secret and registration
		// token are copied over.
		URI registrationURI = composeClientRegistrationURI(issuer, clientInfo.getID());
		
		return new OIDCClientInformation(clientInfo.getID(), clientInfo.getIDIssueDate(),
			clientInfo.getOIDCMetadata(), clientInfo.getSecret(),
			registrationURI, clientInfo.getRegistrationAccessToken());
	}
}
