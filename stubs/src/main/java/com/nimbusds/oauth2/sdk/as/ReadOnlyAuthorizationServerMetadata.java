/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.as;


import java.net.URI;
import java.util.List;
import java.util.Map;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.ciba.BackChannelTokenDeliveryMode;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.rar.AuthorizationType;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;
import com.nimbusds.openid.connect.sdk.op.EndpointName;
import net.minidev.json.JSONObject;


/**
 * Read-only view of OAuth 2.0 authorisation server metadata (RFC 8414)
 * with the extension members the program uses.
 */
public interface ReadOnlyAuthorizationServerMetadata {


	/**
	 * Returns the issuer ({@code issuer}).
	 *
	 * @return The issuer.
	 */
	Issuer getIssuer();


	/**
	 * Returns the authorization endpoint URI ({@code authorization_endpoint}).
	 *
	 * @return The URI, {@code null} if not specified.
	 */
	URI getAuthorizationEndpointURI();


	/**
	 * Returns the token endpoint URI ({@code token_endpoint}).
	 *
	 * @return The URI, {@code null} if not specified.
	 */
	URI getTokenEndpointURI();


	/**
	 * Returns the client registration endpoint URI ({@code registration_endpoint}).
	 *
	 * @return The URI, {@code null} if not specified.
	 */
	URI getRegistrationEndpointURI();


	/**
	 * Returns the token introspection endpoint URI ({@code introspection_endpoint}).
	 *
	 * @return The URI, {@code null} if not specified.
	 */
	URI getIntrospectionEndpointURI();


	/**
	 * Returns the token revocation endpoint URI ({@code revocation_endpoint}).
	 *
	 * @return The URI, {@code null} if not specified.
	 */
	URI getRevocationEndpointURI();


	/**
	 * Returns the pushed authorisation request endpoint URI ({@code pushed_authorization_request_endpoint}).
	 *
	 * @return The URI, {@code null} if not specified.
	 */
	URI getPushedAuthorizationRequestEndpointURI();


	/**
	 * Returns the CIBA endpoint URI ({@code backchannel_authentication_endpoint}).
	 *
	 * @return The URI, {@code null} if not specified.
	 */
	URI getBackChannelAuthenticationEndpointURI();


	/**
	 * Returns the federation registration endpoint URI ({@code federation_registration_endpoint}).
	 *
	 * @return The URI, {@code null} if not specified.
	 */
	URI getFederationRegistrationEndpointURI();


	/**
	 * Returns the JWK set URI ({@code jwks_uri}).
	 *
	 * @return The URI, {@code null} if not specified.
	 */
	URI getJWKSetURI();


	/**
	 * Returns the signed JWK set URI (OpenID Connect Federation) ({@code signed_jwks_uri}).
	 *
	 * @return The URI, {@code null} if not specified.
	 */
	URI getSignedJWKSetURI();


	/**
	 * Returns the service documentation URI ({@code service_documentation}).
	 *
	 * @return The URI, {@code null} if not specified.
	 */
	URI getServiceDocsURI();


	/**
	 * Returns the policy URI ({@code op_policy_uri}).
	 *
	 * @return The URI, {@code null} if not specified.
	 */
	URI getPolicyURI();


	/**
	 * Returns the terms of service URI ({@code op_tos_uri}).
	 *
	 * @return The URI, {@code null} if not specified.
	 */
	URI getTermsOfServiceURI();


	/**
	 * Returns the supported scope values ({@code scopes_supported}).
	 *
	 * @return The scope values, {@code null} if not specified.
	 */
	Scope getScopes();


	/**
	 * Returns the supported response types ({@code response_types_supported}).
	 *
	 * @return The values, {@code null} if not specified.
	 */
	List<ResponseType> getResponseTypes();


	/**
	 * Returns the supported response modes ({@code response_modes_supported}).
	 *
	 * @return The values, {@code null} if not specified.
	 */
	List<ResponseMode> getResponseModes();


	/**
	 * Returns the supported grant types ({@code grant_types_supported}).
	 *
	 * @return The values, {@code null} if not specified.
	 */
	List<GrantType> getGrantTypes();


	/**
	 * Returns the supported PKCE code challenge methods ({@code code_challenge_methods_supported}).
	 *
	 * @return The values, {@code null} if not specified.
	 */
	List<CodeChallengeMethod> getCodeChallengeMethods();


	/**
	 * Returns the supported token endpoint authentication methods ({@code token_endpoint_auth_methods_supported}).
	 *
	 * @return The values, {@code null} if not specified.
	 */
	List<ClientAuthenticationMethod> getTokenEndpointAuthMethods();


	/**
	 * Returns the supported JWS algorithms of JWT client authentication ({@code token_endpoint_auth_signing_alg_values_supported}).
	 *
	 * @return The values, {@code null} if not specified.
	 */
	List<JWSAlgorithm> getTokenEndpointJWSAlgs();


	/**
	 * Returns the supported request object JWS algorithms ({@code request_object_signing_alg_values_supported}).
	 *
	 * @return The values, {@code null} if not specified.
	 */
	List<JWSAlgorithm> getRequestObjectJWSAlgs();


	/**
	 * Returns the supported request object JWE algorithms ({@code request_object_encryption_alg_values_supported}).
	 *
	 * @return The values, {@code null} if not specified.
	 */
	List<JWEAlgorithm> getRequestObjectJWEAlgs();


	/**
	 * Returns the supported request object JWE encryption methods ({@code request_object_encryption_enc_values_supported}).
	 *
	 * @return The values, {@code null} if not specified.
	 */
	List<EncryptionMethod> getRequestObjectJWEEncs();


	/**
	 * Returns the supported JARM JWS algorithms ({@code authorization_signing_alg_values_supported}).
	 *
	 * @return The values, {@code null} if not specified.
	 */
	List<JWSAlgorithm> getAuthorizationJWSAlgs();


	/**
	 * Returns the supported JARM JWE algorithms ({@code authorization_encryption_alg_values_supported}).
	 *
	 * @return The values, {@code null} if not specified.
	 */
	List<JWEAlgorithm> getAuthorizationJWEAlgs();


	/**
	 * Returns the supported JARM JWE encryption methods ({@code authorization_encryption_enc_values_supported}).
	 *
	 * @return The values, {@code null} if not specified.
	 */
	List<EncryptionMethod> getAuthorizationJWEEncs();


	/**
	 * Returns the supported DPoP proof JWS algorithms ({@code dpop_signing_alg_values_supported}).
	 *
	 * @return The values, {@code null} if not specified.
	 */
	List<JWSAlgorithm> getDPoPJWSAlgs();


	/**
	 * Returns the supported UI locales ({@code ui_locales_supported}).
	 *
	 * @return The values, {@code null} if not specified.
	 */
	List<LangTag> getUILocales();


	/**
	 * Returns the supported authorisation details types (RFC 9396) ({@code authorization_details_types_supported}).
	 *
	 * @return The values, {@code null} if not specified.
	 */
	List<AuthorizationType> getAuthorizationDetailsTypes();


	/**
	 * Returns the supported CIBA token delivery modes ({@code backchannel_token_delivery_modes_supported}).
	 *
	 * @return The values, {@code null} if not specified.
	 */
	List<BackChannelTokenDeliveryMode> getBackChannelTokenDeliveryModes();


	/**
	 * Returns the supported JWS algorithms of signed CIBA requests ({@code backchannel_authentication_request_signing_alg_values_supported}).
	 *
	 * @return The values, {@code null} if not specified.
	 */
	List<JWSAlgorithm> getBackChannelAuthenticationRequestJWSAlgs();


	/**
	 * Returns the supported federation client registration types ({@code client_registration_types_supported}).
	 *
	 * @return The values, {@code null} if not specified.
	 */
	List<ClientRegistrationType> getClientRegistrationTypes();


	/**
	 * Returns the support of the request parameter ({@code request_parameter_supported}).
	 *
	 * @return The value, {@code false} if not specified.
	 */
	boolean supportsRequestParam();


	/**
	 * Returns the support of the request_uri parameter ({@code request_uri_parameter_supported}).
	 *
	 * @return The value, {@code false} if not specified.
	 */
	boolean supportsRequestURIParam();


	/**
	 * Returns the requirement to register request_uri values ({@code require_request_uri_registration}).
	 *
	 * @return The value, {@code false} if not specified.
	 */
	boolean requiresRequestURIRegistration();


	/**
	 * Returns the requirement of signed request objects ({@code require_signed_request_object}).
	 *
	 * @return The value, {@code false} if not specified.
	 */
	boolean requiresSignedRequestObject();


	/**
	 * Returns the support of the iss authorisation response parameter (RFC 9207) ({@code authorization_response_iss_parameter_supported}).
	 *
	 * @return The value, {@code false} if not specified.
	 */
	boolean supportsAuthorizationResponseIssuerParam();


	/**
	 * Returns the support of certificate-bound access tokens (RFC 8705) ({@code tls_client_certificate_bound_access_tokens}).
	 *
	 * @return The value, {@code false} if not specified.
	 */
	boolean supportsTLSClientCertificateBoundAccessTokens();


	/**
	 * Returns the support of the CIBA user_code parameter ({@code backchannel_user_code_parameter_supported}).
	 *
	 * @return The value, {@code false} if not specified.
	 */
	boolean supportsBackChannelUserCodeParam();


	/**
	 * Returns the organisation name ({@code organization_name}).
	 *
	 * @return The name, {@code null} if not specified.
	 */
	String getOrganizationName();


	/**
	 * Returns the client authentication methods of federation automatic
	 * registration per endpoint ({@code client_registration_authn_methods_supported}).
	 *
	 * @return The methods, {@code null} if not specified.
	 */
	Map<EndpointName,List<ClientAuthenticationMethod>> getClientRegistrationAuthnMethods();


	/**
	 * Returns a custom parameter.
	 *
	 * @param name The parameter name.
	 *
	 * @return The value, {@code null} if not specified.
	 */
	Object getCustomParameter(final String name);


	/**
	 * Returns the custom parameters.
	 *
	 * @return The custom parameters, as the live JSON object.
	 */
	JSONObject getCustomParameters();


	/**
	 * Returns the JSON object of this metadata.
	 *
	 * @return The JSON object.
	 */
	JSONObject toJSONObject();
}
