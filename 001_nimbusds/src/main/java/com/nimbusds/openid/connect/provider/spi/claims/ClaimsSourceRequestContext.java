package com.nimbusds.openid.connect.provider.spi.claims;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.provider.spi.InvocationContext;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSession;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSessionID;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Context of a request for claims, passed to an
 * {@link AdvancedClaimsSource}.
 */
public interface ClaimsSourceRequestContext extends InvocationContext {


	/**
	 * Returns the client ID of the requesting client.
	 *
	 * @return The client ID, {@code null} if not available.
	 */
	@Nullable ClientID getClientID();


	/**
	 * Returns the registered information of the requesting client.
	 *
	 * @return The client information, {@code null} if not available.
	 */
	@Nullable OIDCClientInformation getOIDCClientInformation();


	/**
	 * Returns the registered information of the specified client.
	 *
	 * @param clientID The client ID. Must not be {@code null}.
	 *
	 * @return The client information, {@code null} if not found.
	 */
	@Nullable OIDCClientInformation getOIDCClientInformation(final ClientID clientID);


	/**
	 * Returns the transport of the claims: the ID token or the UserInfo
	 * endpoint.
	 *
	 * @return The claims transport, {@code null} if not applicable.
	 */
	@Nullable ClaimsTransport getClaimsTransport();


	/**
	 * Returns the claims data, as set at consent for the claims source.
	 *
	 * @return The claims data, {@code null} if none.
	 */
	@Nullable JSONObject getClaimsData();


	/**
	 * Returns the IP address of the client.
	 *
	 * @return The IPv4 or IPv6 address, {@code null} if not available.
	 */
	@Nullable String getClientIPAddress();


	/**
	 * Returns the access token presented at the UserInfo endpoint.
	 *
	 * @return The access token, {@code null} if not applicable.
	 */
	@Nullable AccessToken getUserInfoAccessToken();


	/**
	 * Returns the ID of the subject session. The default returns
	 * {@code null}.
	 *
	 * @return The subject session ID, {@code null} if not available.
	 */
	default @Nullable SubjectSessionID getSubjectSessionID() {

		// The default of null lets implementations skip this method, so claims sources must handle
		// a missing session ID.
		return null;
	}


	/**
	 * Returns the subject session.
	 *
	 * @return The subject session, {@code null} if not available.
	 */
	@Nullable SubjectSession getSubjectSession();


	/**
	 * Returns the scope consented for the request. The default returns
	 * {@code null}.
	 *
	 * @return The scope, {@code null} if not available.
	 */
	default @Nullable Scope getScope() {

		// The default of null means the scope is unknown, not empty. A claims source must not read
		// null as "nothing consented" or as "everything consented".
		return null;
	}
}
