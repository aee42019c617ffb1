/*
 * Adapts a validated OpenID Connect ID token claims set to the IDTokenClaims view that token
 * exchange grant handlers receive. It wraps the set in an anonymous class whose every method
 * forwards to the matching getter or serialiser of the wrapped set. The token exchange handler's
 * ID token inspection calls it after validation and then reads the audience from the result.
 */
package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.spi.tokens.IDTokenClaims;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.AMR;
import com.nimbusds.openid.connect.sdk.claims.AccessTokenHash;
import com.nimbusds.openid.connect.sdk.claims.AuthorizedParty;
import com.nimbusds.openid.connect.sdk.claims.CodeHash;
import com.nimbusds.openid.connect.sdk.claims.DeviceSecretHash;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.claims.SessionID;
import com.nimbusds.openid.connect.sdk.claims.StateHash;

import java.util.Date;
import java.util.List;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Converts ID token claims sets.
 */
class IDTokenUtils {
	
	
	/**
	 * Converts the specified {@link IDTokenClaimsSet} to
	 * {@link IDTokenClaims}.
	 *
	 * @param claimsSet The ID Token claims set. Must not be
	 *                  {@code null}.
	 *
	 * @return The {@link IDTokenClaims} instance.
	 */
	static IDTokenClaims toIDTokenClaims(final IDTokenClaimsSet claimsSet) {
		
		// Nothing is copied when the wrapper is built; each call reads the wrapped claims set at
		// that moment, and the wrapper keeps a reference to that set for its whole life.
		return new IDTokenClaims() {
			@Override
			public Issuer getIssuer() {
				return claimsSet.getIssuer();
			}
			
			@Override
			public Subject getSubject() {
				return claimsSet.getSubject();
			}
			
			@Override
			public List<Audience> getAudience() {
				// The token exchange handler turns this list into strings and rejects the subject
				// token unless the list holds the requesting client's ID.
				return claimsSet.getAudience();
			}
			
			@Override
			public Date getIssueTime() {
				return claimsSet.getIssueTime();
			}
			
			@Override
			public Date getExpirationTime() {
				return claimsSet.getExpirationTime();
			}
			
			// Optional claims such as nonce, session ID, the hashes, ACR, AMR and authorised party
			// come back as null when the ID token lacks them.
			@Override
			public @Nullable Nonce getNonce() {
				return claimsSet.getNonce();
			}
			
			@Override
			public @Nullable Date getAuthenticationTime() {
				return claimsSet.getAuthenticationTime();
			}
			
			@Override
			public @Nullable SessionID getSessionID() {
				return claimsSet.getSessionID();
			}
			
			@Override
			public @Nullable AccessTokenHash getAccessTokenHash() {
				return claimsSet.getAccessTokenHash();
			}
			
			@Override
			public @Nullable CodeHash getCodeHash() {
				return claimsSet.getCodeHash();
			}
			
			@Override
			public @Nullable StateHash getStateHash() {
				return claimsSet.getStateHash();
			}
			
			@Override
			public @Nullable DeviceSecretHash getDeviceSecretHash() {
				return claimsSet.getDeviceSecretHash();
			}
			
			@Override
			public @Nullable ACR getACR() {
				return claimsSet.getACR();
			}
			
			@Override
			public @Nullable List<AMR> getAMR() {
				return claimsSet.getAMR();
			}
			
			@Override
			public @Nullable AuthorizedParty getAuthorizedParty() {
				return claimsSet.getAuthorizedParty();
			}
			
			@Override
			public JSONObject toJSONObject() {
				return claimsSet.toJSONObject();
			}
			
			@Override
			public JWTClaimsSet toJWTClaimsSet() {
				// A parse failure during conversion is rethrown as a ProviderException that keeps
				// the original message and cause, so callers never see a ParseException.
				try {
					return claimsSet.toJWTClaimsSet();
				} catch (final ParseException e) {
					// Shouldn't happen
					throw new ProviderException(e.getMessage(), e);
				}
			}
		};
	}
	
	
	/**
	 * Prevents public instantiation.
	 */
	private IDTokenUtils() {}
}
