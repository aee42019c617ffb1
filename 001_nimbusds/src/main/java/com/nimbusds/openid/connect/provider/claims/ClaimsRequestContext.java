package com.nimbusds.openid.connect.provider.claims;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.SPIConverters;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSourceRequestContext;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSessionID;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.Objects;
import java.util.function.Supplier;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Claims source request context.
 */
@Immutable
public final class ClaimsRequestContext implements ClaimsSourceRequestContext {


	/**
	 * The OIDC client ID.
	 */
	private final ClientID clientID;


	/**
	 * Supplier for the OIDC client information.
	 */
	private final Supplier<OIDCClientInformation> clientInfoSupplier;


	/** OIDC client registry. */
	private final ReadOnlyClientRegistry clientRegistry;


	/**
	 * The claims transport.
	 */
	private final ClaimsTransport claimsTransport;


	/**
	 * The claims data, {@code null} if no specific 'claims' parameter
	 * was specified.
	 */
	private final @Nullable JSONObject claimsData;
	

	/**
	 * The client IP address.
	 */
	private final @Nullable String clientIPAddress;


	/**
	 * The access token.
	 */
	private final @Nullable AccessToken accessToken;


	/**
	 * Supplier for the subject session identifier.
	 */
	private final Supplier<SID> subjectSessionIDSupplier;


	/**
	 * Supplier for the subject session record.
	 */
	private final Supplier<SubjectSession> subjectSessionSupplier;


	/**
	 * The requested scope.
	 */
	private final @Nullable Scope scope;


	/** The tenant context. */
	private final TenantContext tenantCtx;


	/**
	 * Creates a new claims source request context.
	 *
	 * @param clientID              The OIDC client ID. Must not
	 *                              be {@code null}.
	 * @param clientInfoSupplier    The information supplier for the
	 *                              registered OIDC client. Must not
	 *                              be {@code null}.
	 * @param clientRegistry        The OIDC client registry. Must
	 *                              not be {@code null}.
	 * @param claimsTransport       The claims transport. Must not
	 *                              be {@code null}.
	 * @param claimsData            The claims data, {@code null}
	 *                              if no specific 'claims'
	 *                              parameter was specified.
	 * @param clientIPAddress       The client IP address,
	 *                              {@code null} if not specified.
	 * @param accessToken           The OAuth 2.0 access token,
	 *                              {@code null} if none was
	 *                              specified.
	 * @param subjectSessionIDSupplier The supplier for the subject
	 *                                 session identifier. Must
	 *                                 not be {@code null}.
	 * @param subjectSessionSupplier   The supplier for the subject
	 *                                 session record. Must not
	 *                                 be {@code null}.
	 * @param scope                 The requested scope,
	 *                              {@code null} if not specified.
	 * @param tenantCtx             The tenant context. Must not be
	 *                              {@code null}.
	 */
	public ClaimsRequestContext(final ClientID clientID,
				    final Supplier<OIDCClientInformation> clientInfoSupplier,
				    final ReadOnlyClientRegistry clientRegistry,
				    final ClaimsTransport claimsTransport,
				    final @Nullable JSONObject claimsData,
				    final @Nullable String clientIPAddress,
				    final @Nullable AccessToken accessToken,
				    final Supplier<SID> subjectSessionIDSupplier,
				    final Supplier<SubjectSession> subjectSessionSupplier,
				    final @Nullable Scope scope,
				    final TenantContext tenantCtx) {
		// Required arguments fail fast here with NullPointerException, while claimsData,
		// clientIPAddress, accessToken and scope may be null.
		this.clientID = Objects.requireNonNull(clientID);
		this.clientInfoSupplier = Objects.requireNonNull(clientInfoSupplier);
		this.clientRegistry = Objects.requireNonNull(clientRegistry);
		this.claimsTransport = Objects.requireNonNull(claimsTransport);
		this.claimsData = claimsData;
		this.clientIPAddress = clientIPAddress;
		this.accessToken = accessToken;
		this.subjectSessionIDSupplier = Objects.requireNonNull(subjectSessionIDSupplier);
		this.subjectSessionSupplier = Objects.requireNonNull(subjectSessionSupplier);
		this.scope = scope;
		this.tenantCtx = Objects.requireNonNull(tenantCtx);
	}


	@Override
	public Issuer getIssuer() {

		// The issuer comes from the tenant context, so one collector can serve several issuers.
		return tenantCtx.getIssuer();
	}


	/**
	 * Returns the OIDC client ID.
	 *
	 * @return The OIDC client ID.
	 */
	@Override
	public ClientID getClientID() {
		return clientID;
	}


	/**
	 * Returns the registered OIDC client information for the requesting
	 * OIDC client.
	 *
	 * @return The registered OIDC client information.
	 */
	@Override
	public OIDCClientInformation getOIDCClientInformation() {
		// The supplier is called on every invocation and is not cached, so repeated calls may
		// repeat a lookup.
		return clientInfoSupplier.get();
	}


	/**
	 * Returns the registered information for the specified OAuth 2.0
	 * client.
	 *
	 * @param clientID The client ID. Must not be {@code null}.
	 *
	 * @return The client information, {@code null} if not found.
	 */
	@Override
	public @Nullable OIDCClientInformation getOIDCClientInformation(final ClientID clientID) {

		// The lookup is scoped to the request's tenant, so a client ID registered under another
		// tenant returns null.
		return clientRegistry.getClient(clientID, tenantCtx);
	}


	/**
	 * Returns the claims transport, applies to ID tokens and UserInfo
	 * endpoint.
	 *
	 * @return The claims transport.
	 */
	@Override
	public ClaimsTransport getClaimsTransport() {
		return claimsTransport;
	}


	/**
	 * Returns the requested claims data, which reflects the 'claims'
	 * parameter in the authorisation request (either JSON-encoded in
	 * the query string, or included as a signed / encrypted JWT under
	 * the 'request' parameter).
	 *
	 * <p>Example:
	 *
	 * <pre>
	 * {
	 *   "userinfo":
	 *    {
	 *      "given_name": {"essential": true},
	 *      "nickname": null,
	 *      "email": {"essential": true},
	 *      "email_verified": {"essential": true},
	 *      "picture": null,
	 *      "http://example.info/claims/groups": null
	 *   },
	 *   "id_token":
	 *    {
	 *      "auth_time": {"essential": true},
	 *      "acr": {"values": ["urn:mace:incommon:iap:silver"]}
	 *    }
	 * }
	 * </pre>
	 *
	 * <p>Note that a nested structure is required to support custom
	 * claims under the 'userinfo' and 'id_token' elements, as presented
	 * in the example. The claims data is therefore not guaranteed to
	 * have a specific layout.
	 *
	 * @return The requested claims, {@code null} if not specified.
	 */
	@Override
	public @Nullable JSONObject getClaimsData() {
		return claimsData;
	}


	/**
	 * Returns the client IP address.
	 *
	 * @return The IPv4 or IPv6 address, {@code null} if not
	 *         available.
	 */
	@Override
	public @Nullable String getClientIPAddress() {
		return clientIPAddress;
	}


	/**
	 * Returns the access token for the UserInfo endpoint.
	 *
	 * @return The access token, {@code null} if none was specified.
	 */
	@Override
	public @Nullable AccessToken getUserInfoAccessToken() {
		return accessToken;
	}


	/**
	 * Returns the subject session identifier.
	 *
	 * @return The subject session ID, {@code null} if not available.
	 */
	@Override
	public @Nullable SubjectSessionID getSubjectSessionID() {

		// The supplier may return null, for example when no session applies, and that is passed on
		// as a null result.
		SID sid = subjectSessionIDSupplier.get();

		if (sid == null) {
			return null;
		}

		// The SPI identifier is a lambda over the SID, so its value is the SID string form,
		// computed when read.
		return sid::toString;
	}


	/**
	 * Returns the session record for the authenticated subject.
	 *
	 * @return The session record, {@code null} if not available.
	 */
	@Override
	public com.nimbusds.openid.connect.provider.spi.internal.sessionstore.@Nullable SubjectSession getSubjectSession() {

		// The session supplier is evaluated lazily on each call, and its result is converted to
		// the SPI session type.
		return SPIConverters.toSPISubjectSession(subjectSessionSupplier.get());
	}
	
	
	/**
	 * Returns the requested scope.
	 *
	 * @return The requested scope, {@code null} if not specified.
	 */
	@Override
	public @Nullable Scope getScope() {
		return scope;
	}
}
