package com.nimbusds.authzstore;


import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * The key binding of the tokens to issue: the client X.509 certificate
 * (mutual TLS, RFC 8705) and the DPoP key (RFC 9449) confirmations of the
 * token request. Access tokens are always bound to the present
 * confirmations. Refresh tokens are bound to them only when requested,
 * which is the case for clients that don't authenticate (RFC 8705
 * section 4, RFC 9449 section 5): their refresh tokens can then only be
 * used with the same certificate or DPoP key.
 */
@Immutable
public final class TokenBinding {


	/**
	 * The client X.509 certificate confirmation, {@code null} if none.
	 */
	private final @Nullable X509CertificateConfirmation x5tCnf;


	/**
	 * The DPoP JWK thumbprint confirmation, {@code null} if none.
	 */
	private final @Nullable JWKThumbprintConfirmation jktCnf;


	/**
	 * {@code true} if the refresh token is to be bound as well.
	 */
	private final boolean bindRefreshToken;


	/**
	 * Creates a new token binding.
	 *
	 * @param x5tCnf           The client X.509 certificate
	 *                         confirmation, {@code null} if none.
	 * @param jktCnf           The JWK thumbprint confirmation of a
	 *                         verified DPoP proof, {@code null} if none.
	 * @param bindRefreshToken {@code true} to bind the refresh token to
	 *                         the confirmations as well, {@code false}
	 *                         to bind the access token only.
	 */
	public TokenBinding(final @Nullable X509CertificateConfirmation x5tCnf,
			    final @Nullable JWKThumbprintConfirmation jktCnf,
			    final boolean bindRefreshToken) {
		// Both confirmations may be set together, or neither. Nothing ties the refresh flag to
		// their presence: with both null and the flag true, the refresh token is still bound to
		// nothing.
		this.x5tCnf = x5tCnf;
		this.jktCnf = jktCnf;
		this.bindRefreshToken = bindRefreshToken;
	}


	/**
	 * Returns the client X.509 certificate confirmation.
	 *
	 * @return The confirmation, {@code null} if none.
	 */
	public @Nullable X509CertificateConfirmation getX509CertificateConfirmation() {
		return x5tCnf;
	}


	/**
	 * Returns the DPoP JWK thumbprint confirmation.
	 *
	 * @return The confirmation, {@code null} if none.
	 */
	public @Nullable JWKThumbprintConfirmation getJWKThumbprintConfirmation() {
		return jktCnf;
	}


	/**
	 * Returns {@code true} if the refresh token is to be bound to the
	 * confirmations as well.
	 *
	 * @return {@code true} if the refresh token is bound.
	 */
	public boolean bindsRefreshToken() {
		// When false, only the access token carries the confirmations, and the refresh token can
		// be used without the certificate or DPoP key.
		return bindRefreshToken;
	}
}
