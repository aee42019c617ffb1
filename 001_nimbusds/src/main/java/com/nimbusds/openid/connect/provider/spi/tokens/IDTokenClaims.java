package com.nimbusds.openid.connect.provider.spi.tokens;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.AMR;
import com.nimbusds.openid.connect.sdk.claims.AccessTokenHash;
import com.nimbusds.openid.connect.sdk.claims.AuthorizedParty;
import com.nimbusds.openid.connect.sdk.claims.CodeHash;
import com.nimbusds.openid.connect.sdk.claims.DeviceSecretHash;
import com.nimbusds.openid.connect.sdk.claims.SessionID;
import com.nimbusds.openid.connect.sdk.claims.StateHash;

import java.util.Date;
import java.util.List;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The claims of a validated OpenID Connect ID token.
 */
public interface IDTokenClaims {


	/**
	 * Returns the issuer ({@code iss}).
	 *
	 * @return The issuer.
	 */
	Issuer getIssuer();


	/**
	 * Returns the subject ({@code sub}).
	 *
	 * @return The subject.
	 */
	Subject getSubject();


	/**
	 * Returns the audience ({@code aud}).
	 *
	 * @return The audience list.
	 */
	List<Audience> getAudience();


	/**
	 * Returns the issue time ({@code iat}).
	 *
	 * @return The issue time.
	 */
	Date getIssueTime();


	/**
	 * Returns the expiration time ({@code exp}).
	 *
	 * @return The expiration time.
	 */
	Date getExpirationTime();


	/**
	 * Returns the nonce ({@code nonce}).
	 *
	 * @return The nonce, {@code null} if not specified.
	 */
	@Nullable Nonce getNonce();


	/**
	 * Returns the subject authentication time ({@code auth_time}).
	 *
	 * @return The authentication time, {@code null} if not specified.
	 */
	@Nullable Date getAuthenticationTime();


	/**
	 * Returns the session ID ({@code sid}).
	 *
	 * @return The session ID, {@code null} if not specified.
	 */
	@Nullable SessionID getSessionID();


	/**
	 * Returns the access token hash ({@code at_hash}).
	 *
	 * @return The access token hash, {@code null} if not specified.
	 */
	@Nullable AccessTokenHash getAccessTokenHash();


	/**
	 * Returns the authorisation code hash ({@code c_hash}).
	 *
	 * @return The code hash, {@code null} if not specified.
	 */
	@Nullable CodeHash getCodeHash();


	/**
	 * Returns the state hash ({@code s_hash}).
	 *
	 * @return The state hash, {@code null} if not specified.
	 */
	@Nullable StateHash getStateHash();


	/**
	 * Returns the device secret hash ({@code ds_hash}).
	 *
	 * @return The device secret hash, {@code null} if not specified.
	 */
	@Nullable DeviceSecretHash getDeviceSecretHash();


	/**
	 * Returns the Authentication Context Class Reference ({@code acr}).
	 *
	 * @return The ACR, {@code null} if not specified.
	 */
	@Nullable ACR getACR();


	/**
	 * Returns the Authentication Methods References ({@code amr}).
	 *
	 * @return The AMR list, {@code null} if not specified.
	 */
	@Nullable List<AMR> getAMR();


	/**
	 * Returns the authorised party ({@code azp}).
	 *
	 * @return The authorised party, {@code null} if not specified.
	 */
	@Nullable AuthorizedParty getAuthorizedParty();


	/**
	 * Returns a JSON object representation of the ID token claims.
	 *
	 * @return The JSON object.
	 */
	JSONObject toJSONObject();


	/**
	 * Returns a JWT claims set representation of the ID token claims.
	 *
	 * @return The JWT claims set.
	 */
	JWTClaimsSet toJWTClaimsSet();
}
