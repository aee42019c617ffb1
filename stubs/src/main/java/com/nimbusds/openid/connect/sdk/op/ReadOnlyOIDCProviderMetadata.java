/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.op;


import java.net.URI;
import java.util.List;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.as.ReadOnlyAuthorizationServerMetadata;
import com.nimbusds.openid.connect.sdk.Display;
import com.nimbusds.openid.connect.sdk.Prompt;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.ClaimType;


/**
 * Read-only view of OpenID provider metadata (OpenID Connect Discovery
 * 1.0): the OAuth 2.0 authorisation server members and the OpenID Connect
 * ones.
 */
public interface ReadOnlyOIDCProviderMetadata extends ReadOnlyAuthorizationServerMetadata {


	/**
	 * Returns the supported subject types
	 * ({@code subject_types_supported}).
	 *
	 * @return The subject types.
	 */
	List<SubjectType> getSubjectTypes();


	/**
	 * Returns the UserInfo endpoint URI ({@code userinfo_endpoint}).
	 *
	 * @return The URI, {@code null} if not specified.
	 */
	URI getUserInfoEndpointURI();


	/**
	 * Returns the end-session endpoint URI ({@code end_session_endpoint}).
	 *
	 * @return The URI, {@code null} if not specified.
	 */
	URI getEndSessionEndpointURI();


	/**
	 * Returns the check session iframe URI ({@code check_session_iframe}).
	 *
	 * @return The URI, {@code null} if not specified.
	 */
	URI getCheckSessionIframeURI();


	/**
	 * Returns the supported ACR values ({@code acr_values_supported}).
	 *
	 * @return The list, {@code null} if not specified.
	 */
	List<ACR> getACRs();


	/**
	 * Returns the supported ID token JWS algorithms ({@code id_token_signing_alg_values_supported}).
	 *
	 * @return The list, {@code null} if not specified.
	 */
	List<JWSAlgorithm> getIDTokenJWSAlgs();


	/**
	 * Returns the supported ID token JWE algorithms ({@code id_token_encryption_alg_values_supported}).
	 *
	 * @return The list, {@code null} if not specified.
	 */
	List<JWEAlgorithm> getIDTokenJWEAlgs();


	/**
	 * Returns the supported ID token JWE encryption methods ({@code id_token_encryption_enc_values_supported}).
	 *
	 * @return The list, {@code null} if not specified.
	 */
	List<EncryptionMethod> getIDTokenJWEEncs();


	/**
	 * Returns the supported UserInfo JWS algorithms ({@code userinfo_signing_alg_values_supported}).
	 *
	 * @return The list, {@code null} if not specified.
	 */
	List<JWSAlgorithm> getUserInfoJWSAlgs();


	/**
	 * Returns the supported UserInfo JWE algorithms ({@code userinfo_encryption_alg_values_supported}).
	 *
	 * @return The list, {@code null} if not specified.
	 */
	List<JWEAlgorithm> getUserInfoJWEAlgs();


	/**
	 * Returns the supported UserInfo JWE encryption methods ({@code userinfo_encryption_enc_values_supported}).
	 *
	 * @return The list, {@code null} if not specified.
	 */
	List<EncryptionMethod> getUserInfoJWEEncs();


	/**
	 * Returns the supported display types ({@code display_values_supported}).
	 *
	 * @return The list, {@code null} if not specified.
	 */
	List<Display> getDisplays();


	/**
	 * Returns the supported claim types ({@code claim_types_supported}).
	 *
	 * @return The list, {@code null} if not specified.
	 */
	List<ClaimType> getClaimTypes();


	/**
	 * Returns the supported claim names ({@code claims_supported}).
	 *
	 * @return The list, {@code null} if not specified.
	 */
	List<String> getClaims();


	/**
	 * Returns the supported prompt types ({@code prompt_values_supported}).
	 *
	 * @return The list, {@code null} if not specified.
	 */
	List<Prompt.Type> getPromptTypes();


	/**
	 * Returns {@code true} if the claims parameter is supported ({@code claims_parameter_supported}).
	 *
	 * @return {@code true} if supported.
	 */
	boolean supportsClaimsParam();


	/**
	 * Returns {@code true} if front-channel logout is supported ({@code frontchannel_logout_supported}).
	 *
	 * @return {@code true} if supported.
	 */
	boolean supportsFrontChannelLogout();


	/**
	 * Returns {@code true} if front-channel logout with session ID is supported ({@code frontchannel_logout_session_supported}).
	 *
	 * @return {@code true} if supported.
	 */
	boolean supportsFrontChannelLogoutSession();


	/**
	 * Returns {@code true} if back-channel logout is supported ({@code backchannel_logout_supported}).
	 *
	 * @return {@code true} if supported.
	 */
	boolean supportsBackChannelLogout();


	/**
	 * Returns {@code true} if back-channel logout with session ID is supported ({@code backchannel_logout_session_supported}).
	 *
	 * @return {@code true} if supported.
	 */
	boolean supportsBackChannelLogoutSession();


	/**
	 * Returns {@code true} if OpenID Connect Native SSO is supported ({@code native_sso_supported}).
	 *
	 * @return {@code true} if supported.
	 */
	boolean supportsNativeSSO();
}
