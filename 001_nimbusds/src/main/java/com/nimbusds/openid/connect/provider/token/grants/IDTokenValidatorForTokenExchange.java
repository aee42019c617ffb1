package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.token.Token;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenValidator;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.tenants.manager.TenantContext;

import java.text.ParseException;

/**
 * Validates ID tokens on a Token Exchange Request, as subject tokens.
 */
public class IDTokenValidatorForTokenExchange {
	
	
	/**
	 * The ID token validator with min/max ID token lifetime constraints.
	 */
	private final IDTokenValidator idTokenValidator;

	/**
	 * When true, the token's audience must list the requesting client ID, not just pass general
	 * validation.
	 */
	private final boolean requestingClientMustBeInIDTokenAudience;
	

	/**
	 * Creates a new ID token validator for token exchange.
	 *
	 * @param idTokenValidator The ID token validator with min/max ID
	 *                         token lifetime constraints. Must not be
	 *                         {@code null}.
	 * @param requestingClientMustBeInIDTokenAudience Set to {@code true}
	 *                                                if the requesting
	 *                                                client must be
	 *                                                among the
	 *                                                audience.
	 */
	public IDTokenValidatorForTokenExchange(final IDTokenValidator idTokenValidator,
						final boolean requestingClientMustBeInIDTokenAudience) {
		this.idTokenValidator = idTokenValidator;
		this.requestingClientMustBeInIDTokenAudience = requestingClientMustBeInIDTokenAudience;
	}
	

	/**
	 * Parses an ID token as a JWT and validates its signature and claims.
	 *
	 * @param idToken       The ID token as an unspecified {@link Token}.
	 *                      Must not be {@code null}.
	 * @param clientDetails The client details. Must not be
	 *                      {@code null}.
	 * @param tenantCtx     The tenant context.
	 *
	 * @return The validated ID token claims set.
	 *
	 * @throws GeneralException If the token is invalid.
	 */
	public IDTokenClaimsSet validateIDToken(final Token idToken,
					        final ClientDetails clientDetails,
					        final TenantContext tenantCtx)
		throws GeneralException {
		
		// Parse the JWT from the token
		JWT idToken_;
		try {
			 // JWTParser accepts any JWT form, so the validator below decides which ones pass.
			 idToken_ = JWTParser.parse(idToken.getValue());
		} catch (final ParseException e) {
			// Parse errors and validation errors give the same invalid_grant description, so the
			// client cannot tell which check failed.
			throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("Invalid ID token"));
		}
		
		final IDTokenClaimsSet claims;
		
		try {
			// Validate signature and claims
			claims = idTokenValidator.validateIDToken(idToken_, clientDetails::getInfo, tenantCtx);
			
		} catch (final BadJWTException | GeneralException e) {
			throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("Invalid ID token"));
		} catch (final ClientMetadataConflictException e) {
			// A metadata conflict is a server configuration problem, not a bad grant, so it
			// escapes as a provider error instead of invalid_grant.
			throw new ProviderException(e.getMessage(), e);
		}

		if (requestingClientMustBeInIDTokenAudience) {
			assert clientDetails.getInfo() != null;

			// Audience equality relies on the client ID value, e.g. client "abc" matches aud
			// ["abc","xyz"].
			if (! claims.getAudience().contains(new Audience(clientDetails.getInfo().getID().getValue()))) {
				throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("The requesting client is not found in the ID token audience"));
			}
		}
			
		return claims;
	}
}
