package com.nimbusds.openid.connect.provider.authz;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.common.config.StringListParser;
import com.nimbusds.common.oauth2.SHA256BasedAccessTokenValidator;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderSpec;
import com.nimbusds.openid.connect.provider.authz.resolvers.jar.JARPolicy;
import com.nimbusds.openid.connect.provider.authz.validators.MaxStateLength;
import com.nimbusds.openid.connect.provider.common.CollectionStringUtils;
import com.nimbusds.openid.connect.provider.common.ResponseTypeUtils;
import com.nimbusds.openid.connect.sdk.Display;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OpenID Provider authorisation endpoint configuration.
 */
@Immutable
public final class AuthorizationEndpointConfiguration implements LoggableConfiguration {

	
	/**
	 * The authorisation endpoint, {@code null} if not specified.
	 */
	public final @Nullable URI endpoint;
	
	
	/**
	 * The authorisation API access token SHA-256 hashes.
	 */
	public final SHA256BasedAccessTokenValidator apiAccessTokenSHA256;
	
	
	/**
	 * Lifetime of the authorisation (login) session in minutes.
	 */
	public final long sessionLifetime;
	
	
	/**
	 * The default max session lifetime in minutes.
	 */
	public static final long DEFAULT_SESSION_LIFETIME = 15;
	
	
	/**
	 * The supported response types, {@code null} if all are supported.
	 */
	public final @Nullable Set<ResponseType> responseTypes;
	
	
	/**
	 * The supported response modes, must not be {@code null}.
	 */
	public final Set<ResponseMode> responseModes;
	
	
	/**
	 * If {@code true} prohibits switching between basic query and
	 * fragment response modes.
	 */
	public final boolean prohibitSwitchBetweenBasicResponseModes;
	
	
	/**
	 * If {@code true} the scope is limited to the registered scope values.
	 */
	public final boolean limitToRegisteredScope;
	
	
	/**
	 * The supported JWS algorithms for request object JWTs. Empty set
	 * if not specified.
	 */
	public final Set<JWSAlgorithm> requestJWSAlgs;
	
	
	/**
	 * The supported JWE algorithms for encrypted request object JWTs.
	 * Empty set if not specified.
	 */
	public final Set<JWEAlgorithm> requestJWEAlgs;
	
	
	/**
	 * The supported JWE encryption methods for encrypted request object
	 * JWTs. Empty set if not specified.
	 */
	public final Set<EncryptionMethod> requestJWEEncs;
	

	/**
	 * The supported JWS algorithms for response object JWTs. Empty set
	 * if not specified.
	 */
	public final Set<JWSAlgorithm> responseJWSAlgs;
	
	
	/**
	 * The supported JWE algorithms for encrypted response object JWTs.
	 * Empty set if not specified.
	 */
	public final Set<JWEAlgorithm> responseJWEAlgs;
	
	
	/**
	 * The supported JWE encryption methods for encrypted response object
	 * JWTs. Empty set if not specified.
	 */
	public final Set<EncryptionMethod> responseJWEEncs;
	
	
	/**
	 * If {@code true} the {@code x5c} parameter must be included in
	 * signed JARM responses, absent if {@code false}.
	 */
	public final boolean responseJWTIncludeX5C;
	
	
	/**
	 * If {@code true} the OAuth 2.0 client information must be included
	 * in the authorisation prompt, else not.
	 */
	public final boolean includeClientInfoInAuthPrompt;
	
	
	/**
	 * If {@code true} the OAuth 2.0 client information must be included
	 * in the final authorisation response, else not.
	 */
	public final boolean includeClientInfoInFinalResponse;
	
	
	/**
	 * If {@code true} the subject session must be included in the final
	 * authorisation response, else not.
	 */
	public final boolean includeSubjectSessionInFinalResponse;
	
	
	/**
	 * If {@code true} other previously consented scope and claims must be
	 * included in the consent prompt, else not.
	 */
	public final boolean includeOtherConsentedScopeAndClaimsInPrompt;


	/**
	 * If {@code true} the raw OpenID claims request parameter must be
	 * included in the consent prompt, else not.
	 */
	public final boolean includeRawClaimsRequestInPrompt;
	
	
	/**
	 * If {@code true} authorisation record data must be included in the
	 * consent prompt, else not.
	 */
	public final boolean includeRecordDataInPrompt;
	
	
	/**
	 * The set of parameters from the original authorisation request to be
	 * included with the auth prompt.
	 */
	public final Set<String> requestParamsInAuthPrompt;
	
	
	/**
	 * The set of parameters from the original authorisation request to be
	 * included with the consent prompt.
	 */
	public final Set<String> requestParamsInConsentPrompt;
	
	
	/**
	 * If {@code true} the authentication must always be done during the
	 * authorisation request flow.
	 */
	public final boolean alwaysPromptForAuth;
	
	
	/**
	 * If {@code true} the consent must always be done during the
	 * authorisation request flow.
	 */
	public final boolean alwaysPromptForConsent;
	
	
	/**
	 * The always prompt mode.
	 */
	public final AlwaysPromptMode alwaysPromptMode;
	
	
	/**
	 * If {@code true} the ID token hint (id_token_hint) parameter must be
	 * always supplied in OpenID Connect authorisation requests with prompt
	 * set to 'none', else the hint is optional.
	 */
	public final boolean requireIDTokenHintWithPromptNone;
	
	
	/**
	 * If {@code true} the redirect URI must be always supplied in
	 * authorisation requests, else the {@code redirect_uri} parameter is
	 * optional for requests with registered URIs.
	 */
	public final boolean alwaysRequireRedirectURI;
	
	
	/**
	 * The PKCE methods supported for the code challenge, or {@code null}
	 * if all are supported, an empty set if not supported.
	 */
	public final @Nullable Set<CodeChallengeMethod> allowedPKCE;
	
	
	/**
	 * The PKCE methods that must be required for the code challenge if the
	 * PKCE protocol is employed, empty set if always optional.
	 */
	public final Set<CodeChallengeMethod> requiredPKCE;
	
	
	/**
	 * The processing policy for OAuth 2.0 request JWTs.
	 */
	public final JARPolicy oAuthRequestJWTPolicy;
	
	
	/**
	 * The processing policy for OpenID Connect request JWTs.
	 */
	public final JARPolicy openIDRequestJWTPolicy;
	
	
	/**
	 * If {@code true} the request JWT must be signed (and optionally
	 * encrypted) for both OAuth 2.0 and OpenID Connect authorisation
	 * requests.
	 */
	public final boolean alwaysRequireSignedRequestJWT;
	
	
	/**
	 * If {@code true} the exp (expiration-time) claim {@code must} be
	 * included in the request JWT, else not required.
	 */
	public final boolean requireRequestJWTExpiration;
	
	
	/**
	 * If {@code true} the nbf (not before) claim {@code must} be included
	 * in the request JWT, else not required.
	 */
	public final boolean requireRequestJWTNotBefore;
	
	
	/**
	 * The max lifetime of the exp (expiration-time) claim in request JWTs
	 * in seconds. -1 indicates a max lifetime is not specified.
	 */
	public final int maxLifetimeRequestJWTExpiration;
	
	
	/**
	 * The max age of the nbf (not before) claim in request JWTs in
	 * seconds. -1 indicates a max age is not specified.
	 */
	public final int maxAgeRequestJWTNotBefore;
	
	
	/**
	 * If {@code true} all (required and optional) authorisation request
	 * parameters must be included in the request JWT.
	 */
	public final boolean requireAllParamsInRequestJWT;
	
	
	/**
	 * If {@code true} the authorisation response must always be signed.
	 */
	public final boolean alwaysRequireSignedResponse;
	

	/**
	 * Custom error codes for the authorisation endpoint.
	 */
	public final Set<String> customErrorCodes;
	
	
	/**
	 * The OIDC scope values supported by the OP.
	 */
	public final Scope advertisedScopes;
	
	
	/**
	 * The OIDC claims supported by the OP.
	 */
	public final Set<String> advertisedClaims;
	
	
	/**
	 * The authentication context class references (ACR) supported by the
	 * OP.
	 */
	public final @Nullable List<ACR> advertisedACRs;
	
	
	/**
	 * The display types supported by the OP.
	 */
	public final Set<Display> advertisedDisplayTypes;
	

	/**
	 * The UI locales supported by the OP.
	 */
	public final @Nullable Set<LangTag> advertisedUILocales;
	
	
	/**
	 * The max allowed length of the {@code state} parameter depending on
	 * whether it's used with response modes that return the response as a
	 * query string, or in a form post. 
	 */
	public final MaxStateLength maxStateLength;
	
	
	/**
	 * If {@code true} unsafe state parameter patterns are allowed.
	 */
	public final boolean allowUnsafeStatePatterns;
	
	
	/**
	 * The maximum allowed length the {@code nonce} parameter, in number
	 * of characters.
	 */
	public final int maxNonceLength;
	
	
	/**
	 * Creates a new OpenID Provider authorisation endpoint configuration
	 * instance.
	 *
	 * @param props The configuration properties. Must not be
	 *              {@code null}.
	 *
	 * @throws ConfigurationException On a invalid property.
 	 */
	public AuthorizationEndpointConfiguration(final Properties props)
		throws ConfigurationException {
		
		PropertyRetriever pr = new PropertyRetriever(props);
		
		try {
			endpoint = pr.getOptURI("op.authz.endpoint", null);
			
			// With no endpoint URI every field receives a fixed default and no other op.authz
			// property is validated, except the advertised scopes, claims and ACRs, which are
			// still parsed and can still fail.
			if (endpoint == null) {
				// Authz endpoint disabled by setting all values to
				// defaults
				apiAccessTokenSHA256 = new SHA256BasedAccessTokenValidator(new String[0]);
				sessionLifetime = DEFAULT_SESSION_LIFETIME;
				responseTypes = null;
				responseModes = Collections.emptySet();
				prohibitSwitchBetweenBasicResponseModes = true;
				limitToRegisteredScope = true;
				requestJWSAlgs = Collections.emptySet();
				requestJWEAlgs = Collections.emptySet();
				requestJWEEncs = Collections.emptySet();
				responseJWSAlgs = Collections.emptySet();
				responseJWEAlgs = Collections.emptySet();
				responseJWEEncs = Collections.emptySet();
				responseJWTIncludeX5C = true;
				includeClientInfoInAuthPrompt = false;
				includeClientInfoInFinalResponse = false;
				includeSubjectSessionInFinalResponse = false;
				includeOtherConsentedScopeAndClaimsInPrompt = false;
				includeRawClaimsRequestInPrompt = false;
				includeRecordDataInPrompt = false;
				requestParamsInAuthPrompt = Collections.emptySet();
				requestParamsInConsentPrompt = Collections.emptySet();
				alwaysPromptForAuth = false;
				alwaysPromptForConsent = false;
				alwaysPromptMode = AlwaysPromptMode.PROMPT_NONE;
				alwaysRequireRedirectURI = false;
				allowedPKCE = null;
				requiredPKCE = Collections.emptySet();
				requireIDTokenHintWithPromptNone = false;
				oAuthRequestJWTPolicy = JARPolicy.MERGE_UNSECURED;
				openIDRequestJWTPolicy = JARPolicy.MERGE_UNSECURED;
				alwaysRequireSignedRequestJWT = false;
				requireRequestJWTExpiration = false;
				requireRequestJWTNotBefore = false;
				maxLifetimeRequestJWTExpiration = -1;
				maxAgeRequestJWTNotBefore = -1;
				requireAllParamsInRequestJWT = false;
				alwaysRequireSignedResponse = false;
				customErrorCodes = Collections.emptySet();
				advertisedScopes = parseScopes(pr);
				advertisedClaims = parseClaims(pr);
				advertisedACRs = parseACRs(pr);
				advertisedDisplayTypes = Collections.emptySet();
				advertisedUILocales = null;
				// Matches the defaults used when the endpoint is enabled: 1024 characters for
				// URI-returned responses and 8192 for form post.
				maxStateLength = new MaxStateLength(1024, 8192);
				allowUnsafeStatePatterns = false;
				maxNonceLength = 128;
				
				// Early return is legal for final fields only because every field was assigned on
				// this path.
				return;
			}
			
			apiAccessTokenSHA256 = SHA256BasedAccessTokenValidator.from(pr, "op.authz.apiAccessTokenSHA256", true, "op.authz.apiAccessTokenSHA256.");
			
			sessionLifetime = pr.getOptLong("op.authz.sessionLifetime", DEFAULT_SESSION_LIFETIME);
			
			Set<ResponseType> types = new LinkedHashSet<>();
			// Response types are split on commas only and each item is trimmed, so "code, id_token
			// token" gives two types. An unparseable type fails the whole configuration.
			for (String t: StringUtils.split(pr.getOptString("op.authz.responseTypes", ResponseTypeUtils.toCommaSeparatedList(ProviderSpec.RESPONSE_TYPES)), ",")) {
				try {
					types.add(ResponseType.parse(t.trim()));
				} catch (com.nimbusds.oauth2.sdk.ParseException e) {
					throw new PropertyParseException("Invalid response type", "op.authz.responseTypes");
				}
			}
			// A configured endpoint always yields a non-null set; null, meaning "all types",
			// appears only when the endpoint is disabled.
			responseTypes = Collections.unmodifiableSet(types);
			
			Set<ResponseMode> modes = new LinkedHashSet<>();
			// Modes are split on commas and spaces, so values with inner spaces cannot be
			// expressed.
			for (String m: StringUtils.split(pr.getOptString("op.authz.responseModes", CollectionStringUtils.toCommaSeparatedList(ProviderSpec.RESPONSE_MODES)), ", ")) {
				modes.add(new ResponseMode(m));
			}

			// The basic query and fragment modes are mandatory whenever the endpoint is enabled,
			// even if a custom list is given.
			if (! modes.contains(ResponseMode.QUERY)) {
				throw new PropertyParseException("Missing \"query\" response mode", "op.authz.responseModes");
			}

			if (! modes.contains(ResponseMode.FRAGMENT)) {
				throw new PropertyParseException("Missing \"fragment\" response mode", "op.authz.responseModes");
			}

			responseModes = Collections.unmodifiableSet(modes);
			
			prohibitSwitchBetweenBasicResponseModes = pr.getOptBoolean("op.authz.prohibitSwitchBetweenBasicResponseModes", false);
			
			limitToRegisteredScope = pr.getOptBoolean("op.authz.limitToRegisteredScope", true);
			
			Set<JWSAlgorithm> jwsAlgs = new LinkedHashSet<>();
			Set<JWEAlgorithm> jweAlgs = new LinkedHashSet<>();
			Set<EncryptionMethod> jweEncs = new LinkedHashSet<>();
			
			// A property that is present but blank disables request objects entirely: all three
			// request sets stay empty. An absent property makes the trimmed value null, which is
			// not equal to "", so the branch runs and falls back to the ProviderSpec defaults.
			// Only an explicit empty value turns the feature off.
			if (! "".equals(StringUtils.trim(props.getProperty("op.authz.requestJWSAlgs")))) {
				// JAR enabled
				for (String a: pr.getOptStringList("op.authz.requestJWSAlgs", CollectionStringUtils.toStringList(ProviderSpec.JAR_JWS_ALGS))) {
					jwsAlgs.add(JWSAlgorithm.parse(a));
				}
				
				if (! ProviderSpec.JAR_JWS_ALGS.containsAll(jwsAlgs)) {
					throw new PropertyParseException("Unsupported request object JWS algorithm(s)", "op.authz.requestJWSAlgs");
				}
				
				// JWE algorithms are only read when JWS algorithms are enabled; with JWS disabled
				// both JWE sets stay empty whatever their properties say.
				if (! "".equals(StringUtils.trim(props.getProperty("op.authz.requestJWEAlgs")))) {
					// JAR with JWE enabled
					for (String a: pr.getOptStringList("op.authz.requestJWEAlgs", CollectionStringUtils.toStringList(ProviderSpec.JAR_JWE_ALGS))) {
						jweAlgs.add(JWEAlgorithm.parse(a));
					}
					if (! ProviderSpec.JAR_JWE_ALGS.containsAll(jweAlgs)) {
						throw new PropertyParseException("Unsupported request object JWE algorithm(s)", "op.authz.requestJWEAlgs");
					}
				}
				
				if (! "".equals(StringUtils.trim(props.getProperty("op.authz.requestJWEEncs")))) {
					// JAR with JWE enabled
					for (String e: pr.getOptStringList("op.authz.requestJWEEncs", CollectionStringUtils.toStringList(ProviderSpec.JAR_JWE_ENCS))) {
						jweEncs.add(EncryptionMethod.parse(e));
					}
					if (! ProviderSpec.JAR_JWE_ENCS.containsAll(jweEncs)) {
						throw new PropertyParseException("Unsupported request object JWE encryption method(s)", "op.authz.requestJWEEncs");
					}
				}
			}
			
			requestJWSAlgs = Collections.unmodifiableSet(jwsAlgs);
			
			requestJWEEncs = Collections.unmodifiableSet(jweEncs);
			
			requestJWEAlgs = Collections.unmodifiableSet(jweAlgs);
			
			// JWE algorithms and encryption methods must be enabled together; one without the
			// other is rejected. The same pairing is enforced for JARM below.
			if (! requestJWEAlgs.isEmpty() && requestJWEEncs.isEmpty()) {
				throw new PropertyParseException("Missing request object JWE encryption methods for JWE algorithm(s)", "op.authz.requestJWEEncs");
			}
			
			if (! requestJWEEncs.isEmpty() && requestJWEAlgs.isEmpty()) {
				throw new PropertyParseException("Missing request object JWE algorithms for JWE encryption method(s)", "op.authz.requestJWEAlgs");
			}
			
			// Fresh sets are needed because the request sets above were wrapped as unmodifiable
			// views; reusing or clearing the old builders would change the request fields already
			// assigned.
			jwsAlgs = new LinkedHashSet<>();
			jweAlgs = new LinkedHashSet<>();
			jweEncs = new LinkedHashSet<>();
			
			// Same blank-versus-absent rule as for request objects: blank disables JARM, absent
			// uses the ProviderSpec JARM defaults.
			if (! "".equals(StringUtils.trim(props.getProperty("op.authz.responseJWSAlgs")))) {
				// JARM enabled
				for (String a: pr.getOptStringList("op.authz.responseJWSAlgs", CollectionStringUtils.toStringList(ProviderSpec.JARM_JWS_ALGS))) {
					jwsAlgs.add(JWSAlgorithm.parse(a));
				}
				
				if (! ProviderSpec.JARM_JWS_ALGS.containsAll(jwsAlgs)) {
					throw new PropertyParseException("Unsupported JARM JWS algorithm(s)", "op.authz.responseJWSAlgs");
				}
				
				if (! "".equals(StringUtils.trim(props.getProperty("op.authz.responseJWEAlgs")))) {
					// JARM with JWE enabled
					for (String a: pr.getOptStringList("op.authz.responseJWEAlgs", CollectionStringUtils.toStringList(ProviderSpec.JARM_JWE_ALGS))) {
						jweAlgs.add(JWEAlgorithm.parse(a));
					}
					if (! ProviderSpec.JARM_JWE_ALGS.containsAll(jweAlgs)) {
						throw new PropertyParseException("Unsupported JARM JWE algorithm(s)", "op.authz.responseJWEAlgs");
					}
				}
				
				if (! "".equals(StringUtils.trim(props.getProperty("op.authz.responseJWEEncs")))) {
					// JARM with JWE enabled
					for (String e: pr.getOptStringList("op.authz.responseJWEEncs", CollectionStringUtils.toStringList(ProviderSpec.JAR_JWE_ENCS))) {
						jweEncs.add(EncryptionMethod.parse(e));
					}
					if (! ProviderSpec.JARM_JWE_ENCS.containsAll(jweEncs)) {
						throw new PropertyParseException("Unsupported JARM JWE encryption method(s)", "op.authz.responseJWEEncs");
					}
				}
			}
			
			responseJWSAlgs = Collections.unmodifiableSet(jwsAlgs);
			
			responseJWEAlgs = Collections.unmodifiableSet(jweAlgs);
			
			responseJWEEncs = Collections.unmodifiableSet(jweEncs);

			responseJWTIncludeX5C = pr.getOptBoolean("op.authz.responseJWTIncludeX5C", true);

			if (! responseJWEAlgs.isEmpty() && responseJWEEncs.isEmpty()) {
				throw new PropertyParseException("Missing JARM JWE encryption methods for JWE algorithm(s)", "op.authz.responseJWEEncs");
			}
			
			if (! responseJWEEncs.isEmpty() && responseJWEAlgs.isEmpty()) {
				throw new PropertyParseException("Missing JARM JWE algorithms for JWE encryption method(s)", "op.authz.responseJWEAlgs");
			}
			
			includeClientInfoInAuthPrompt = pr.getOptBoolean("op.authz.includeClientInfoInAuthPrompt", false);
			
			includeClientInfoInFinalResponse = pr.getOptBoolean("op.authz.includeClientInfoInFinalResponse", false);
			
			includeSubjectSessionInFinalResponse = pr.getOptBoolean("op.authz.includeSubjectSessionInFinalResponse", false);
			
			includeOtherConsentedScopeAndClaimsInPrompt = pr.getOptBoolean("op.authz.includeOtherConsentedScopeAndClaimsInPrompt", false);
			
			includeRawClaimsRequestInPrompt = pr.getOptBoolean("op.authz.includeRawClaimsRequestInPrompt", false);
			
			includeRecordDataInPrompt = pr.getOptBoolean("op.authz.includeRecordDataInPrompt", false);
			
			// Copied into a LinkedHashSet, which removes duplicates and keeps the configured
			// order. Unlike the other sets, this one is not wrapped as unmodifiable.
			requestParamsInAuthPrompt = new LinkedHashSet<>(pr.getOptStringList("op.authz.requestParamsInAuthPrompt", Collections.emptyList()));
			
			requestParamsInConsentPrompt = new LinkedHashSet<>(pr.getOptStringList("op.authz.requestParamsInConsentPrompt", Collections.emptyList()));
			
			alwaysPromptForAuth = pr.getOptBoolean("op.authz.alwaysPromptForAuth", false);
			
			alwaysPromptForConsent = pr.getOptBoolean("op.authz.alwaysPromptForConsent", false);
			
			alwaysPromptMode = pr.getOptEnum("op.authz.alwaysPromptMode", AlwaysPromptMode.class, AlwaysPromptMode.PROMPT_NONE);
			
			requireIDTokenHintWithPromptNone = pr.getOptBoolean("op.authz.requireIDTokenHintWithPromptNone", false);
			
			alwaysRequireRedirectURI = pr.getOptBoolean("op.authz.alwaysRequireRedirectURI", false);
			
			List<String> supportedPKCEMethods = Identifier.toStringList(ProviderSpec.CODE_CHALLENGE_METHODS);
			Set<CodeChallengeMethod> chalMethods = new LinkedHashSet<>();
			// Only names from ProviderSpec.CODE_CHALLENGE_METHODS are accepted; the default allows
			// all of them. An explicit empty list leaves PKCE unsupported, and with the endpoint
			// enabled this field is never null.
			for (String m: pr.getOptEnumStringList("op.authz.allowedPKCE", supportedPKCEMethods, supportedPKCEMethods)) {
				chalMethods.add(CodeChallengeMethod.parse(m));
			}
			allowedPKCE =  Collections.unmodifiableSet(chalMethods);
			
			chalMethods = new LinkedHashSet<>();
			for (String m: pr.getOptEnumStringList("op.authz.requiredPKCE", supportedPKCEMethods, Collections.emptyList())) {
				chalMethods.add(CodeChallengeMethod.parse(m));
			}
			requiredPKCE = Collections.unmodifiableSet(chalMethods);
			
			// The OAuth 2.0 default is STRICT, while OpenID Connect defaults to MERGE_UNSECURED,
			// and so does OAuth when the endpoint is disabled.
			oAuthRequestJWTPolicy = pr.getOptEnum("op.authz.oAuthRequestJWTPolicy", JARPolicy.class, JARPolicy.STRICT);
			
			openIDRequestJWTPolicy = pr.getOptEnum("op.authz.openIDRequestJWTPolicy", JARPolicy.class, JARPolicy.MERGE_UNSECURED);
			
			alwaysRequireSignedRequestJWT = pr.getOptBoolean("op.authz.alwaysRequireSignedRequestJWT", false);
			
			requireRequestJWTExpiration = pr.getOptBoolean("op.authz.requireRequestJWTExpiration", false);
			
			requireRequestJWTNotBefore = pr.getOptBoolean("op.authz.requireRequestJWTNotBefore", false);
			
			// -1 means no limit; other negative values are not rejected, and log() reports any
			// negative value as "not specified".
			maxLifetimeRequestJWTExpiration = pr.getOptInt("op.authz.maxLifetimeRequestJWTExpiration", -1);
			
			maxAgeRequestJWTNotBefore = pr.getOptInt("op.authz.maxAgeRequestJWTNotBefore", -1);
			
			requireAllParamsInRequestJWT = pr.getOptBoolean("op.authz.requireAllParamsInRequestJWT", false);
			
			alwaysRequireSignedResponse = pr.getOptBoolean("op.authz.alwaysRequireSignedResponse", false);
			
			// Set.copyOf throws on null elements and yields an unmodifiable set; an empty property
			// gives an empty set.
			customErrorCodes = Set.copyOf(StringListParser.parse(pr.getOptString("op.authz.customErrorCodes", "")));
			
			advertisedScopes = parseScopes(pr);
			
			advertisedClaims = parseClaims(pr);
			
			advertisedACRs = parseACRs(pr);
			
			Set<Display> displayTypes = new LinkedHashSet<>();
			// The default advertises only the "page" display type.
			for (String dt: pr.getOptStringList("op.authz.advertisedDisplayTypes", CollectionStringUtils.toStringList(Set.of(Display.PAGE)))) {
				try {
					displayTypes.add(Display.parse(dt));
				} catch (com.nimbusds.oauth2.sdk.ParseException e) {
					throw new PropertyParseException("Invalid display type", "op.authz.advertisedDisplayTypes");
				}
			}
			advertisedDisplayTypes = Collections.unmodifiableSet(displayTypes);
			
			// An absent property gives null, meaning no locales are advertised, which differs from
			// an empty set. A malformed tag fails the configuration with the parser message.
			String uilocales = pr.getOptString("op.authz.advertisedUILocales", null);
			
			if (uilocales != null) {
				Set<LangTag> langTags = new LinkedHashSet<>();
				for (String t: StringUtils.split(uilocales, ", ")) {
					try {
						langTags.add(LangTag.parse(t));
					} catch (LangTagException e) {
						throw new PropertyParseException("Invalid UI locale: " + e.getMessage(), "op.authz.advertisedUILocales");
					}
				}
				advertisedUILocales = Collections.unmodifiableSet(langTags);
			} else {
				advertisedUILocales = null;
			}
			
			int slURI = pr.getOptInt("op.authz.maxStateLength.uriResponse", 1024);
			int slFormPost = pr.getOptInt("op.authz.maxStateLength.formPostResponse", 8192);
			
			// Both state limits must be positive; zero is rejected too.
			if (slURI <= 0) {
				throw new PropertyParseException(
					"Invalid max state length for URI response modes, must be positive",
					"op.authz.maxStateLength.uriResponse");
			}
			
			if (slFormPost <= 0) {
				throw new PropertyParseException(
					"Invalid max state length for form post response modes, must be positive",
					"op.authz.maxStateLength.formPostResponse");
			}
			
			maxStateLength = new MaxStateLength(slURI, slFormPost);
			
			allowUnsafeStatePatterns = pr.getOptBoolean("op.authz.allowUnsafeStatePatterns", false);
			
			maxNonceLength = pr.getOptInt("op.authz.maxNonceLength", 128);
			
			if (maxNonceLength <= 0) {
				throw new PropertyParseException(
					"Invalid max nonce length, must be positive",
					"op.authz.maxNonceLength");
			}
		} catch (PropertyParseException e) {
			// Every property error is rethrown with its key appended, e.g. "Invalid max nonce
			// length, must be positive: Property: op.authz.maxNonceLength".
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}

	
	/**
	 * Parses the advertised scope values; the default is just "openid", and any custom list must
	 * still include it.
	 */
	private static Scope parseScopes(final PropertyRetriever pr)
		throws PropertyParseException {
		
		Scope scopes = new Scope();
		for (String v: pr.getOptStringList("op.authz.advertisedScopes", List.of(OIDCScopeValue.OPENID.getValue()))) {
			scopes.add(v);
		}
		if (! scopes.contains(OIDCScopeValue.OPENID)) {
			throw new PropertyParseException("The advertised scope values must include 'openid'", "op.authz.advertisedScopes");
		}
		return scopes;
	}
	

	/**
	 * Parses the advertised claims; the default is just "sub", which is required in any list.
	 * Duplicates are dropped and the order is kept.
	 */
	private static Set<String> parseClaims(final PropertyRetriever pr)
		throws PropertyParseException {

		Set<String> claims = new LinkedHashSet<>(pr.getOptStringList("op.authz.advertisedClaims", List.of("sub")));
		if (! claims.contains("sub")) {
			throw new PropertyParseException("The advertised claims must include 'sub'", "op.authz.advertisedClaims");
		}
		return Collections.unmodifiableSet(claims);
	}

	
	/**
	 * Returns null when the property is absent, so callers must handle a null ACR list. Values are
	 * split on commas and spaces and their order is kept.
	 */
	private static List<ACR> parseACRs(final PropertyRetriever pr)
		throws PropertyParseException {
		
		String value = pr.getOptString("op.authz.advertisedACRs", null);
		if (value != null) {
			List<ACR> acrs = new ArrayList<>();
			for (String v: StringUtils.split(value, ", ")) {
				acrs.add(new ACR(v));
			}
			return Collections.unmodifiableList(acrs);
		} else {
			return null;
		}
	}
	
	
	@Override
	public void log() {
		
		if (endpoint == null) {
			ProviderLoggers.MAIN.info("[OP2003] Authorization endpoint: disabled");
			return;
		}
		
		// Only an absolute http URI triggers the warning; relative URIs are logged at info level.
		if (endpoint.isAbsolute() && "http".equalsIgnoreCase(endpoint.getScheme())) {
			ProviderLoggers.MAIN.warn("[OP2003] Authorization endpoint (consider using HTTPS): {}", endpoint);
		} else {
			ProviderLoggers.MAIN.info("[OP2003] Authorization endpoint: {}", endpoint);
		}
		
		ProviderLoggers.MAIN.info("[OP2005] Authorization session lifetime: {} minutes", sessionLifetime);
		
		ProviderLoggers.MAIN.info("[OP2006] Enabled OAuth 2.0 response types: {}", StringUtils.join(responseTypes, ", "));
		
		ProviderLoggers.MAIN.info("[OP2016] Enabled OAuth 2.0 response modes: {}", StringUtils.join(responseModes, ", "));
		
		ProviderLoggers.MAIN.info("[OP2032] Prohibit switch between basic query and fragment response_mode: {}", prohibitSwitchBetweenBasicResponseModes);
		
		ProviderLoggers.MAIN.info("[OP2045] Scope limited to registered: {}", limitToRegisteredScope);
		
		ProviderLoggers.MAIN.info("[OP2017] Accepted request JWS algorithms: {}", requestJWSAlgs);
		
		ProviderLoggers.MAIN.info("[OP2025] Accepted request JWE algorithms: {}", requestJWEAlgs);
		
		ProviderLoggers.MAIN.info("[OP2026] Accepted request JWE encryption methods: {}", requestJWEEncs);
		
		ProviderLoggers.MAIN.info("[OP2033] Accepted JARM JWS algorithms: {}", responseJWSAlgs);
		
		ProviderLoggers.MAIN.info("[OP2034] Accepted JARM JWE algorithms: {}", responseJWEAlgs);
		
		ProviderLoggers.MAIN.info("[OP2035] Accepted JARM JWE encryption methods: {}", responseJWEEncs);
		
		ProviderLoggers.MAIN.info("[OP2038] JARM JWT includes x5c: {}", responseJWTIncludeX5C ? "enabled" : "disabled");
		
		ProviderLoggers.MAIN.info("[OP2013] Include OAuth 2.0 client information in auth prompt: {}", includeClientInfoInAuthPrompt);
		
		ProviderLoggers.MAIN.info("[OP2020] Include OAuth 2.0 client information in final response: {}", includeClientInfoInFinalResponse);
		
		ProviderLoggers.MAIN.info("[OP2021] Include subject session in final response: {}", includeSubjectSessionInFinalResponse);
		
		ProviderLoggers.MAIN.info("[OP2014] Include other previously consented scope and claims in consent prompt: {}", includeOtherConsentedScopeAndClaimsInPrompt);
		
		ProviderLoggers.MAIN.info("[OP2028] Include raw OpenID claims request parameter in consent prompt: {}", includeRawClaimsRequestInPrompt);
		
		ProviderLoggers.MAIN.info("[OP2046] Include authorization record data in consent prompt: {}", includeRecordDataInPrompt);
		
		ProviderLoggers.MAIN.info("[OP2036] Authorization parameters to include in auth prompt: {}", requestParamsInAuthPrompt);
		
		ProviderLoggers.MAIN.info("[OP2037] Authorization parameters to include in consent prompt: {}", requestParamsInConsentPrompt);
		
		ProviderLoggers.MAIN.info("[OP2018] Always prompt for authentication: {}", alwaysPromptForAuth);
		
		ProviderLoggers.MAIN.info("[OP2002] Always prompt for consent: {}", alwaysPromptForConsent);
		
		ProviderLoggers.MAIN.info("[OP2001] Always prompt mode: {}", alwaysPromptMode);
		
		ProviderLoggers.MAIN.info("[OP2000] ID token hint (id_token_hint) required with prompt=none: {}", requireIDTokenHintWithPromptNone);
		
		ProviderLoggers.MAIN.info("[OP2042] Always require redirect_uri: {}", alwaysRequireRedirectURI);
		
		ProviderLoggers.MAIN.info("[OP2029] Allowed PKCE methods: {}", allowedPKCE);
		
		ProviderLoggers.MAIN.info("[OP2027] Required PKCE methods: {}", requiredPKCE);
		
		ProviderLoggers.MAIN.info("[OP2030] Request JWT policy for OAuth: {}", oAuthRequestJWTPolicy);
		
		ProviderLoggers.MAIN.info("[OP2031] Request JWT policy for OpenID Connect: {}", openIDRequestJWTPolicy);
		
		ProviderLoggers.MAIN.info("[OP2043] Always require signed request JWT: {}", alwaysRequireSignedRequestJWT);
		
		ProviderLoggers.MAIN.info("[OP2023] Request JWT exp required: {}", requireRequestJWTExpiration);
		
		ProviderLoggers.MAIN.info("[OP2039] Request JWT nbf required: {}", requireRequestJWTNotBefore);
		
		ProviderLoggers.MAIN.info("[OP2040] Max lifetime of request JWT exp: {}", maxLifetimeRequestJWTExpiration >= 0 ? maxLifetimeRequestJWTExpiration + " seconds" : "not specified");
		
		ProviderLoggers.MAIN.info("[OP2041] Max age of request JWT nbf: {}", maxAgeRequestJWTNotBefore >= 0 ? maxAgeRequestJWTNotBefore + " seconds" : "not specified");
		
		ProviderLoggers.MAIN.info("[OP2024] Request JWTs must include all authorization request parameters: {}", requireAllParamsInRequestJWT);
		
		ProviderLoggers.MAIN.info("[OP2044] Always require signed response: {}", alwaysRequireSignedResponse);
		
		ProviderLoggers.MAIN.info("[OP2019] Additional custom error codes for the authorization endpoint: {}", customErrorCodes);
		
		ProviderLoggers.MAIN.info("[OP2008] Advertised OAuth 2.0 scopes: {}", StringUtils.join(advertisedScopes, ", "));
		
		ProviderLoggers.MAIN.info("[OP2009] Advertised OpenID Connect claims: {}", StringUtils.join(advertisedClaims, ", "));
		
		ProviderLoggers.MAIN.info("[OP2010] Advertised ACRs: {}", StringUtils.join(advertisedACRs, ", "));
		
		ProviderLoggers.MAIN.info("[OP2011] Advertised display types: {}", StringUtils.join(advertisedDisplayTypes, ", "));
		
		ProviderLoggers.MAIN.info("[OP2012] Advertised UI locales: {}", StringUtils.join(advertisedUILocales, ", "));
		
		// One configured token is treated as the main one, so the count logged is the number of
		// additional tokens, e.g. 3 configured tokens log 2.
		ProviderLoggers.MAIN.info("[OP2022] Additional authorization API access tokens: {}", apiAccessTokenSHA256.getNumberConfiguredTokens() - 1);
		
		ProviderLoggers.MAIN.info("[OP2049] Maximum allowed state length, URI-response modes: {}", maxStateLength.uriResponse);
		
		ProviderLoggers.MAIN.info("[OP2050] Maximum allowed state length, form-post response modes: {}", maxStateLength.formPostResponse);
		
		ProviderLoggers.MAIN.info("[OP2047] Allows unsafe state parameter patterns: {}", allowUnsafeStatePatterns);
		
		ProviderLoggers.MAIN.info("[OP2048] Maximum allowed nonce length: {}", maxNonceLength);
	}
	
	
	/**
	 * Caches the authorisation endpoint configuration into the specified
	 * tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {

		tenantCtx.setAttribute(AuthorizationEndpointConfiguration.class.getName(), this);
	}


	/**
	 * Returns the authorisation endpoint configuration cached in the
	 * specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The authorisation endpoint configuration, {@code null} if
	 *         not found.
	 */
	public static @Nullable AuthorizationEndpointConfiguration getCachedFrom(final TenantContext tenantCtx) {

		return tenantCtx.getAttribute(AuthorizationEndpointConfiguration.class.getName(), AuthorizationEndpointConfiguration.class);
	}


	/**
	 * Returns the authorisation endpoint configuration cached in the
	 * specified tenant context, creating one if not currently cached.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The authorisation endpoint configuration.
	 *
	 * @throws ConfigurationException If the configuration is invalid.
	 */
	public static AuthorizationEndpointConfiguration from(final TenantContext tenantCtx) {

		// Check-then-create is not atomic: concurrent callers may each build an instance, and the
		// last one cached wins. Since instances are immutable and built from the same properties,
		// the results are equivalent.
		AuthorizationEndpointConfiguration config = getCachedFrom(tenantCtx);

		if (config != null) {
			return config;
		}

		// Invalid tenant properties throw ConfigurationException here, and nothing is cached, so
		// the next call tries again.
		config = new AuthorizationEndpointConfiguration(tenantCtx.getTenantProperties());

		config.cacheInto(tenantCtx);

		return config;
	}
}
