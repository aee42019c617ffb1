package com.nimbusds.openid.connect.provider.spi.nativesso;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.openid.connect.provider.spi.grants.AccessTokenSpec;
import com.nimbusds.openid.connect.provider.spi.grants.ClaimsSpec;
import com.nimbusds.openid.connect.provider.spi.grants.IDTokenSpec;
import com.nimbusds.openid.connect.provider.spi.grants.RefreshTokenSpec;

import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorisation of a native client that joins a native client group
 * single sign-on (SSO) session through a back-channel (token exchange)
 * request.
 */
@Immutable
public class DeviceSSOBackChannelAuthorization {


	/**
	 * The authorised scope.
	 */
	private final Scope scope;


	/**
	 * The access token specification.
	 */
	private final AccessTokenSpec accessTokenSpec;


	/**
	 * The refresh token specification.
	 */
	private final RefreshTokenSpec refreshTokenSpec;


	/**
	 * The ID token specification.
	 */
	private final IDTokenSpec idTokenSpec;


	/**
	 * The claims specification.
	 */
	private final ClaimsSpec claimsSpec;


	/**
	 * Additional data, {@code null} if none.
	 */
	private final @Nullable JSONObject data;


	/**
	 * Creates a new device SSO back-channel authorisation.
	 *
	 * @param scope            The authorised scope. Must not be
	 *                         {@code null}.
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
	public DeviceSSOBackChannelAuthorization(final Scope scope,
						 final AccessTokenSpec accessTokenSpec,
						 final RefreshTokenSpec refreshTokenSpec,
						 final IDTokenSpec idTokenSpec,
						 final ClaimsSpec claimsSpec,
						 final @Nullable JSONObject data) {
		// The scope and every spec are required. Each requireNonNull throws NullPointerException
		// on null, so their getters never return null, and no partly built instance escapes.
		this.scope = Objects.requireNonNull(scope);
		this.accessTokenSpec = Objects.requireNonNull(accessTokenSpec);
		this.refreshTokenSpec = Objects.requireNonNull(refreshTokenSpec);
		this.idTokenSpec = Objects.requireNonNull(idTokenSpec);
		this.claimsSpec = Objects.requireNonNull(claimsSpec);
		// Data is the only optional field. The given reference is kept as it is, with no null
		// check and no copy.
		this.data = data;
	}


	/**
	 * Returns the authorised scope.
	 *
	 * @return The scope.
	 */
	public Scope getScope() {
		return scope;
	}


	/**
	 * Returns the access token specification.
	 *
	 * @return The access token specification.
	 */
	public AccessTokenSpec getAccessTokenSpec() {
		return accessTokenSpec;
	}


	/**
	 * Returns the refresh token specification.
	 *
	 * @return The refresh token specification.
	 */
	public RefreshTokenSpec getRefreshTokenSpec() {
		return refreshTokenSpec;
	}


	/**
	 * Returns the ID token specification.
	 *
	 * @return The ID token specification.
	 */
	public IDTokenSpec getIDTokenSpec() {
		return idTokenSpec;
	}


	/**
	 * Returns the claims specification.
	 *
	 * @return The claims specification.
	 */
	public ClaimsSpec getClaimsSpec() {
		return claimsSpec;
	}


	/**
	 * Returns the additional data.
	 *
	 * @return The data, {@code null} if none.
	 */
	public @Nullable JSONObject getData() {
		return data;
	}
}
