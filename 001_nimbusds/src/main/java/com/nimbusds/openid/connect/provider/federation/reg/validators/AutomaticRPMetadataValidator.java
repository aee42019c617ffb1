package com.nimbusds.openid.connect.provider.federation.reg.validators;

import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.trust.InvalidEntityMetadataException;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minidev.json.JSONObject;

/**
 * Automatic RP metadata validator.
 *
 * <p>Validates that:
 *
 * <ul>
 *     <li>The RP metadata JSON object is present.
 *     <li>At least one redirect URI is specified (redirect_uris).
 *     <li>The token endpoint authentication method
 *         (token_endpoint_auth_method) must be one of
 *         private_key_jwt, tls_client_auth or
 *         self_signed_tls_client_auth.
 *     <li>A JWK public set is specified for private_key_jwt or
 *         self_signed_tls_client_auth.
 *     <li>The grant types must be allowed for the use case by the
 *         OpenID provider.
 * </ul>
 */
public class AutomaticRPMetadataValidator extends RPMetadataPresentValidator {


	/**
	 * The accepted token endpoint authentication (client authentication)
	 * methods for automatic federation clients.
	 */
	static final Set<ClientAuthenticationMethod> ACCEPTED_TOKEN_ENDPOINT_AUTH_METHODS;


	/**
	 * The accepted grant types for automatic federation clients.
	 */
	static final Set<GrantType> ACCEPTED_GRANT_TYPES;


	static {
		// Insertion-ordered so the error message lists the methods in a stable order.
		Set<ClientAuthenticationMethod> acceptedTokenEndpointAuthMethods = new LinkedHashSet<>();
		acceptedTokenEndpointAuthMethods.add(ClientAuthenticationMethod.PRIVATE_KEY_JWT);
		acceptedTokenEndpointAuthMethods.add(ClientAuthenticationMethod.TLS_CLIENT_AUTH);
		acceptedTokenEndpointAuthMethods.add(ClientAuthenticationMethod.SELF_SIGNED_TLS_CLIENT_AUTH);
		ACCEPTED_TOKEN_ENDPOINT_AUTH_METHODS = Collections.unmodifiableSet(acceptedTokenEndpointAuthMethods);

		Set<GrantType> acceptedGrantTypes = new LinkedHashSet<>();
		acceptedGrantTypes.add(GrantType.AUTHORIZATION_CODE);
		acceptedGrantTypes.add(GrantType.REFRESH_TOKEN);
		ACCEPTED_GRANT_TYPES = Collections.unmodifiableSet(acceptedGrantTypes);
	}


	@Override
	public void validate(final EntityID entityID, final JSONObject metadata)
		throws InvalidEntityMetadataException {

		// Rejects null or empty metadata before parsing, so parse never sees a null object.
		super.validate(entityID, metadata);

		// Check the general OIDC client metadata
		OIDCClientMetadata clientMetadata;
		try {
			clientMetadata = OIDCClientMetadata.parse(metadata);
		} catch (ParseException e) {
			throw new InvalidEntityMetadataException("Invalid RP metadata: " + e.getMessage());
		}

		// Checked before defaults are applied, so a redirect URI must come from the metadata
		// itself.
		if (clientMetadata.getRedirectionURI() == null) {
			throw new InvalidEntityMetadataException("The RP metadata for an automatic federation client must " +
				"specify at least one redirection URI (redirect_uris)");
		}

		// Defaults fill in the auth method and grant types when absent, so the checks below also
		// cover omitted values.
		clientMetadata.applyDefaults();

		// Check token endpoint client authentication method

		if (! ACCEPTED_TOKEN_ENDPOINT_AUTH_METHODS.contains(clientMetadata.getTokenEndpointAuthMethod())) {
			throw new InvalidEntityMetadataException("The RP metadata for an automatic federation client must " +
				"specify one of the following client authentication methods at the token endpoint " +
				"(token_endpoint_auth_method): " + ACCEPTED_TOKEN_ENDPOINT_AUTH_METHODS);
		}

		// These two methods authenticate with the client's public keys, so keys must be given
		// inline or by URI; tls_client_auth relies on a certificate and needs none.
		if (Set.of(ClientAuthenticationMethod.PRIVATE_KEY_JWT, ClientAuthenticationMethod.SELF_SIGNED_TLS_CLIENT_AUTH)
			.contains(clientMetadata.getTokenEndpointAuthMethod())) {

			if (clientMetadata.getJWKSet() == null && clientMetadata.getJWKSetURI() == null) {
				throw new InvalidEntityMetadataException("The RP metadata for an automatic federation client with " +
					clientMetadata.getTokenEndpointAuthMethod() + " must specify a JWK set (jwks or jwks_uri)");
			}
		}

		// Every listed grant type must be accepted; for example authorization_code plus
		// client_credentials is rejected.
		if (! ACCEPTED_GRANT_TYPES.containsAll(clientMetadata.getGrantTypes())) {
			throw new InvalidEntityMetadataException("The RP metadata for an automatic federation client must " +
				"specify one or more of the following grant types and no others (grant_types): " + ACCEPTED_GRANT_TYPES);
		}
	}
}
