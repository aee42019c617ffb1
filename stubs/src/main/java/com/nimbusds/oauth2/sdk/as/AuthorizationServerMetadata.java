/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.as;


import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ParseException;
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
import net.jcip.annotations.NotThreadSafe;
import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;


/**
 * OAuth 2.0 authorisation server metadata (RFC 8414) with the extension
 * members the program uses: pushed authorisation requests, JARM, DPoP,
 * mutual TLS, rich authorisation requests, CIBA and OpenID Connect
 * Federation. Other members are kept as custom parameters; a subclass
 * takes its own members out of them.
 */
@NotThreadSafe
public class AuthorizationServerMetadata implements ReadOnlyAuthorizationServerMetadata {


	/**
	 * The names of the members of this class.
	 */
	private static final Set<String> REGISTERED_PARAMETER_NAMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
		"issuer",
		"authorization_endpoint",
		"token_endpoint",
		"registration_endpoint",
		"introspection_endpoint",
		"revocation_endpoint",
		"pushed_authorization_request_endpoint",
		"backchannel_authentication_endpoint",
		"federation_registration_endpoint",
		"jwks_uri",
		"signed_jwks_uri",
		"service_documentation",
		"op_policy_uri",
		"op_tos_uri",
		"scopes_supported",
		"response_types_supported",
		"response_modes_supported",
		"grant_types_supported",
		"code_challenge_methods_supported",
		"token_endpoint_auth_methods_supported",
		"token_endpoint_auth_signing_alg_values_supported",
		"request_object_signing_alg_values_supported",
		"request_object_encryption_alg_values_supported",
		"request_object_encryption_enc_values_supported",
		"authorization_signing_alg_values_supported",
		"authorization_encryption_alg_values_supported",
		"authorization_encryption_enc_values_supported",
		"dpop_signing_alg_values_supported",
		"ui_locales_supported",
		"authorization_details_types_supported",
		"backchannel_token_delivery_modes_supported",
		"backchannel_authentication_request_signing_alg_values_supported",
		"client_registration_types_supported",
		"request_parameter_supported",
		"request_uri_parameter_supported",
		"require_request_uri_registration",
		"require_signed_request_object",
		"authorization_response_iss_parameter_supported",
		"tls_client_certificate_bound_access_tokens",
		"backchannel_user_code_parameter_supported",
		"organization_name",
		"client_registration_authn_methods_supported")));


	private final Issuer issuer;


	private URI authorizationEndpointURI;


	private URI tokenEndpointURI;


	private URI registrationEndpointURI;


	private URI introspectionEndpointURI;


	private URI revocationEndpointURI;


	private URI pushedAuthorizationRequestEndpointURI;


	private URI backChannelAuthenticationEndpointURI;


	private URI federationRegistrationEndpointURI;


	private URI jWKSetURI;


	private URI signedJWKSetURI;


	private URI serviceDocsURI;


	private URI policyURI;


	private URI termsOfServiceURI;


	private Scope scopes;


	private List<ResponseType> responseTypes;


	private List<ResponseMode> responseModes;


	private List<GrantType> grantTypes;


	private List<CodeChallengeMethod> codeChallengeMethods;


	private List<ClientAuthenticationMethod> tokenEndpointAuthMethods;


	private List<JWSAlgorithm> tokenEndpointJWSAlgs;


	private List<JWSAlgorithm> requestObjectJWSAlgs;


	private List<JWEAlgorithm> requestObjectJWEAlgs;


	private List<EncryptionMethod> requestObjectJWEEncs;


	private List<JWSAlgorithm> authorizationJWSAlgs;


	private List<JWEAlgorithm> authorizationJWEAlgs;


	private List<EncryptionMethod> authorizationJWEEncs;


	private List<JWSAlgorithm> dPoPJWSAlgs;


	private List<LangTag> uILocales;


	private List<AuthorizationType> authorizationDetailsTypes;


	private List<BackChannelTokenDeliveryMode> backChannelTokenDeliveryModes;


	private List<JWSAlgorithm> backChannelAuthenticationRequestJWSAlgs;


	private List<ClientRegistrationType> clientRegistrationTypes;


	private boolean supportsRequestParam;


	private boolean supportsRequestURIParam;


	private boolean requiresRequestURIRegistration;


	private boolean requiresSignedRequestObject;


	private boolean supportsAuthorizationResponseIssuerParam;


	private boolean supportsTLSClientCertificateBoundAccessTokens;


	private boolean supportsBackChannelUserCodeParam;


	private String organizationName;


	private Map<EndpointName,List<ClientAuthenticationMethod>> clientRegistrationAuthnMethods;


	/**
	 * The custom parameters.
	 */
	private JSONObject customParameters = new JSONObject();


	/**
	 * Creates new authorisation server metadata.
	 *
	 * @param issuer The issuer. Must not be {@code null}.
	 */
	public AuthorizationServerMetadata(final Issuer issuer) {

		// Only a null issuer is rejected in this stub. The library's constructor also throws for
		// an issuer that is not a URI, or that has a query or fragment component.
		if (issuer == null) {
			throw new IllegalArgumentException("The issuer must not be null");
		}
		this.issuer = issuer;
	}


	/**
	 * Creates a copy of the specified authorisation server metadata.
	 *
	 * @param metadata The metadata to copy. Must not be {@code null}.
	 */
	protected AuthorizationServerMetadata(final AuthorizationServerMetadata metadata) {

		this.issuer = metadata.issuer;
		authorizationEndpointURI = metadata.authorizationEndpointURI;
		tokenEndpointURI = metadata.tokenEndpointURI;
		registrationEndpointURI = metadata.registrationEndpointURI;
		introspectionEndpointURI = metadata.introspectionEndpointURI;
		revocationEndpointURI = metadata.revocationEndpointURI;
		pushedAuthorizationRequestEndpointURI = metadata.pushedAuthorizationRequestEndpointURI;
		backChannelAuthenticationEndpointURI = metadata.backChannelAuthenticationEndpointURI;
		federationRegistrationEndpointURI = metadata.federationRegistrationEndpointURI;
		jWKSetURI = metadata.jWKSetURI;
		signedJWKSetURI = metadata.signedJWKSetURI;
		serviceDocsURI = metadata.serviceDocsURI;
		policyURI = metadata.policyURI;
		termsOfServiceURI = metadata.termsOfServiceURI;
		scopes = metadata.scopes;
		responseTypes = metadata.responseTypes;
		responseModes = metadata.responseModes;
		grantTypes = metadata.grantTypes;
		codeChallengeMethods = metadata.codeChallengeMethods;
		tokenEndpointAuthMethods = metadata.tokenEndpointAuthMethods;
		tokenEndpointJWSAlgs = metadata.tokenEndpointJWSAlgs;
		requestObjectJWSAlgs = metadata.requestObjectJWSAlgs;
		requestObjectJWEAlgs = metadata.requestObjectJWEAlgs;
		requestObjectJWEEncs = metadata.requestObjectJWEEncs;
		authorizationJWSAlgs = metadata.authorizationJWSAlgs;
		authorizationJWEAlgs = metadata.authorizationJWEAlgs;
		authorizationJWEEncs = metadata.authorizationJWEEncs;
		dPoPJWSAlgs = metadata.dPoPJWSAlgs;
		uILocales = metadata.uILocales;
		authorizationDetailsTypes = metadata.authorizationDetailsTypes;
		backChannelTokenDeliveryModes = metadata.backChannelTokenDeliveryModes;
		backChannelAuthenticationRequestJWSAlgs = metadata.backChannelAuthenticationRequestJWSAlgs;
		clientRegistrationTypes = metadata.clientRegistrationTypes;
		supportsRequestParam = metadata.supportsRequestParam;
		supportsRequestURIParam = metadata.supportsRequestURIParam;
		requiresRequestURIRegistration = metadata.requiresRequestURIRegistration;
		requiresSignedRequestObject = metadata.requiresSignedRequestObject;
		supportsAuthorizationResponseIssuerParam = metadata.supportsAuthorizationResponseIssuerParam;
		supportsTLSClientCertificateBoundAccessTokens = metadata.supportsTLSClientCertificateBoundAccessTokens;
		supportsBackChannelUserCodeParam = metadata.supportsBackChannelUserCodeParam;
		organizationName = metadata.organizationName;
		clientRegistrationAuthnMethods = metadata.clientRegistrationAuthnMethods;
		customParameters = new JSONObject(metadata.customParameters);
	}


	/**
	 * Returns the names of the registered members of this class.
	 *
	 * @return The member names.
	 */
	public static Set<String> getRegisteredParameterNames() {

		return REGISTERED_PARAMETER_NAMES;
	}


	@Override
	public Issuer getIssuer() {

		return issuer;
	}


	@Override
	public URI getAuthorizationEndpointURI() {

		return authorizationEndpointURI;
	}


	/**
	 * Sets the authorization endpoint URI ({@code authorization_endpoint}).
	 *
	 * @param uri The URI, {@code null} if not specified.
	 */
	public void setAuthorizationEndpointURI(final URI uri) {

		this.authorizationEndpointURI = uri;
	}


	@Override
	public URI getTokenEndpointURI() {

		return tokenEndpointURI;
	}


	/**
	 * Sets the token endpoint URI ({@code token_endpoint}).
	 *
	 * @param uri The URI, {@code null} if not specified.
	 */
	public void setTokenEndpointURI(final URI uri) {

		this.tokenEndpointURI = uri;
	}


	@Override
	public URI getRegistrationEndpointURI() {

		return registrationEndpointURI;
	}


	/**
	 * Sets the client registration endpoint URI ({@code registration_endpoint}).
	 *
	 * @param uri The URI, {@code null} if not specified.
	 */
	public void setRegistrationEndpointURI(final URI uri) {

		this.registrationEndpointURI = uri;
	}


	@Override
	public URI getIntrospectionEndpointURI() {

		return introspectionEndpointURI;
	}


	/**
	 * Sets the token introspection endpoint URI ({@code introspection_endpoint}).
	 *
	 * @param uri The URI, {@code null} if not specified.
	 */
	public void setIntrospectionEndpointURI(final URI uri) {

		this.introspectionEndpointURI = uri;
	}


	@Override
	public URI getRevocationEndpointURI() {

		return revocationEndpointURI;
	}


	/**
	 * Sets the token revocation endpoint URI ({@code revocation_endpoint}).
	 *
	 * @param uri The URI, {@code null} if not specified.
	 */
	public void setRevocationEndpointURI(final URI uri) {

		this.revocationEndpointURI = uri;
	}


	@Override
	public URI getPushedAuthorizationRequestEndpointURI() {

		return pushedAuthorizationRequestEndpointURI;
	}


	/**
	 * Sets the pushed authorisation request endpoint URI ({@code pushed_authorization_request_endpoint}).
	 *
	 * @param uri The URI, {@code null} if not specified.
	 */
	public void setPushedAuthorizationRequestEndpointURI(final URI uri) {

		this.pushedAuthorizationRequestEndpointURI = uri;
	}


	@Override
	public URI getBackChannelAuthenticationEndpointURI() {

		return backChannelAuthenticationEndpointURI;
	}


	/**
	 * Sets the CIBA endpoint URI ({@code backchannel_authentication_endpoint}).
	 *
	 * @param uri The URI, {@code null} if not specified.
	 */
	public void setBackChannelAuthenticationEndpointURI(final URI uri) {

		this.backChannelAuthenticationEndpointURI = uri;
	}


	@Override
	public URI getFederationRegistrationEndpointURI() {

		return federationRegistrationEndpointURI;
	}


	/**
	 * Sets the federation registration endpoint URI ({@code federation_registration_endpoint}).
	 *
	 * @param uri The URI, {@code null} if not specified.
	 */
	public void setFederationRegistrationEndpointURI(final URI uri) {

		this.federationRegistrationEndpointURI = uri;
	}


	@Override
	public URI getJWKSetURI() {

		return jWKSetURI;
	}


	/**
	 * Sets the JWK set URI ({@code jwks_uri}).
	 *
	 * @param uri The URI, {@code null} if not specified.
	 */
	public void setJWKSetURI(final URI uri) {

		this.jWKSetURI = uri;
	}


	@Override
	public URI getSignedJWKSetURI() {

		return signedJWKSetURI;
	}


	/**
	 * Sets the signed JWK set URI (OpenID Connect Federation) ({@code signed_jwks_uri}).
	 *
	 * @param uri The URI, {@code null} if not specified.
	 */
	public void setSignedJWKSetURI(final URI uri) {

		this.signedJWKSetURI = uri;
	}


	@Override
	public URI getServiceDocsURI() {

		return serviceDocsURI;
	}


	/**
	 * Sets the service documentation URI ({@code service_documentation}).
	 *
	 * @param uri The URI, {@code null} if not specified.
	 */
	public void setServiceDocsURI(final URI uri) {

		this.serviceDocsURI = uri;
	}


	@Override
	public URI getPolicyURI() {

		return policyURI;
	}


	/**
	 * Sets the policy URI ({@code op_policy_uri}).
	 *
	 * @param uri The URI, {@code null} if not specified.
	 */
	public void setPolicyURI(final URI uri) {

		this.policyURI = uri;
	}


	@Override
	public URI getTermsOfServiceURI() {

		return termsOfServiceURI;
	}


	/**
	 * Sets the terms of service URI ({@code op_tos_uri}).
	 *
	 * @param uri The URI, {@code null} if not specified.
	 */
	public void setTermsOfServiceURI(final URI uri) {

		this.termsOfServiceURI = uri;
	}


	@Override
	public Scope getScopes() {

		return scopes;
	}


	/**
	 * Sets the supported scope values ({@code scopes_supported}).
	 *
	 * @param scopes The scope values, {@code null} if not specified.
	 */
	public void setScopes(final Scope scopes) {

		this.scopes = scopes;
	}


	@Override
	public List<ResponseType> getResponseTypes() {

		return responseTypes;
	}


	/**
	 * Sets the supported response types ({@code response_types_supported}).
	 *
	 * @param list The values, {@code null} if not specified.
	 */
	public void setResponseTypes(final List<ResponseType> list) {

		this.responseTypes = list;
	}


	@Override
	public List<ResponseMode> getResponseModes() {

		return responseModes;
	}


	/**
	 * Sets the supported response modes ({@code response_modes_supported}).
	 *
	 * @param list The values, {@code null} if not specified.
	 */
	public void setResponseModes(final List<ResponseMode> list) {

		this.responseModes = list;
	}


	@Override
	public List<GrantType> getGrantTypes() {

		return grantTypes;
	}


	/**
	 * Sets the supported grant types ({@code grant_types_supported}).
	 *
	 * @param list The values, {@code null} if not specified.
	 */
	public void setGrantTypes(final List<GrantType> list) {

		this.grantTypes = list;
	}


	@Override
	public List<CodeChallengeMethod> getCodeChallengeMethods() {

		return codeChallengeMethods;
	}


	/**
	 * Sets the supported PKCE code challenge methods ({@code code_challenge_methods_supported}).
	 *
	 * @param list The values, {@code null} if not specified.
	 */
	public void setCodeChallengeMethods(final List<CodeChallengeMethod> list) {

		this.codeChallengeMethods = list;
	}


	@Override
	public List<ClientAuthenticationMethod> getTokenEndpointAuthMethods() {

		return tokenEndpointAuthMethods;
	}


	/**
	 * Sets the supported token endpoint authentication methods ({@code token_endpoint_auth_methods_supported}).
	 *
	 * @param list The values, {@code null} if not specified.
	 */
	public void setTokenEndpointAuthMethods(final List<ClientAuthenticationMethod> list) {

		this.tokenEndpointAuthMethods = list;
	}


	@Override
	public List<JWSAlgorithm> getTokenEndpointJWSAlgs() {

		return tokenEndpointJWSAlgs;
	}


	/**
	 * Sets the supported JWS algorithms of JWT client authentication ({@code token_endpoint_auth_signing_alg_values_supported}).
	 *
	 * @param list The values, {@code null} if not specified.
	 */
	public void setTokenEndpointJWSAlgs(final List<JWSAlgorithm> list) {

		this.tokenEndpointJWSAlgs = list;
	}


	@Override
	public List<JWSAlgorithm> getRequestObjectJWSAlgs() {

		return requestObjectJWSAlgs;
	}


	/**
	 * Sets the supported request object JWS algorithms ({@code request_object_signing_alg_values_supported}).
	 *
	 * @param list The values, {@code null} if not specified.
	 */
	public void setRequestObjectJWSAlgs(final List<JWSAlgorithm> list) {

		this.requestObjectJWSAlgs = list;
	}


	@Override
	public List<JWEAlgorithm> getRequestObjectJWEAlgs() {

		return requestObjectJWEAlgs;
	}


	/**
	 * Sets the supported request object JWE algorithms ({@code request_object_encryption_alg_values_supported}).
	 *
	 * @param list The values, {@code null} if not specified.
	 */
	public void setRequestObjectJWEAlgs(final List<JWEAlgorithm> list) {

		this.requestObjectJWEAlgs = list;
	}


	@Override
	public List<EncryptionMethod> getRequestObjectJWEEncs() {

		return requestObjectJWEEncs;
	}


	/**
	 * Sets the supported request object JWE encryption methods ({@code request_object_encryption_enc_values_supported}).
	 *
	 * @param list The values, {@code null} if not specified.
	 */
	public void setRequestObjectJWEEncs(final List<EncryptionMethod> list) {

		this.requestObjectJWEEncs = list;
	}


	@Override
	public List<JWSAlgorithm> getAuthorizationJWSAlgs() {

		return authorizationJWSAlgs;
	}


	/**
	 * Sets the supported JARM JWS algorithms ({@code authorization_signing_alg_values_supported}).
	 *
	 * @param list The values, {@code null} if not specified.
	 */
	public void setAuthorizationJWSAlgs(final List<JWSAlgorithm> list) {

		this.authorizationJWSAlgs = list;
	}


	@Override
	public List<JWEAlgorithm> getAuthorizationJWEAlgs() {

		return authorizationJWEAlgs;
	}


	/**
	 * Sets the supported JARM JWE algorithms ({@code authorization_encryption_alg_values_supported}).
	 *
	 * @param list The values, {@code null} if not specified.
	 */
	public void setAuthorizationJWEAlgs(final List<JWEAlgorithm> list) {

		this.authorizationJWEAlgs = list;
	}


	@Override
	public List<EncryptionMethod> getAuthorizationJWEEncs() {

		return authorizationJWEEncs;
	}


	/**
	 * Sets the supported JARM JWE encryption methods ({@code authorization_encryption_enc_values_supported}).
	 *
	 * @param list The values, {@code null} if not specified.
	 */
	public void setAuthorizationJWEEncs(final List<EncryptionMethod> list) {

		this.authorizationJWEEncs = list;
	}


	@Override
	public List<JWSAlgorithm> getDPoPJWSAlgs() {

		return dPoPJWSAlgs;
	}


	/**
	 * Sets the supported DPoP proof JWS algorithms ({@code dpop_signing_alg_values_supported}).
	 *
	 * @param list The values, {@code null} if not specified.
	 */
	public void setDPoPJWSAlgs(final List<JWSAlgorithm> list) {

		this.dPoPJWSAlgs = list;
	}


	@Override
	public List<LangTag> getUILocales() {

		return uILocales;
	}


	/**
	 * Sets the supported UI locales ({@code ui_locales_supported}).
	 *
	 * @param list The values, {@code null} if not specified.
	 */
	public void setUILocales(final List<LangTag> list) {

		this.uILocales = list;
	}


	@Override
	public List<AuthorizationType> getAuthorizationDetailsTypes() {

		return authorizationDetailsTypes;
	}


	/**
	 * Sets the supported authorisation details types (RFC 9396) ({@code authorization_details_types_supported}).
	 *
	 * @param list The values, {@code null} if not specified.
	 */
	public void setAuthorizationDetailsTypes(final List<AuthorizationType> list) {

		this.authorizationDetailsTypes = list;
	}


	@Override
	public List<BackChannelTokenDeliveryMode> getBackChannelTokenDeliveryModes() {

		return backChannelTokenDeliveryModes;
	}


	/**
	 * Sets the supported CIBA token delivery modes ({@code backchannel_token_delivery_modes_supported}).
	 *
	 * @param list The values, {@code null} if not specified.
	 */
	public void setBackChannelTokenDeliveryModes(final List<BackChannelTokenDeliveryMode> list) {

		this.backChannelTokenDeliveryModes = list;
	}


	@Override
	public List<JWSAlgorithm> getBackChannelAuthenticationRequestJWSAlgs() {

		return backChannelAuthenticationRequestJWSAlgs;
	}


	/**
	 * Sets the supported JWS algorithms of signed CIBA requests ({@code backchannel_authentication_request_signing_alg_values_supported}).
	 *
	 * @param list The values, {@code null} if not specified.
	 */
	public void setBackChannelAuthenticationRequestJWSAlgs(final List<JWSAlgorithm> list) {

		this.backChannelAuthenticationRequestJWSAlgs = list;
	}


	@Override
	public List<ClientRegistrationType> getClientRegistrationTypes() {

		return clientRegistrationTypes;
	}


	/**
	 * Sets the supported federation client registration types ({@code client_registration_types_supported}).
	 *
	 * @param list The values, {@code null} if not specified.
	 */
	public void setClientRegistrationTypes(final List<ClientRegistrationType> list) {

		this.clientRegistrationTypes = list;
	}


	@Override
	public boolean supportsRequestParam() {

		return supportsRequestParam;
	}


	/**
	 * Sets the support of the request parameter ({@code request_parameter_supported}).
	 *
	 * @param value The value.
	 */
	public void setSupportsRequestParam(final boolean value) {

		this.supportsRequestParam = value;
	}


	@Override
	public boolean supportsRequestURIParam() {

		return supportsRequestURIParam;
	}


	/**
	 * Sets the support of the request_uri parameter ({@code request_uri_parameter_supported}).
	 *
	 * @param value The value.
	 */
	public void setSupportsRequestURIParam(final boolean value) {

		this.supportsRequestURIParam = value;
	}


	@Override
	public boolean requiresRequestURIRegistration() {

		return requiresRequestURIRegistration;
	}


	/**
	 * Sets the requirement to register request_uri values ({@code require_request_uri_registration}).
	 *
	 * @param value The value.
	 */
	public void setRequiresRequestURIRegistration(final boolean value) {

		this.requiresRequestURIRegistration = value;
	}


	@Override
	public boolean requiresSignedRequestObject() {

		return requiresSignedRequestObject;
	}


	/**
	 * Sets the requirement of signed request objects ({@code require_signed_request_object}).
	 *
	 * @param value The value.
	 */
	public void setRequiresSignedRequestObject(final boolean value) {

		this.requiresSignedRequestObject = value;
	}


	@Override
	public boolean supportsAuthorizationResponseIssuerParam() {

		return supportsAuthorizationResponseIssuerParam;
	}


	/**
	 * Sets the support of the iss authorisation response parameter (RFC 9207) ({@code authorization_response_iss_parameter_supported}).
	 *
	 * @param value The value.
	 */
	public void setSupportsAuthorizationResponseIssuerParam(final boolean value) {

		this.supportsAuthorizationResponseIssuerParam = value;
	}


	@Override
	public boolean supportsTLSClientCertificateBoundAccessTokens() {

		return supportsTLSClientCertificateBoundAccessTokens;
	}


	/**
	 * Sets the support of certificate-bound access tokens (RFC 8705) ({@code tls_client_certificate_bound_access_tokens}).
	 *
	 * @param value The value.
	 */
	public void setSupportsTLSClientCertificateBoundAccessTokens(final boolean value) {

		this.supportsTLSClientCertificateBoundAccessTokens = value;
	}


	@Override
	public boolean supportsBackChannelUserCodeParam() {

		return supportsBackChannelUserCodeParam;
	}


	/**
	 * Sets the support of the CIBA user_code parameter ({@code backchannel_user_code_parameter_supported}).
	 *
	 * @param value The value.
	 */
	public void setSupportsBackChannelUserCodeParam(final boolean value) {

		this.supportsBackChannelUserCodeParam = value;
	}


	@Override
	public String getOrganizationName() {

		return organizationName;
	}


	/**
	 * Sets the organisation name ({@code organization_name}).
	 *
	 * @param organizationName The name, {@code null} if not specified.
	 */
	public void setOrganizationName(final String organizationName) {

		this.organizationName = organizationName;
	}


	@Override
	public Map<EndpointName,List<ClientAuthenticationMethod>> getClientRegistrationAuthnMethods() {

		return clientRegistrationAuthnMethods;
	}


	/**
	 * Sets the client authentication methods of federation automatic
	 * registration per endpoint
	 * ({@code client_registration_authn_methods_supported}).
	 *
	 * @param methods The methods, {@code null} if not specified.
	 */
	public void setClientRegistrationAuthnMethods(final Map<EndpointName,List<ClientAuthenticationMethod>> methods) {

		this.clientRegistrationAuthnMethods = methods;
	}


	@Override
	public Object getCustomParameter(final String name) {

		return customParameters.get(name);
	}


	@Override
	public JSONObject getCustomParameters() {

		return customParameters;
	}


	/**
	 * Sets a custom parameter.
	 *
	 * @param name  The parameter name. Must not be {@code null}.
	 * @param value The value, {@code null} to remove it.
	 */
	public void setCustomParameter(final String name, final Object value) {

		// Unlike the library, which throws for a registered parameter name, this stub accepts one.
		// toJSONObject then overwrites that value wherever it writes the registered member, as it
		// always does for the issuer and the boolean members.
		if (value == null) {
			customParameters.remove(name);
		} else {
			customParameters.put(name, value);
		}
	}


	/**
	 * Puts a list as a JSON array of strings.
	 */
	private static <T> void putList(final JSONObject o, final String name, final List<T> list, final java.util.function.Function<T,String> toString) {

		if (list == null) {
			return;
		}
		JSONArray a = new JSONArray();
		for (T e: list) {
			a.add(toString.apply(e));
		}
		o.put(name, a);
	}


	@Override
	public JSONObject toJSONObject() {

		JSONObject o = new JSONObject();
		o.putAll(customParameters);

		o.put("issuer", issuer.getValue());
		if (authorizationEndpointURI != null) {
			o.put("authorization_endpoint", authorizationEndpointURI.toString());
		}
		if (tokenEndpointURI != null) {
			o.put("token_endpoint", tokenEndpointURI.toString());
		}
		if (registrationEndpointURI != null) {
			o.put("registration_endpoint", registrationEndpointURI.toString());
		}
		if (introspectionEndpointURI != null) {
			o.put("introspection_endpoint", introspectionEndpointURI.toString());
		}
		if (revocationEndpointURI != null) {
			o.put("revocation_endpoint", revocationEndpointURI.toString());
		}
		if (pushedAuthorizationRequestEndpointURI != null) {
			o.put("pushed_authorization_request_endpoint", pushedAuthorizationRequestEndpointURI.toString());
		}
		if (backChannelAuthenticationEndpointURI != null) {
			o.put("backchannel_authentication_endpoint", backChannelAuthenticationEndpointURI.toString());
		}
		if (federationRegistrationEndpointURI != null) {
			o.put("federation_registration_endpoint", federationRegistrationEndpointURI.toString());
		}
		if (jWKSetURI != null) {
			o.put("jwks_uri", jWKSetURI.toString());
		}
		if (signedJWKSetURI != null) {
			o.put("signed_jwks_uri", signedJWKSetURI.toString());
		}
		if (serviceDocsURI != null) {
			o.put("service_documentation", serviceDocsURI.toString());
		}
		if (policyURI != null) {
			o.put("op_policy_uri", policyURI.toString());
		}
		if (termsOfServiceURI != null) {
			o.put("op_tos_uri", termsOfServiceURI.toString());
		}
		if (scopes != null) {
			putList(o, "scopes_supported", scopes.toStringList(), e -> e);
		}
		putList(o, "response_types_supported", responseTypes, e -> e.toString());
		putList(o, "response_modes_supported", responseModes, e -> e.getValue());
		putList(o, "grant_types_supported", grantTypes, e -> e.getValue());
		putList(o, "code_challenge_methods_supported", codeChallengeMethods, e -> e.getValue());
		putList(o, "token_endpoint_auth_methods_supported", tokenEndpointAuthMethods, e -> e.getValue());
		putList(o, "token_endpoint_auth_signing_alg_values_supported", tokenEndpointJWSAlgs, e -> e.getName());
		putList(o, "request_object_signing_alg_values_supported", requestObjectJWSAlgs, e -> e.getName());
		putList(o, "request_object_encryption_alg_values_supported", requestObjectJWEAlgs, e -> e.getName());
		putList(o, "request_object_encryption_enc_values_supported", requestObjectJWEEncs, e -> e.getName());
		putList(o, "authorization_signing_alg_values_supported", authorizationJWSAlgs, e -> e.getName());
		putList(o, "authorization_encryption_alg_values_supported", authorizationJWEAlgs, e -> e.getName());
		putList(o, "authorization_encryption_enc_values_supported", authorizationJWEEncs, e -> e.getName());
		putList(o, "dpop_signing_alg_values_supported", dPoPJWSAlgs, e -> e.getName());
		putList(o, "ui_locales_supported", uILocales, e -> e.toString());
		putList(o, "authorization_details_types_supported", authorizationDetailsTypes, e -> e.getValue());
		putList(o, "backchannel_token_delivery_modes_supported", backChannelTokenDeliveryModes, e -> e.getValue());
		putList(o, "backchannel_authentication_request_signing_alg_values_supported", backChannelAuthenticationRequestJWSAlgs, e -> e.getName());
		putList(o, "client_registration_types_supported", clientRegistrationTypes, e -> e.getValue());
		o.put("request_parameter_supported", supportsRequestParam);
		o.put("request_uri_parameter_supported", supportsRequestURIParam);
		o.put("require_request_uri_registration", requiresRequestURIRegistration);
		o.put("require_signed_request_object", requiresSignedRequestObject);
		o.put("authorization_response_iss_parameter_supported", supportsAuthorizationResponseIssuerParam);
		o.put("tls_client_certificate_bound_access_tokens", supportsTLSClientCertificateBoundAccessTokens);
		o.put("backchannel_user_code_parameter_supported", supportsBackChannelUserCodeParam);
		if (organizationName != null) {
			o.put("organization_name", organizationName);
		}
		if (clientRegistrationAuthnMethods != null) {
			JSONObject methods = new JSONObject();
			for (Map.Entry<EndpointName,List<ClientAuthenticationMethod>> en: clientRegistrationAuthnMethods.entrySet()) {
				JSONArray a = new JSONArray();
				for (ClientAuthenticationMethod m: en.getValue()) {
					a.add(m.getValue());
				}
				methods.put(en.getKey().getValue(), a);
			}
			o.put("client_registration_authn_methods_supported", methods);
		}

		return o;
	}


	/**
	 * Parses a language tag.
	 */
	private static LangTag parseLangTag(final String s)
		throws ParseException {

		try {
			return LangTag.parse(s);
		} catch (LangTagException e) {
			throw new ParseException("Invalid language tag: " + s, e);
		}
	}


	/**
	 * A parser of one list element.
	 */
	private interface ElementParser<T> {

		T parse(String s) throws ParseException;
	}


	/**
	 * Parses a JSON array of strings member.
	 */
	private static <T> List<T> parseList(final JSONObject o, final String name, final ElementParser<T> parser)
		throws ParseException {

		Object v = o.get(name);
		if (v == null) {
			return null;
		}
		if (! (v instanceof List)) {
			throw new ParseException("The " + name + " member must be a JSON array");
		}
		List<T> list = new ArrayList<>();
		for (Object item: (List<?>) v) {
			if (! (item instanceof String)) {
				throw new ParseException("The " + name + " member must be a JSON array of strings");
			}
			list.add(parser.parse((String) item));
		}
		return list;
	}


	/**
	 * Parses a URI member.
	 */
	private static URI parseURI(final JSONObject o, final String name)
		throws ParseException {

		Object v = o.get(name);
		if (v == null) {
			return null;
		}
		if (! (v instanceof String)) {
			throw new ParseException("The " + name + " member must be a string");
		}
		try {
			return new URI((String) v);
		} catch (java.net.URISyntaxException e) {
			throw new ParseException("Invalid " + name + " URI: " + e.getMessage(), e);
		}
	}


	/**
	 * Parses a boolean member.
	 */
	private static boolean parseBoolean(final JSONObject o, final String name, final boolean def)
		throws ParseException {

		Object v = o.get(name);
		if (v == null) {
			return def;
		}
		if (! (v instanceof Boolean)) {
			throw new ParseException("The " + name + " member must be a boolean");
		}
		return (Boolean) v;
	}


	/**
	 * Parses authorisation server metadata from a JSON object. Members not
	 * known here are kept as custom parameters.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The metadata.
	 *
	 * @throws ParseException If the issuer is missing or a member is
	 *                        invalid.
	 */
	public static AuthorizationServerMetadata parse(final JSONObject jsonObject)
		throws ParseException {

		Object iss = jsonObject.get("issuer");
		if (! (iss instanceof String) || ((String) iss).isBlank()) {
			throw new ParseException("Missing or invalid issuer");
		}

		AuthorizationServerMetadata as = new AuthorizationServerMetadata(new Issuer((String) iss));

		as.authorizationEndpointURI = parseURI(jsonObject, "authorization_endpoint");
		as.tokenEndpointURI = parseURI(jsonObject, "token_endpoint");
		as.registrationEndpointURI = parseURI(jsonObject, "registration_endpoint");
		as.introspectionEndpointURI = parseURI(jsonObject, "introspection_endpoint");
		as.revocationEndpointURI = parseURI(jsonObject, "revocation_endpoint");
		as.pushedAuthorizationRequestEndpointURI = parseURI(jsonObject, "pushed_authorization_request_endpoint");
		as.backChannelAuthenticationEndpointURI = parseURI(jsonObject, "backchannel_authentication_endpoint");
		as.federationRegistrationEndpointURI = parseURI(jsonObject, "federation_registration_endpoint");
		as.jWKSetURI = parseURI(jsonObject, "jwks_uri");
		as.signedJWKSetURI = parseURI(jsonObject, "signed_jwks_uri");
		as.serviceDocsURI = parseURI(jsonObject, "service_documentation");
		as.policyURI = parseURI(jsonObject, "op_policy_uri");
		as.termsOfServiceURI = parseURI(jsonObject, "op_tos_uri");
		List<String> scopeValues = parseList(jsonObject, "scopes_supported", s -> s);
		if (scopeValues != null) {
			as.scopes = Scope.parse(scopeValues);
		}
		as.responseTypes = parseList(jsonObject, "response_types_supported", s -> ResponseType.parse(s));
		as.responseModes = parseList(jsonObject, "response_modes_supported", s -> new ResponseMode(s));
		as.grantTypes = parseList(jsonObject, "grant_types_supported", s -> GrantType.parse(s));
		as.codeChallengeMethods = parseList(jsonObject, "code_challenge_methods_supported", s -> CodeChallengeMethod.parse(s));
		as.tokenEndpointAuthMethods = parseList(jsonObject, "token_endpoint_auth_methods_supported", s -> ClientAuthenticationMethod.parse(s));
		as.tokenEndpointJWSAlgs = parseList(jsonObject, "token_endpoint_auth_signing_alg_values_supported", s -> JWSAlgorithm.parse(s));
		as.requestObjectJWSAlgs = parseList(jsonObject, "request_object_signing_alg_values_supported", s -> JWSAlgorithm.parse(s));
		as.requestObjectJWEAlgs = parseList(jsonObject, "request_object_encryption_alg_values_supported", s -> JWEAlgorithm.parse(s));
		as.requestObjectJWEEncs = parseList(jsonObject, "request_object_encryption_enc_values_supported", s -> EncryptionMethod.parse(s));
		as.authorizationJWSAlgs = parseList(jsonObject, "authorization_signing_alg_values_supported", s -> JWSAlgorithm.parse(s));
		as.authorizationJWEAlgs = parseList(jsonObject, "authorization_encryption_alg_values_supported", s -> JWEAlgorithm.parse(s));
		as.authorizationJWEEncs = parseList(jsonObject, "authorization_encryption_enc_values_supported", s -> EncryptionMethod.parse(s));
		as.dPoPJWSAlgs = parseList(jsonObject, "dpop_signing_alg_values_supported", s -> JWSAlgorithm.parse(s));
		as.uILocales = parseList(jsonObject, "ui_locales_supported", s -> parseLangTag(s));
		as.authorizationDetailsTypes = parseList(jsonObject, "authorization_details_types_supported", s -> new AuthorizationType(s));
		as.backChannelTokenDeliveryModes = parseList(jsonObject, "backchannel_token_delivery_modes_supported", s -> BackChannelTokenDeliveryMode.parse(s));
		as.backChannelAuthenticationRequestJWSAlgs = parseList(jsonObject, "backchannel_authentication_request_signing_alg_values_supported", s -> JWSAlgorithm.parse(s));
		as.clientRegistrationTypes = parseList(jsonObject, "client_registration_types_supported", s -> new ClientRegistrationType(s));
		as.supportsRequestParam = parseBoolean(jsonObject, "request_parameter_supported", false);
		as.supportsRequestURIParam = parseBoolean(jsonObject, "request_uri_parameter_supported", false);
		as.requiresRequestURIRegistration = parseBoolean(jsonObject, "require_request_uri_registration", false);
		as.requiresSignedRequestObject = parseBoolean(jsonObject, "require_signed_request_object", false);
		as.supportsAuthorizationResponseIssuerParam = parseBoolean(jsonObject, "authorization_response_iss_parameter_supported", false);
		as.supportsTLSClientCertificateBoundAccessTokens = parseBoolean(jsonObject, "tls_client_certificate_bound_access_tokens", false);
		as.supportsBackChannelUserCodeParam = parseBoolean(jsonObject, "backchannel_user_code_parameter_supported", false);
		Object org = jsonObject.get("organization_name");
		if (org instanceof String) {
			as.organizationName = (String) org;
		}
		Object methods = jsonObject.get("client_registration_authn_methods_supported");
		if (methods instanceof JSONObject) {
			as.clientRegistrationAuthnMethods = new LinkedHashMap<>();
			for (String endpoint: ((JSONObject) methods).keySet()) {
				as.clientRegistrationAuthnMethods.put(new EndpointName(endpoint),
					parseList((JSONObject) methods, endpoint, ClientAuthenticationMethod::parse));
			}
		}

		JSONObject custom = new JSONObject(jsonObject);
		custom.keySet().removeAll(REGISTERED_PARAMETER_NAMES);
		as.customParameters = custom;

		return as;
	}
}
