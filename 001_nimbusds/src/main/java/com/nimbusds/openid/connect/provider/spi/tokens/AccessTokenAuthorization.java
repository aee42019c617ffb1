package com.nimbusds.openid.connect.provider.spi.tokens;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;

import java.time.Instant;
import java.util.List;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The authorisation of an issued access token, as found on inspection of
 * the token.
 */
public interface AccessTokenAuthorization {


	/**
	 * Returns the token subject.
	 *
	 * @return The subject, {@code null} if not specified.
	 */
	@Nullable Subject getSubject();


	/**
	 * Returns the ID of the client that the token was issued to.
	 *
	 * @return The client ID, {@code null} if not specified.
	 */
	@Nullable ClientID getClientID();


	/**
	 * Returns the token scope.
	 *
	 * @return The scope, {@code null} if not specified.
	 */
	@Nullable Scope getScope();


	/**
	 * Returns the token expiration time.
	 *
	 * @return The expiration time, {@code null} if not specified.
	 */
	@Nullable Instant getExpirationTime();


	/**
	 * Returns the token audience.
	 *
	 * @return The audience list, {@code null} if not specified.
	 */
	@Nullable List<Audience> getAudienceList();


	/**
	 * Returns the client X.509 certificate confirmation (mutual TLS
	 * binding) of the token.
	 *
	 * @return The certificate confirmation, {@code null} if the token
	 *         isn't bound to a client certificate.
	 */
	@Nullable X509CertificateConfirmation getClientCertificateConfirmation();


	/**
	 * Returns the JWK thumbprint confirmation (DPoP binding) of the
	 * token.
	 *
	 * @return The JWK thumbprint confirmation, {@code null} if the token
	 *         isn't DPoP bound.
	 */
	@Nullable JWKThumbprintConfirmation getJWKThumbprintConfirmation();


	/**
	 * Returns the additional data of the token authorisation.
	 *
	 * @return The data, {@code null} if none.
	 */
	@Nullable JSONObject getData();
}
