package com.nimbusds.openid.connect.provider.reg.validation;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.util.ResourceRetriever;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.client.RegistrationError;
import com.nimbusds.openid.connect.provider.ProviderSpec;
import com.nimbusds.openid.connect.provider.common.PKCEUtils;
import com.nimbusds.openid.connect.provider.reg.ClientRegistryConfiguration;
import com.nimbusds.openid.connect.provider.reg.resources.retrieval.RemoteClientResourceRetriever;
import com.nimbusds.openid.connect.provider.reg.sectorid.CustomSectorIDURLValidator;
import com.nimbusds.openid.connect.provider.reg.sectorid.SectorIDResolver;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OpenID Provider dynamic client registration and update metadata validator.
 */
@ThreadSafe
public class ClientMetadataValidator {
	
	
	/**
	 * Validates the choices of the specified provider metadata.
	 *
	 * @param opMetadata The OpenID Provider metadata. Must not be
	 *                   {@code null}.
	 *
	 * @throws IllegalArgumentException If the provider metadata doesn't
	 *                                  declare at least one supported
	 *                                  grant type, token endpoint
	 *                                  authentication method and ID
	 *                                  token JWS algorithm.
	 */
	static void validate(final OIDCProviderMetadata opMetadata) {
		
		if (CollectionUtils.isEmpty(opMetadata.getGrantTypes())) {
			throw new IllegalArgumentException("The provider metadata must specify at least one grant type");
		}
		
		if (CollectionUtils.isEmpty(opMetadata.getTokenEndpointAuthMethods())) {
			throw new IllegalArgumentException("The provider metadata must specify at least one token endpoint authentication method");
		}
		
		if (CollectionUtils.isEmpty(opMetadata.getIDTokenJWSAlgs())) {
			throw new IllegalArgumentException("The provider metadata must specify at least one ID token JWS algorithm");
		}
	}
	
	
	/**
	 * Narrows the client's grant and response types to those the provider supports and reconciles
	 * them with each other. An empty client grant set means a grant-less client and returns two
	 * empty sets with no further checks. Throws when no grant type survives, or when only
	 * refresh_token does.
	 */
	static GrantAndResponseTypes validateAndAdjustGrantAndResponseTypes(final List<GrantType> opGTs,
									    final @Nullable List<ResponseType> opRTs,
									    final Set<GrantType> clientGTs,
									    final @Nullable Set<ResponseType> clientRTs)
		throws InvalidRegistrationException {
		
		assert opGTs != null;
		assert clientGTs != null;
		
		boolean grantLess = clientGTs.isEmpty();
		
		if (grantLess) {
			// Grant-less client, no grant and response types
			return new GrantAndResponseTypes(Set.of(), Set.of());
		}
		
		// A null provider response type list is treated as empty, so every client response type is
		// dropped by the retain below.
		List<ResponseType> nonNullOPRTs = opRTs != null ? List.copyOf(opRTs) : List.of();

		Set<GrantType> mutableClientGTs = new HashSet<>(clientGTs);
		Set<ResponseType> mutableClientRTs = clientRTs != null ? new HashSet<>(clientRTs) : new HashSet<>();
		
		// Intersect with the provider's supported types before adjusting, so the adjusters only
		// see values the provider can honour.
		mutableClientRTs.retainAll(nonNullOPRTs);
		mutableClientGTs.retainAll(opGTs);
		
		// Grant types are adjusted first and the result feeds the response type adjustment, so the
		// two sets end up consistent with each other.
		mutableClientGTs = GrantTypeValidator.adjust(mutableClientGTs, mutableClientRTs);
		mutableClientRTs = ResponseTypeValidator.adjust(mutableClientGTs, mutableClientRTs);
		
		// Intersect again after adjusting, because the adjusters may add types the provider does
		// not support.
		mutableClientRTs.retainAll(nonNullOPRTs);
		mutableClientGTs.retainAll(opGTs);
		
		// Reject if no grant types or only refresh token is allowed
		if (mutableClientGTs.isEmpty()) {
			throw new InvalidRegistrationException(
				RegistrationError.INVALID_CLIENT_METADATA
					.setDescription("Unsupported / unauthorized grant type(s)"));
		}
		
		// A client left with only refresh_token has no grant that could issue the first token, so
		// it is rejected; refresh_token plus any other grant passes.
		if (Set.of(GrantType.REFRESH_TOKEN).equals(mutableClientGTs)) {
			throw new InvalidRegistrationException(
				RegistrationError.INVALID_CLIENT_METADATA
					.setDescription("The refresh token grant type must be combined with another grant type"));
		}
		
		// Immutable copies are returned so later steps cannot change the validated sets by
		// mutating the working sets.
		return new GrantAndResponseTypes(Set.copyOf(mutableClientGTs), Set.copyOf(mutableClientRTs));
	}
	
	
	/**
	 * Validates the requested client metadata against the provider
	 * metadata and returns the validated and adjusted copy.
	 *
	 * @param opMetadata             The provider metadata. Must not be
	 *                               {@code null}.
	 * @param config                 The provider client registry
	 *                               configuration. Must not be
	 *                               {@code null}.
	 * @param clientMetadata         The client metadata to validate.
	 *                               Must not be {@code null}.
	 * @param privateKeyJWTWithX5C   If {@code true} the {@code x5c}
	 *                               certificate is required in a
	 *                               {@code private_key_jwt} JWK.
	 *
	 * @return The validated and adjusted client metadata. The returned
	 *         JWK set is {@code null} if neither {@code jwks_uri} nor
	 *         {@code jwks} is specified.
	 *
	 * @throws InvalidRegistrationException On a client metadata
	 *                                      validation error.
	 */
	public static ValidatedClientMetadata validateAndConform(final OIDCProviderMetadata opMetadata,
								 final ClientRegistryConfiguration config,
								 final OIDCClientMetadata clientMetadata,
								 final boolean privateKeyJWTWithX5C)
		throws InvalidRegistrationException {
		
		// Fails fast with IllegalArgumentException if the provider metadata lacks grant types,
		// auth methods or ID token algorithms, before any client field is changed.
		validate(opMetadata);
		
		assert clientMetadata.getGrantTypes() != null;
		
		// Validate grant type(s) against response type(s)
		var adjustedGrantAndResponseTypes = validateAndAdjustGrantAndResponseTypes(
			opMetadata.getGrantTypes(),
			opMetadata.getResponseTypes(),
			clientMetadata.getGrantTypes(),
			clientMetadata.getResponseTypes()
		);
		// The adjusted types are written back before the redirect URI and auth method steps, which
		// read the grant types from the client metadata.
		clientMetadata.setGrantTypes(adjustedGrantAndResponseTypes.grantTypes());
		clientMetadata.setResponseTypes(adjustedGrantAndResponseTypes.responseTypes());
		
		// Clear redirect URIs if not required
		clientMetadata.setRedirectionURIs(
			ExtendedRedirectURIValidator.clearIfNotRequired(
				clientMetadata.getGrantTypes(),
				clientMetadata.getRedirectionURIs()));
		
		// Validate redirect URIs if needed
		var redirectionURIValidator = new ExtendedRedirectURIValidator(
			config.rejectNonTLSRedirectionURIs,
			config.allowLocalhostRedirectionURIsForTest
		);
		redirectionURIValidator.validate(
			clientMetadata.getApplicationType(),
			clientMetadata.getGrantTypes(),
			clientMetadata.getRedirectionURIs());
		
		redirectionURIValidator.validatePostLogout(clientMetadata.getPostLogoutRedirectionURIs());
		
		// Validate client token endpoint authentication method
		var tokenEndpointAuth = new TokenEndpointAuthValidator(
			opMetadata.getTokenEndpointAuthMethods(),
			opMetadata.getTokenEndpointJWSAlgs())
			.adjust(clientMetadata.getTokenEndpointAuthMethod(),
				clientMetadata.getTokenEndpointAuthJWSAlg(),
				clientMetadata.getGrantTypes());
		
		// The adjusted auth method is written back before the TLS checks below, which read it from
		// the client metadata.
		clientMetadata.setTokenEndpointAuthMethod(tokenEndpointAuth.getLeft());
		clientMetadata.setTokenEndpointAuthJWSAlg(tokenEndpointAuth.getRight());
		
		// Validate TLS client authentication fields
		if (ClientAuthenticationMethod.TLS_CLIENT_AUTH.equals(clientMetadata.getTokenEndpointAuthMethod())) {
			
			if (clientMetadata.getTLSClientAuthSubjectDN() == null) {
				throw new InvalidRegistrationException(
					RegistrationError.INVALID_CLIENT_METADATA
						.setDescription("PKI mutual-TLS client authentication (tls_client_auth) requires the tls_client_auth_subject_dn metadata field"));
			}
			
			// Set certificate bound access token flag
			clientMetadata.setTLSClientCertificateBoundAccessTokens(true);
		}
		if (ClientAuthenticationMethod.SELF_SIGNED_TLS_CLIENT_AUTH.equals(clientMetadata.getTokenEndpointAuthMethod())) {
			// Set certificate bound access token flag
			clientMetadata.setTLSClientCertificateBoundAccessTokens(true);
		}
		
		// Scrub TLS client authentication fields if not needed
		if (! ClientAuthenticationMethod.TLS_CLIENT_AUTH.equals(clientMetadata.getTokenEndpointAuthMethod())) {
			// Any auth method other than tls_client_auth, including self_signed_tls_client_auth,
			// loses all subject DN and SAN fields.
			clientMetadata.setTLSClientAuthSubjectDN(null);
			clientMetadata.setTLSClientAuthSanDNS(null);
			clientMetadata.setTLSClientAuthSanURI(null);
			clientMetadata.setTLSClientAuthSanIP(null);
			clientMetadata.setTLSClientAuthSanEmail(null);
		}

		// Resolve client JWK set if available
		JWKSet clientJWKSet;

		// jwks_uri takes precedence; if both jwks_uri and jwks are set, the inline jwks is ignored
		// and the remote set is used.
		if (clientMetadata.getJWKSetURI() != null) {
			try {
				clientJWKSet = new RemoteClientResourceRetriever(config.resourceRetriever)
					.retrieveJWKSet(clientMetadata.getJWKSetURI());
			} catch (IOException e) {
				// Report the error against the jwks_uri field
				throw new InvalidRegistrationException("jwks_uri", e.getMessage());
			}
		} else if (clientMetadata.getJWKSet() != null) {
			clientJWKSet = clientMetadata.getJWKSet();
		} else {
			clientJWKSet = null;
		}

		// Validate client JWK set
		PublicJWKSetValidator.validate(clientJWKSet);

		// Ensure client JWK set compliance to selected private_key_jwt mode
		TokenEndpointAuthValidator.ensureJWKSetCompliance(
			clientJWKSet,
			tokenEndpointAuth.getLeft(),
			tokenEndpointAuth.getRight(),
			privateKeyJWTWithX5C
		);
		
		// Validate all JAR request object parameters in client metadata
		var jwtValidator = new RequestJWTValidator(opMetadata);
		// Request object parameters are adjusted first so the JWK set check below sees the final
		// JWS algorithm.
		jwtValidator.validateAndAdjust(clientMetadata);
		
		// Ensure the client JWK set complies with the request object JWS algorithm
		RequestJWTValidator.ensureJWKSetCompliance(clientJWKSet, clientMetadata.getRequestObjectJWSAlg());
		
		// Validate JARM parameters in client metadata
		var jarmValidator = new JARMValidator(opMetadata);
		jarmValidator.validateAndAdjust(clientMetadata);
		JARMValidator.ensureJWKSetCompliance(clientJWKSet, clientMetadata.getAuthorizationJWEAlg());
		
		// Conform to provider OIDC metadata
		if (clientMetadata.getGrantTypes().contains(GrantType.AUTHORIZATION_CODE) ||
			clientMetadata.getGrantTypes().contains(GrantType.IMPLICIT) ||
			clientMetadata.getGrantTypes().contains(GrantType.PASSWORD) ||
			clientMetadata.getGrantTypes().contains(GrantType.JWT_BEARER) ||
			clientMetadata.getGrantTypes().contains(GrantType.SAML2_BEARER) ||
			clientMetadata.getGrantTypes().contains(GrantType.CIBA)) {
			
			// Conform to OpenID Connect 1.0 specific parameters
			conformOIDCMetadataParameters(opMetadata, config.enableProviderManagedSectorIDs, clientMetadata, clientJWKSet, new RemoteClientResourceRetriever(config.resourceRetriever), config.allowNonTLSLogoutURIsForTest);
		} else {
			// Clear all OpenID Connect 1.0 specific parameters if OIDC scope not required / used
			clearOIDCMetadataParameters(clientMetadata);
		}
		
		// Remove unknown custom-fields
		// Known custom-fields: data (JSON object) and a supported code_challenge_method
		List<String> customFieldsToScrub = new ArrayList<>();
		// A field is kept only when it is "data" with a JSON object value, or
		// "code_challenge_method" with a string naming a method in
		// ProviderSpec.CODE_CHALLENGE_METHODS; everything else is removed.
		for (var entry : clientMetadata.getCustomFields().entrySet()) {
			if (!(   entry.getKey().equals("data")
				  && entry.getValue() instanceof JSONObject)
				&& !(   entry.getKey().equals("code_challenge_method")
				     && entry.getValue() instanceof String
					 && ProviderSpec.CODE_CHALLENGE_METHODS.contains(PKCEUtils.parseCodeChallengeMethod(entry.getValue().toString())))) {
				customFieldsToScrub.add(entry.getKey());
			}
		}
		// Keys are collected first and removed afterwards, so the custom field map is not changed
		// while its entry set is being iterated.
		for (String key : customFieldsToScrub) {
			clientMetadata.getCustomFields().remove(key);
		}
		
		return new ValidatedClientMetadata(clientMetadata, clientJWKSet);
	}
	
	
	private static void conformOIDCMetadataParameters(final OIDCProviderMetadata opMetadata,
							  final boolean enableProviderManagedSectorIDs,
							  final OIDCClientMetadata clientMetadata,
							  final @Nullable JWKSet clientJWKSet,
		                                          final ResourceRetriever clientResourceRetriever,
							  final boolean allowNonTLSLogoutURIsForTest)
		throws InvalidRegistrationException {
		
		// Subject type
		
		// Pick first if client-supplied subject type is null or not in list of supported
		if (clientMetadata.getSubjectType() == null ||
			! opMetadata.getSubjectTypes().contains(clientMetadata.getSubjectType())) {
			
			// Falls back to the provider's first listed subject type, so that list must be
			// non-empty here.
			clientMetadata.setSubjectType(opMetadata.getSubjectTypes().get(0));
		}
		
		
		// Validate sector ID URL if pairwise subject type
		
		if (SubjectType.PAIRWISE.equals(clientMetadata.getSubjectType())) {
			// Runs after the subject type has been settled above, so a pairwise type chosen as the
			// fallback is checked too.
			SectorIDResolver.validateSectorIDURI(clientMetadata, enableProviderManagedSectorIDs);
		}
		
		// Validate sector_uri and sector-identifier if supplied
		if (clientMetadata.getSectorIDURI() != null) {
			try {
				new CustomSectorIDURLValidator(clientResourceRetriever, enableProviderManagedSectorIDs)
					.validate(clientMetadata.getSectorIDURI(), clientMetadata.getRedirectionURIs());
			} catch (GeneralException e) {
				// The library error code is kept when the exception carries one; otherwise
				// invalid_client_metadata is used. The exception message becomes the description
				// in both cases.
				if (e.getErrorObject() != null) {
					throw new InvalidRegistrationException(e.getErrorObject().setDescription(e.getMessage()));
				} else {
					throw new InvalidRegistrationException(RegistrationError.INVALID_CLIENT_METADATA.setDescription(e.getMessage()));
				}
			}
		}
		
		// Drop sector_uri if public subject type
		if (SubjectType.PUBLIC.equals(clientMetadata.getSubjectType())) {
			// Any sector identifier URI is dropped for public subjects, even after it has passed
			// validation above.
			clientMetadata.setSectorIDURI(null);
		}
		
		
		// Default authentication context class reference
		clientMetadata.setDefaultACRs(new ACRValidator(opMetadata.getACRs()).adjust(clientMetadata.getDefaultACRs()));
		
		
		// Validate and adjust signing, encryption and userinfo algorithms for ID tokens and userinfo
		var joseValidator = new JOSEAlgorithmValidator(opMetadata);
		
		joseValidator.conformOIDCMetadataParameters(clientMetadata);
		
		// Checked after the algorithms are conformed, so the client JWK set is tested against the
		// final values.
		JOSEAlgorithmValidator.ensureClientJWKSetCompliance(clientMetadata, clientJWKSet);
		
		// OIDC log-out
		
		// Clear logout URIs if OP does not support logout
		if (opMetadata.getEndSessionEndpointURI() == null) {
			// Post-logout URIs are dropped when the provider has no end-session endpoint, even
			// though validatePostLogout accepted them earlier.
			clientMetadata.setPostLogoutRedirectionURIs(null);
		}
		
		// Ensure URI requirements are met
		LogoutURIValidator.validateFrontChannelURI(clientMetadata, allowNonTLSLogoutURIsForTest);
		LogoutURIValidator.validateBackChannelURI(clientMetadata, allowNonTLSLogoutURIsForTest);
		// Runs after the URI checks, so session flags are cleared whenever no logout URI remains.
		LogoutURIValidator.clearSessionFlagsIfNoLogoutURIsRegistered(clientMetadata);
		
		// Validate CIBA parameters
		var cibaValidator = new CIBAValidator(opMetadata);
		cibaValidator.validateAndAdjust(clientMetadata);
		CIBAValidator.ensureJWKSetCompliance(clientJWKSet, clientMetadata.getBackChannelAuthRequestJWSAlg());
	}
	
	
	/**
	 * Resets every OIDC-only field, including logout session flags and CIBA parameters, for
	 * clients without an OIDC grant.
	 */
	private static void clearOIDCMetadataParameters(final OIDCClientMetadata clientMetadata) {
		clientMetadata.setApplicationType(null);
		clientMetadata.setSubjectType(null);
		clientMetadata.setSectorIDURI(null);
		clientMetadata.setDefaultACRs(null);
		clientMetadata.setIDTokenJWSAlg(null);
		clientMetadata.setIDTokenJWEAlg(null);
		clientMetadata.setIDTokenJWEEnc(null);
		clientMetadata.setUserInfoJWSAlg(null);
		clientMetadata.setUserInfoJWEAlg(null);
		clientMetadata.setUserInfoJWEEnc(null);
		clientMetadata.setRequestObjectJWSAlg(null);
		clientMetadata.setRequestObjectJWEAlg(null);
		clientMetadata.setRequestObjectJWEEnc(null);
		clientMetadata.setRequestObjectURIs(null);
		clientMetadata.setPostLogoutRedirectionURIs(null);
		clientMetadata.setFrontChannelLogoutURI(null);
		clientMetadata.requiresFrontChannelLogoutSession(false);
		clientMetadata.setBackChannelLogoutURI(null);
		clientMetadata.requiresBackChannelLogoutSession(false);
		CIBAValidator.clearAllCIBAParameters(clientMetadata);
	}
}
