package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Subject;

import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorisation produced by a token exchange grant handler (RFC 8693).
 * Besides the subject authorisation it says whether the authorisation is
 * long-lived (persisted) and how a refresh token is issued.
 */
@Immutable
public class TokenExchangeAuthorization extends SubjectAuthorization {


	/**
	 * Whether the authorisation is long-lived.
	 */
	private final boolean longLived;


	/**
	 * The refresh token specification.
	 */
	private final RefreshTokenSpec refreshTokenSpec;


	/**
	 * Creates a new short-lived token exchange authorisation with no
	 * refresh token and no ID token.
	 *
	 * @param subject         The subject. Must not be {@code null}.
	 * @param scope           The authorised scope. Must not be
	 *                        {@code null}.
	 * @param accessTokenSpec The access token specification. Must not
	 *                        be {@code null}.
	 * @param claimsSpec      The claims specification. Must not be
	 *                        {@code null}.
	 * @param data            Additional data to store with the
	 *                        authorisation, {@code null} if none.
	 */
	public TokenExchangeAuthorization(final Subject subject,
					  final Scope scope,
					  final AccessTokenSpec accessTokenSpec,
					  final ClaimsSpec claimsSpec,
					  final @Nullable JSONObject data) {

		// Delegates with longLived false, RefreshTokenSpec.DEFAULT and IDTokenSpec.NONE, which
		// this constructor's doc equates with a short-lived authorisation with no refresh token
		// and no ID token.
		this(subject, scope, false, accessTokenSpec, RefreshTokenSpec.DEFAULT, IDTokenSpec.NONE, claimsSpec, data);
	}


	/**
	 * Creates a new token exchange authorisation.
	 *
	 * @param subject          The subject. Must not be {@code null}.
	 * @param scope            The authorised scope. Must not be
	 *                         {@code null}.
	 * @param longLived        {@code true} for a long-lived (persisted)
	 *                         authorisation.
	 * @param accessTokenSpec  The access token specification. Must not
	 *                         be {@code null}.
	 * @param refreshTokenSpec The refresh token specification. Must not
	 *                         be {@code null}.
	 * @param idTokenSpec      The ID token specification. Must not be
	 *                         {@code null}.
	 * @param claimsSpec       The claims specification. Must not be
	 *                         {@code null}.
	 * @param data             Additional data to store with the
	 *                         authorisation, {@code null} if none.
	 */
	public TokenExchangeAuthorization(final Subject subject,
					  final Scope scope,
					  final boolean longLived,
					  final AccessTokenSpec accessTokenSpec,
					  final RefreshTokenSpec refreshTokenSpec,
					  final IDTokenSpec idTokenSpec,
					  final ClaimsSpec claimsSpec,
					  final @Nullable JSONObject data) {

		super(subject, scope, accessTokenSpec, idTokenSpec, claimsSpec, data);
		// A primitive flag, so it needs no null check; false means the authorisation isn't
		// persisted.
		this.longLived = longLived;
		// Only the refresh token spec is checked in this class. A null one throws
		// NullPointerException, so getRefreshTokenSpec never returns null.
		this.refreshTokenSpec = Objects.requireNonNull(refreshTokenSpec);
	}


	/**
	 * Returns {@code true} if the authorisation is long-lived
	 * (persisted).
	 *
	 * @return {@code true} if long-lived.
	 */
	public boolean isLongLived() {
		return longLived;
	}


	/**
	 * Returns the refresh token specification.
	 *
	 * @return The refresh token specification.
	 */
	public RefreshTokenSpec getRefreshTokenSpec() {
		return refreshTokenSpec;
	}
}
