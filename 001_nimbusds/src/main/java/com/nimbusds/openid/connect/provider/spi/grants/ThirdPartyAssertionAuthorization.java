package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;

import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorisation produced by a handler of a self-issued or third-party
 * issued assertion grant, which names the client that the tokens are
 * issued to.
 */
@Immutable
public class ThirdPartyAssertionAuthorization extends SubjectAuthorization {


	/**
	 * The client ID.
	 */
	private final ClientID clientID;


	/**
	 * Creates a new third-party assertion authorisation.
	 *
	 * @param subject         The subject. Must not be {@code null}.
	 * @param clientID        The ID of the client that the tokens are
	 *                        issued to. Must not be {@code null}.
	 * @param scope           The authorised scope. Must not be
	 *                        {@code null}.
	 * @param accessTokenSpec The access token specification. Must not
	 *                        be {@code null}.
	 * @param idTokenSpec     The ID token specification. Must not be
	 *                        {@code null}.
	 * @param claimsSpec      The claims specification. Must not be
	 *                        {@code null}.
	 * @param data            Additional data to store with the
	 *                        authorisation, {@code null} if none.
	 */
	public ThirdPartyAssertionAuthorization(final Subject subject,
						final ClientID clientID,
						final Scope scope,
						final AccessTokenSpec accessTokenSpec,
						final IDTokenSpec idTokenSpec,
						final ClaimsSpec claimsSpec,
						final @Nullable JSONObject data) {

		// Java requires the superclass constructor to run first, so the subject, scope and token
		// specifications go there before the client ID is checked.
		super(subject, scope, accessTokenSpec, idTokenSpec, claimsSpec, data);
		// A null client ID throws NullPointerException here, so no instance is created without one
		// and getClientID never returns null.
		this.clientID = Objects.requireNonNull(clientID);
	}


	/**
	 * Returns the ID of the client that the tokens are issued to.
	 *
	 * @return The client ID.
	 */
	public ClientID getClientID() {
		return clientID;
	}
}
