package com.nimbusds.authzstore;


import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * The authorisation of an inspected (valid) access token: the
 * authorisation it was issued for, with its issue and expiration times, its
 * encoding and key bindings.
 */
@Immutable
public final class InspectedAccessToken implements AccessTokenAuthorization {


	/**
	 * The authorisation.
	 */
	private final AuthorizationRecord authz;


	/**
	 * The token issue time.
	 */
	private final Instant iat;


	/**
	 * The token expiration time.
	 */
	private final Instant exp;


	/**
	 * The token encoding.
	 */
	private final TokenEncoding encoding;


	/**
	 * The JWT ID of a self-contained token, {@code null} if none.
	 */
	private final @Nullable String jti;


	/**
	 * The client X.509 certificate confirmation, {@code null} if none.
	 */
	private final @Nullable X509CertificateConfirmation x5tCnf;


	/**
	 * The DPoP JWK thumbprint confirmation, {@code null} if none.
	 */
	private final @Nullable JWKThumbprintConfirmation jktCnf;


	/**
	 * Creates a new inspected access token.
	 *
	 * @param authz    The authorisation. Must not be {@code null}.
	 * @param iat      The issue time. Must not be {@code null}.
	 * @param exp      The expiration time. Must not be {@code null}.
	 * @param encoding The token encoding. Must not be {@code null}.
	 * @param jti      The JWT ID, {@code null} if none.
	 * @param x5tCnf   The client X.509 certificate confirmation,
	 *                 {@code null} if none.
	 * @param jktCnf   The DPoP JWK thumbprint confirmation,
	 *                 {@code null} if none.
	 */
	public InspectedAccessToken(final AuthorizationRecord authz,
				    final Instant iat,
				    final Instant exp,
				    final TokenEncoding encoding,
				    final @Nullable String jti,
				    final @Nullable X509CertificateConfirmation x5tCnf,
				    final @Nullable JWKThumbprintConfirmation jktCnf) {
		// The authorisation, both times and the encoding are required. The JWT ID and the two key
		// confirmations stay null when absent.
		this.authz = Objects.requireNonNull(authz);
		this.iat = Objects.requireNonNull(iat);
		this.exp = Objects.requireNonNull(exp);
		this.encoding = Objects.requireNonNull(encoding);
		this.jti = jti;
		this.x5tCnf = x5tCnf;
		this.jktCnf = jktCnf;
	}


	/**
	 * Returns the authorisation the token was issued for. Only the
	 * members carried by the token are set for a self-contained token.
	 *
	 * @return The authorisation.
	 */
	public AuthorizationRecord getAuthorization() {
		return authz;
	}


	/**
	 * Subject, client, scope, audience and data come from the authorisation, not from the token.
	 * For a self-contained token they can therefore be partial, as the getter above notes.
	 */
	@Override
	public Subject getSubject() {
		return authz.getSubject();
	}


	@Override
	public ClientID getClientID() {
		return authz.getClientID();
	}


	@Override
	public @Nullable Scope getScope() {
		return authz.getScope();
	}


	/**
	 * Returns the issue time of the token.
	 *
	 * @return The issue time.
	 */
	public Instant getIssueTime() {
		return iat;
	}


	@Override
	public Instant getExpirationTime() {
		return exp;
	}


	@Override
	public @Nullable List<Audience> getAudienceList() {
		return authz.getAudienceList();
	}


	/**
	 * The confirmations are stored with the token itself, not read from the authorisation, so they
	 * reflect what this particular token is bound to.
	 */
	@Override
	public @Nullable X509CertificateConfirmation getClientCertificateConfirmation() {
		return x5tCnf;
	}


	@Override
	public @Nullable JWKThumbprintConfirmation getJWKThumbprintConfirmation() {
		return jktCnf;
	}


	@Override
	public @Nullable JSONObject getData() {
		return authz.getData();
	}


	/**
	 * Returns the token encoding.
	 *
	 * @return The encoding.
	 */
	public TokenEncoding getEncoding() {
		return encoding;
	}


	/**
	 * Returns the JWT ID of a self-contained token.
	 *
	 * @return The JWT ID, {@code null} if none.
	 */
	public @Nullable String getJWTID() {
		return jti;
	}


	@Override
	public String toString() {
		// Only the subject, client, scope and expiration are printed; the JWT ID, confirmations
		// and data never appear in the string.
		return "sub=" + getSubject() + " client_id=" + getClientID() + " scope=" + getScope() + " exp=" + exp;
	}
}
