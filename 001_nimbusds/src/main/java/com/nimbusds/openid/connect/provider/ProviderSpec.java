package com.nimbusds.openid.connect.provider;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.ciba.BackChannelTokenDeliveryMode;
import com.nimbusds.oauth2.sdk.dpop.verifiers.DPoPTokenRequestVerifier;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.openid.connect.provider.common.JOSEConstants;
import com.nimbusds.openid.connect.sdk.OIDCResponseTypeValue;
import com.nimbusds.openid.connect.sdk.Prompt;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.openid.connect.sdk.claims.ClaimType;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;
import com.nimbusds.openid.connect.sdk.op.EndpointName;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Provider specification constants, such as supported parameter values.
 */
public final class ProviderSpec {
	
	
	/**
	 * The software version.
	 */
	public static final String SOFTWARE_VERSION = Version.getVersion();
	
	
	/**
	 * Supported response type combinations.
	 */
	public static final Set<ResponseType> RESPONSE_TYPES;
	
	
	/**
	 * Supported response mode values.
	 */
	public static final Set<ResponseMode> RESPONSE_MODES;
	
	
	/**
	 * Supported grant types.
	 */
	public static final Set<GrantType> GRANT_TYPES;
	
	
	/**
	 * Supported PKCE code challenge methods.
	 */
	public static final Set<CodeChallengeMethod> CODE_CHALLENGE_METHODS;
	
	
	/**
	 * If {@code true} the OIDC provider supports client
	 * X.509 certificate bound access tokens.
	 */
	public static final boolean SUPPORTS_CLIENT_X509_CERT_BOUND_ACCESS_TOKENS = true;
	
	
	/**
	 * Supported subject types.
	 */
	public static final Set<SubjectType> SUBJECT_TYPES;
	
	
	/**
	 * Supported prompt types.
	 */
	public static final Set<Prompt.Type> PROMPT_TYPES = Set.of(
		Prompt.Type.NONE,
		Prompt.Type.LOGIN,
		Prompt.Type.CONSENT,
		Prompt.Type.SELECT_ACCOUNT,
		Prompt.Type.CREATE);
	
	
	/**
	 * Supported token endpoint client authentication methods.
	 */
	public static final Set<ClientAuthenticationMethod> TOKEN_ENDPOINT_AUTH_METHODS;
	
	
	/**
	 * Supported token endpoint client authentication JWS algorithms.
	 */
	public static final Set<JWSAlgorithm> TOKEN_ENDPOINT_JWS_ALGS;
	
	
	/**
	 * Supported JWT-Secured Authorisation Request (JAR) signature
	 * algorithms.
	 */
	public static final Set<JWSAlgorithm> JAR_JWS_ALGS;
	
	
	/**
	 * Supported JWT-Secured Authorisation Request (JAR) encryption
	 * algorithms.
	 */
	public static final Set<JWEAlgorithm> JAR_JWE_ALGS;
	
	
	/**
	 * Supported JWT-Secured Authorisation Request (JAR) encryption
	 * methods.
	 */
	public static final Set<EncryptionMethod> JAR_JWE_ENCS;
	
	
	/**
	 * Supported JWT Secured Authorisation Response (JARM) signature
	 * algorithms.
	 */
	public static final Set<JWSAlgorithm> JARM_JWS_ALGS;
	
	
	/**
	 * Supported JWT Secured Authorisation Response (JARM) encryption
	 * algorithms.
	 */
	public static final Set<JWEAlgorithm> JARM_JWE_ALGS;
	
	
	/**
	 * Supported JWT Secured Authorisation Response (JARM) encryption
	 * methods.
	 */
	public static final Set<EncryptionMethod> JARM_JWE_ENCS;
	
	
	/**
	 * Supported asymmetric Demonstrating Proof-of-Possession (DPoP) JWS
	 * algorithms.
	 */
	public static final Set<JWSAlgorithm> DPOP_JWS_ALGS = DPoPTokenRequestVerifier.SUPPORTED_JWS_ALGORITHMS;
	
	
	
	
	/**
	 * Supported ID Token JWS algorithms.
	 */
	public static final Set<JWSAlgorithm> ID_TOKEN_JWS_ALGS;
	
	
	/**
	 * Supported ID Token JWE algorithms.
	 */
	public static final Set<JWEAlgorithm> ID_TOKEN_JWE_ALGS;
	
	
	/**
	 * Supported ID Token JWE encryption methods.
	 */
	public static final Set<EncryptionMethod> ID_TOKEN_JWE_ENCS;
	
	
	/**
	 * Supported UserInfo JWS algorithms.
	 */
	public static final Set<JWSAlgorithm> USERINFO_JWS_ALGS;
	
	
	/**
	 * Supported UserInfo JWE algorithms.
	 */
	public static final Set<JWEAlgorithm> USERINFO_JWE_ALGS;
	
	
	/**
	 * Supported UserInfo JWE encryption methods.
	 */
	public static final Set<EncryptionMethod> USERINFO_JWE_ENCS;
	
	
	/**
	 * Supported claim types.
	 */
	public static final Set<ClaimType> CLAIM_TYPES;
	
	
	/**
	 * OpenID Connect claims request parameter support.
	 */
	public static final boolean CLAIMS_PARAM_SUPPORTED = true;
	
	
	/**
	 * OpenID Connect request object support (via the authorisation request
	 * {@code request} query parameter).
	 */
	public static final boolean REQUEST_PARAM_SUPPORTED = true;
	
	
	/**
	 * OpenID Connect Request by reference support (via the authorisation
	 * request {@code request_uri} query parameter).
	 */
	public static final boolean REQUEST_URI_PARAM_SUPPORTED = true;
	
	
	/**
	 * Whether the OIDC provider requires registration of request_uri
	 * values.
	 */
	public static final boolean REQUIRES_REQUEST_URI_REGISTRATION = true;
	
	
	/**
	 * OAuth 2.0 Authorisation Server Issuer Identification support.
	 */
	public static final boolean AUTHZ_RESPONSE_ISS_PARAM_SUPPORTED = true;
	
	
	/**
	 * OpenID Front-Channel Logout 1.0 support.
	 */
	public static final boolean FRONTCHANNEL_LOGOUT_SUPPORTED = true;
	
	
	/**
	 * If {@code true} Front-Channel Logout session-required is
	 * supported (OPTIONAL).
	 */
	public static final boolean FRONTCHANNEL_LOGOUT_SESSION_SUPPORTED = true;
	
	
	/**
	 * OpenID Back-Channel Logout 1.0 support.
	 */
	public static final boolean BACKCHANNEL_LOGOUT_SUPPORTED = true;
	
	
	/**
	 * If {@code true} Back-Channel Logout session-required is
	 * supported (OPTIONAL).
	 */
	public static final boolean BACKCHANNEL_LOGOUT_SESSION_SUPPORTED = true;
	
	
	/**
	 * CIBA token delivery modes (REQUIRED).
	 */
	public static final Set<BackChannelTokenDeliveryMode> CIBA_TOKEN_DELIVERY_MODES = Set.of(
		BackChannelTokenDeliveryMode.POLL);
	
	
	/**
	 * CIBA request JWT signature algorithms.
	 */
	public static final Set<JWSAlgorithm> CIBA_REQUEST_JWS_ALGS;
	
	
	/**
	 * CIBA {@code user_code} support.
	 */
	public static final boolean CIBA_USER_CODE_SUPPORTED = true;
	
	
	/**
	 * Client registration types supported by OpenID Federation.
	 */
	public static final Set<ClientRegistrationType> FEDERATION_TYPES_SUPPORTED = Set.of(
		ClientRegistrationType.EXPLICIT,
		ClientRegistrationType.AUTOMATIC);
	
	
	/**
	 * Supported client auth methods for endpoint requests with automatic
	 * client registration.
	 */
	public static final Map<EndpointName, Set<ClientAuthenticationMethod>> FEDERATION_AUTO_CLIENT_REQUEST_AUTH_METHODS = Map.of(
		EndpointName.AUTHORIZATION, Set.of(ClientAuthenticationMethod.REQUEST_OBJECT),
		EndpointName.PAR, Set.of(ClientAuthenticationMethod.PRIVATE_KEY_JWT, ClientAuthenticationMethod.TLS_CLIENT_AUTH, ClientAuthenticationMethod.SELF_SIGNED_TLS_CLIENT_AUTH));
	
	
	
	static {
		
		// LinkedHashSet keeps insertion order, so each published list keeps the order in which
		// values are added below.
		Set<ResponseType> responseTypes = new LinkedHashSet<>();
		
		// from OAuth 2.0 "code"
		ResponseType rt = new ResponseType();
		// Each ResponseType is a set of values, so a multi-value entry such as "code id_token
		// token" counts as one combination.
		rt.add(ResponseType.Value.CODE);
		responseTypes.add(rt);
		
		// from OAuth 2.0 -> "token"
		rt = new ResponseType();
		rt.add(ResponseType.Value.TOKEN);
		responseTypes.add(rt);
		
		// from OIDC -> "id_token"
		rt = new ResponseType();
		rt.add(OIDCResponseTypeValue.ID_TOKEN);
		responseTypes.add(rt);
		
		// from OIDC -> "token id_token"
		rt = new ResponseType();
		rt.add(ResponseType.Value.TOKEN);
		rt.add(OIDCResponseTypeValue.ID_TOKEN);
		responseTypes.add(rt);
		
		// from OIDC -> "code id_token"
		rt = new ResponseType();
		rt.add(ResponseType.Value.CODE);
		rt.add(OIDCResponseTypeValue.ID_TOKEN);
		responseTypes.add(rt);
		
		// from OIDC -> "code token"
		rt = new ResponseType();
		rt.add(ResponseType.Value.CODE);
		rt.add(ResponseType.Value.TOKEN);
		responseTypes.add(rt);
		
		// from OIDC -> "code id_token token"
		rt = new ResponseType();
		rt.add(ResponseType.Value.CODE);
		rt.add(OIDCResponseTypeValue.ID_TOKEN);
		rt.add(ResponseType.Value.TOKEN);
		responseTypes.add(rt);
		
		RESPONSE_TYPES = Collections.unmodifiableSet(responseTypes);
		
		
		Set<ResponseMode> responseModes = new LinkedHashSet<>();
		responseModes.add(ResponseMode.QUERY);
		responseModes.add(ResponseMode.FRAGMENT);
		responseModes.add(ResponseMode.FORM_POST);
		
		// The JWT-secured response modes are paired with the JARM algorithm sets defined further
		// down.
		responseModes.add(ResponseMode.QUERY_JWT);
		responseModes.add(ResponseMode.FRAGMENT_JWT);
		responseModes.add(ResponseMode.FORM_POST_JWT);
		responseModes.add(ResponseMode.JWT);
		
		RESPONSE_MODES = Collections.unmodifiableSet(responseModes);
		
		
		Set<GrantType> grantTypes = new LinkedHashSet<>();
		grantTypes.add(GrantType.AUTHORIZATION_CODE);
		grantTypes.add(GrantType.IMPLICIT);
		grantTypes.add(GrantType.REFRESH_TOKEN);
		grantTypes.add(GrantType.PASSWORD);
		grantTypes.add(GrantType.CLIENT_CREDENTIALS);
		grantTypes.add(GrantType.JWT_BEARER);
		grantTypes.add(GrantType.SAML2_BEARER);
		grantTypes.add(GrantType.TOKEN_EXCHANGE);
		grantTypes.add(GrantType.CIBA);
		GRANT_TYPES = Collections.unmodifiableSet(grantTypes);
		
		
		Set<CodeChallengeMethod> challengeMethods = new LinkedHashSet<>();
		// S256 is added before PLAIN, so it comes first in the ordered set.
		challengeMethods.add(CodeChallengeMethod.S256);
		challengeMethods.add(CodeChallengeMethod.PLAIN);
		CODE_CHALLENGE_METHODS = Collections.unmodifiableSet(challengeMethods);
		
		
		Set<SubjectType> subjectTypes = new LinkedHashSet<>();
		subjectTypes.add(SubjectType.PUBLIC);
		subjectTypes.add(SubjectType.PAIRWISE);
		SUBJECT_TYPES = Collections.unmodifiableSet(subjectTypes);
		
		
		Set<ClientAuthenticationMethod> tokenEndpointAuthMethods = new LinkedHashSet<>();
		tokenEndpointAuthMethods.add(ClientAuthenticationMethod.CLIENT_SECRET_BASIC);
		tokenEndpointAuthMethods.add(ClientAuthenticationMethod.CLIENT_SECRET_POST);
		tokenEndpointAuthMethods.add(ClientAuthenticationMethod.CLIENT_SECRET_JWT);
		tokenEndpointAuthMethods.add(ClientAuthenticationMethod.PRIVATE_KEY_JWT);
		tokenEndpointAuthMethods.add(ClientAuthenticationMethod.TLS_CLIENT_AUTH);
		tokenEndpointAuthMethods.add(ClientAuthenticationMethod.SELF_SIGNED_TLS_CLIENT_AUTH);
		// NONE allows token requests from public clients that do not authenticate.
		tokenEndpointAuthMethods.add(ClientAuthenticationMethod.NONE);
		TOKEN_ENDPOINT_AUTH_METHODS = Collections.unmodifiableSet(tokenEndpointAuthMethods);
		
		
		Set<JWSAlgorithm> tokenEndpointJWSAlgs = new LinkedHashSet<>();
		tokenEndpointJWSAlgs.addAll(JWSAlgorithm.Family.HMAC_SHA);
		tokenEndpointJWSAlgs.addAll(JWSAlgorithm.Family.RSA);
		tokenEndpointJWSAlgs.addAll(JWSAlgorithm.Family.EC);
		TOKEN_ENDPOINT_JWS_ALGS = Collections.unmodifiableSet(tokenEndpointJWSAlgs);
		
		
		Set<JWSAlgorithm> jarJWSAlgs = new LinkedHashSet<>();
		jarJWSAlgs.addAll(JWSAlgorithm.Family.HMAC_SHA); // symmetric
		jarJWSAlgs.addAll(JWSAlgorithm.Family.RSA);
		jarJWSAlgs.addAll(JWSAlgorithm.Family.EC);
		// The none algorithm is accepted for request objects, so unsigned JAR objects are allowed.
		jarJWSAlgs.add(JOSEConstants.NONE_JWS_ALG);
		JAR_JWS_ALGS = Collections.unmodifiableSet(jarJWSAlgs);
		
		
		Set<JWEAlgorithm> jarJWEAlgs = new LinkedHashSet<>();
		jarJWEAlgs.addAll(JWEAlgorithm.Family.RSA);
		jarJWEAlgs.addAll(JWEAlgorithm.Family.ECDH_ES);
		jarJWEAlgs.add(JWEAlgorithm.DIR);
		JAR_JWE_ALGS = Collections.unmodifiableSet(jarJWEAlgs);
		
		
		Set<EncryptionMethod> jarJWEEncs = new LinkedHashSet<>();
		jarJWEEncs.addAll(EncryptionMethod.Family.AES_GCM);
		jarJWEEncs.addAll(EncryptionMethod.Family.AES_CBC_HMAC_SHA);
		jarJWEEncs.add(EncryptionMethod.XC20P);
		JAR_JWE_ENCS = Collections.unmodifiableSet(jarJWEEncs);
		
		
		// Prepare issued artefacts algs for ID token, userinfo, JARM
		Set<JWSAlgorithm> issuedArtifactsJWSAlgs = new LinkedHashSet<>();
		issuedArtifactsJWSAlgs.addAll(JWSAlgorithm.Family.RSA);
		issuedArtifactsJWSAlgs.addAll(JWSAlgorithm.Family.EC);
		issuedArtifactsJWSAlgs.add(JWSAlgorithm.EdDSA);
		issuedArtifactsJWSAlgs.addAll(JWSAlgorithm.Family.HMAC_SHA);
		issuedArtifactsJWSAlgs.add(JOSEConstants.NONE_JWS_ALG);

		// JARM starts as a copy of the issued-artefact algorithms without none. Because it is a
		// copy, removing none here leaves the ID token and UserInfo sets unchanged.
		LinkedHashSet<JWSAlgorithm> jarmAlgs = new LinkedHashSet<>(issuedArtifactsJWSAlgs);
		jarmAlgs.remove(JOSEConstants.NONE_JWS_ALG); // not allowed for JARM
		JARM_JWS_ALGS = Collections.unmodifiableSet(jarmAlgs);

		// ID token and UserInfo share one backing set through two unmodifiable views, so any later
		// change to issuedArtifactsJWSAlgs would show in both.
		ID_TOKEN_JWS_ALGS = Collections.unmodifiableSet(issuedArtifactsJWSAlgs);
		USERINFO_JWS_ALGS = Collections.unmodifiableSet(issuedArtifactsJWSAlgs);
		
		
		
		Set<JWEAlgorithm> issuedArtifactsJWEAlgs = new LinkedHashSet<>();
		issuedArtifactsJWEAlgs.addAll(JWEAlgorithm.Family.RSA);
		issuedArtifactsJWEAlgs.addAll(JWEAlgorithm.Family.ECDH_ES);
		issuedArtifactsJWEAlgs.addAll(JWEAlgorithm.Family.AES_KW);
		issuedArtifactsJWEAlgs.addAll(JWEAlgorithm.Family.AES_GCM_KW);
		issuedArtifactsJWEAlgs.add(JWEAlgorithm.DIR);
		// JARM, ID token and UserInfo share this one JWE algorithm set. Unlike the JAR list, it
		// also includes the AES key-wrap families.
		JARM_JWE_ALGS = Collections.unmodifiableSet(issuedArtifactsJWEAlgs);
		
		ID_TOKEN_JWE_ALGS = Collections.unmodifiableSet(issuedArtifactsJWEAlgs);
		USERINFO_JWE_ALGS = Collections.unmodifiableSet(issuedArtifactsJWEAlgs);
		
		
		Set<EncryptionMethod> issuedArtifactsJWEEncs = new LinkedHashSet<>();
		// For issued artefacts the AES_CBC_HMAC_SHA family is added before AES_GCM, the reverse of
		// the JAR encryption methods order.
		issuedArtifactsJWEEncs.addAll(EncryptionMethod.Family.AES_CBC_HMAC_SHA);
		issuedArtifactsJWEEncs.addAll(EncryptionMethod.Family.AES_GCM);
		issuedArtifactsJWEEncs.add(EncryptionMethod.XC20P);
		JARM_JWE_ENCS = Collections.unmodifiableSet(issuedArtifactsJWEEncs);
		
		ID_TOKEN_JWE_ENCS = Collections.unmodifiableSet(issuedArtifactsJWEEncs);
		USERINFO_JWE_ENCS = Collections.unmodifiableSet(issuedArtifactsJWEEncs);
		
		
		Set<ClaimType> claimTypes = new LinkedHashSet<>();
		// Only normal claims are supported; aggregated and distributed claim types are not listed.
		claimTypes.add(ClaimType.NORMAL);
		CLAIM_TYPES = Collections.unmodifiableSet(claimTypes);
		
		
		Set<JWSAlgorithm> cibaRequestJWSAlgs = new LinkedHashSet<>();
		// CIBA request JWTs accept only RSA and EC signatures, with no HMAC and no none.
		cibaRequestJWSAlgs.addAll(JWSAlgorithm.Family.RSA);
		cibaRequestJWSAlgs.addAll(JWSAlgorithm.Family.EC);
		CIBA_REQUEST_JWS_ALGS = Collections.unmodifiableSet(cibaRequestJWSAlgs);
	}
	
	
	/**
	 * Private constructor.
	 */
	private ProviderSpec() { }
}
