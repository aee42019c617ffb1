package com.nimbusds.authzstore;


import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.pkce.CodeChallenge;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.openid.connect.sdk.SubjectType;

import java.net.URI;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Read-only view of an authorisation: what the subject (end-user) granted
 * to the client and how its tokens are to be issued. Each getter returns a
 * copy where the value is mutable.
 */
public interface AuthorizationRecord {


	/**
	 * Returns the subject.
	 *
	 * @return The subject.
	 */
	Subject getSubject();


	/**
	 * Returns the actor, when the authenticated subject acts for
	 * (impersonates) the subject.
	 *
	 * @return The actor, {@code null} if none.
	 */
	@Nullable Actor getActor();


	/**
	 * Returns the client ID.
	 *
	 * @return The client ID.
	 */
	ClientID getClientID();


	/**
	 * Returns the issuer.
	 *
	 * @return The issuer, {@code null} if not set.
	 */
	@Nullable Issuer getIssuer();


	/**
	 * Returns the issue time of the authorisation.
	 *
	 * @return The issue time, {@code null} if not set.
	 */
	@Nullable Instant getIssueDate();


	/**
	 * Returns the authorised scope, for the access token.
	 *
	 * @return The scope, {@code null} if none.
	 */
	@Nullable Scope getScope();


	/**
	 * Returns the saved (remembered but not currently granted) scope.
	 *
	 * @return The saved scope, {@code null} if none.
	 */
	@Nullable Scope getSavedScope();


	/**
	 * Returns the authorised claim names, those for the ID token tagged
	 * {@code id_token:}, those for the access token tagged
	 * {@code access_token:}.
	 *
	 * @return The claim names, {@code null} if none.
	 */
	@Nullable Set<String> getClaimNames();


	/**
	 * Returns the saved (remembered but not currently granted) claim
	 * names.
	 *
	 * @return The saved claim names, {@code null} if none.
	 */
	@Nullable Set<String> getSavedClaimNames();


	/**
	 * Returns the preferred claims locales.
	 *
	 * @return The locales, {@code null} if none.
	 */
	@Nullable List<LangTag> getClaimsLocales();


	/**
	 * Returns the claims meta-data.
	 *
	 * @return The claims meta-data, {@code null} if none.
	 */
	@Nullable JSONObject getClaimsData();


	/**
	 * Returns the preset UserInfo claims.
	 *
	 * @return The preset claims, {@code null} if none.
	 */
	@Nullable JSONObject getPresetUserInfoClaims();


	/**
	 * Returns the additional data.
	 *
	 * @return The data, {@code null} if none.
	 */
	@Nullable JSONObject getData();


	/**
	 * Returns the redirection URI of the authorisation request, to be
	 * matched at the code exchange.
	 *
	 * @return The redirection URI, {@code null} if none.
	 */
	@Nullable URI getRedirectionURI();


	/**
	 * Returns the PKCE code challenge.
	 *
	 * @return The code challenge, {@code null} if none.
	 */
	@Nullable CodeChallenge getCodeChallenge();


	/**
	 * Returns the PKCE code challenge method.
	 *
	 * @return The method, {@code null} if none (implies plain).
	 */
	@Nullable CodeChallengeMethod getCodeChallengeMethod();


	/**
	 * Returns the DPoP JWK thumbprint confirmation of the authorisation
	 * request ({@code dpop_jkt}), to be matched at the code exchange.
	 *
	 * @return The confirmation, {@code null} if none.
	 */
	@Nullable JWKThumbprintConfirmation getDPoPJWKThumbprintConfirmation();


	/**
	 * Returns {@code true} if the authorisation is long-lived
	 * (remembered).
	 *
	 * @return {@code true} if long-lived.
	 */
	boolean isLongLived();


	/**
	 * Returns {@code true} if a refresh token is issued.
	 *
	 * @return {@code true} if a refresh token is issued.
	 */
	boolean issuesRefreshToken();


	/**
	 * Returns the refresh token lifetime.
	 *
	 * @return The lifetime in seconds, empty, zero or negative for the
	 *         default.
	 */
	Optional<Long> getRefreshTokenLifetime();


	/**
	 * Returns the refresh token maximum idle time.
	 *
	 * @return The maximum idle time in seconds, zero for none.
	 */
	long getRefreshTokenMaxIdle();


	/**
	 * Returns the refresh token rotation.
	 *
	 * @return The rotation, empty for the default.
	 */
	Optional<Boolean> getRotatesRefreshToken();


	/**
	 * Returns {@code true} if ID tokens may be refreshed.
	 *
	 * @return {@code true} if allowed.
	 */
	boolean allowsIDTokenRefresh();


	/**
	 * Returns the access token lifetime.
	 *
	 * @return The lifetime in seconds, zero or negative for the default.
	 */
	long getAccessTokenLifetime();


	/**
	 * Returns the access token encoding.
	 *
	 * @return The encoding.
	 */
	TokenEncoding getAccessTokenEncoding();


	/**
	 * Returns the JWS algorithm of self-contained access tokens.
	 *
	 * @return The JWS algorithm, {@code null} for the default.
	 */
	@Nullable JWSAlgorithm getAccessTokenJWSAlg();


	/**
	 * Returns {@code true} if self-contained access tokens are to be
	 * encrypted.
	 *
	 * @return {@code true} if encrypted.
	 */
	boolean issuesEncryptedAccessToken();


	/**
	 * Returns the access token subject type.
	 *
	 * @return The subject type.
	 */
	SubjectType getAccessTokenSubjectType();


	/**
	 * Returns the access token audience.
	 *
	 * @return The audience, {@code null} if none.
	 */
	@Nullable List<Audience> getAudienceList();


	/**
	 * Returns the key of the subject session the authorisation is tied
	 * to.
	 *
	 * @return The session key, {@code null} if none.
	 */
	@Nullable Base64URL getSubjectSIDKey();


	/**
	 * Returns the ID token issued with the authorisation, to be returned
	 * at the token endpoint.
	 *
	 * @return The serialised ID token, {@code null} if none.
	 */
	@Nullable String getIDTokenString();


	/**
	 * Returns the spec of the ID token to complete at the token endpoint.
	 *
	 * @return The ID token claims spec, {@code null} if none.
	 */
	@Nullable IDTokenClaimsSpec getIDTokenClaimsSpec();
}
