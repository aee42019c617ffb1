package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;

import java.net.URI;
import java.util.Date;
import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The provisioned credentials of a registered client: identifier and its
 * issue date, client configuration endpoint URI, registration access
 * token and optional secret.
 */
@Immutable
public final class ClientCredentials {
	
	
	/**
	 * The client identifier.
	 */
	private final ClientID id;
	
	
	/**
	 * The client identifier issue date.
	 */
	private final @Nullable Date idIssueDate;
	
	
	/**
	 * The client configuration endpoint URI.
	 */
	private final URI registrationURI;
	
	
	/**
	 * The registration access token.
	 */
	private final @Nullable BearerAccessToken registrationToken;
	
	
	/**
	 * The client secret, {@code null} if none.
	 */
	private final @Nullable Secret secret;
	
	
	/**
	 * Creates new client credentials.
	 *
	 * @param id                The client identifier. Must not be
	 *                          {@code null}.
	 * @param idIssueDate       The client identifier issue date,
	 *                          {@code null} if not specified.
	 * @param registrationURI   The client configuration endpoint URI.
	 *                          Must not be {@code null}.
	 * @param registrationToken The registration access token,
	 *                          {@code null} if none.
	 * @param secret            The client secret, {@code null} if none.
	 */
	public ClientCredentials(final ClientID id,
				 final @Nullable Date idIssueDate,
				 final URI registrationURI,
				 final @Nullable BearerAccessToken registrationToken,
				 final @Nullable Secret secret) {
		// The client ID and registration URI are required and fail here with a
		// NullPointerException.
		this.id = Objects.requireNonNull(id);
		this.idIssueDate = idIssueDate;
		this.registrationURI = Objects.requireNonNull(registrationURI);
		// The registration token and secret may be null. For example, a client may have no secret,
		// or may have been registered without issuing a registration token.
		this.registrationToken = registrationToken;
		this.secret = secret;
	}
	
	
	/**
	 * Returns the client identifier.
	 *
	 * @return The client identifier.
	 */
	public ClientID getID() {
		return id;
	}
	
	
	/**
	 * Returns the client identifier issue date.
	 *
	 * @return The issue date, {@code null} if not specified.
	 */
	public @Nullable Date getIDIssueDate() {
		return idIssueDate;
	}
	
	
	/**
	 * Returns the client configuration endpoint URI.
	 *
	 * @return The client configuration endpoint URI.
	 */
	public URI getRegistrationURI() {
		return registrationURI;
	}
	
	
	/**
	 * Returns the registration access token.
	 *
	 * @return The registration access token, {@code null} if none.
	 */
	public @Nullable BearerAccessToken getRegistrationToken() {
		return registrationToken;
	}
	
	
	/**
	 * Returns the client secret.
	 *
	 * @return The client secret, {@code null} if none.
	 */
	public @Nullable Secret getSecret() {
		return secret;
	}
}
