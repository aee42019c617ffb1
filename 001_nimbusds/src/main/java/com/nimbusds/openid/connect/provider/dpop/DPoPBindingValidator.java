package com.nimbusds.openid.connect.provider.dpop;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;

import java.text.ParseException;

import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * DPoP binding validator.
 */
public class DPoPBindingValidator {


	/**
	 * Validates the use of the DPoP access token based on the
	 * {@link AccessTokenAuthorization#getJWKThumbprintConfirmation() jkt}
	 * from the {@link AccessTokenAuthorization associated authorisation}.
	 *
	 * @param accessToken The access token from the access token request.
	 *                    Must not be {@code null}.
	 * @param tokenAuthz  The access token authorisation. Must not be
	 *                    {@code null}.
	 * @param dPoPProof   The received DPoP proof JWT, {@code null} if none.
	 * @param verifiedJKTCnf The JWK thumbprint confirmation from the
	 *                       DPoP proof, {@code null} if none.
	 * @param logger      The logger. Must not be {@code null}.
	 *
	 * @return {@code true} if the check passed or the authorisation has
	 *         no JWK thumbprint confirmation.
	 */
	public static boolean isValid(final AccessToken accessToken,
				      final AccessTokenAuthorization tokenAuthz,
				      final @Nullable SignedJWT dPoPProof,
				      final @Nullable JWKThumbprintConfirmation verifiedJKTCnf,
				      final Logger logger) {

		// Null means the authorisation carries no DPoP key binding, so the token is accepted
		// without any proof.
		JWKThumbprintConfirmation expectedJKTCnf = tokenAuthz.getJWKThumbprintConfirmation();

		if (expectedJKTCnf == null) {
			// No DPoP binding to check
			return true;
		}

		// Both the parsed proof and its verified thumbprint are required; either one missing
		// rejects a bound token.
		if (dPoPProof == null || verifiedJKTCnf == null) {
			logger.info("[OP6260] Token exchange: No DPoP proof was received for DPoP access token: expected_jkt={}", expectedJKTCnf.getValue());
			return false;
		}

		// Check received "jkt" (from "cnf") matches expected thumbprint
		if (! expectedJKTCnf.equals(verifiedJKTCnf)) {
			// Only reached once verifiedJKTCnf is non-null, so calling getValue() on it here
			// cannot throw.
			logger.info("[OP6261] Token exchange: The DPoP proof doesn't match the expected thumbprint: expected_jkt={} received_jkt={}", expectedJKTCnf.getValue(), verifiedJKTCnf.getValue());
			return false;
		}

		// DPoP proof MUST also contain a correct 'ath'
		try {
			// Parsing can throw ParseException, which the catch below turns into a rejection
			// rather than an error.
			JWTClaimsSet claims = dPoPProof.getJWTClaimsSet();

			// An absent ath is rejected explicitly, before the Base64URL is built from the string
			// value.
			if (claims.getClaim("ath") == null) {
				logger.info("[OP6262] Token exchange: Missing DPoP proof ath claim");
				return false;
			}

			// Received ath claim hash
			Base64URL ath = new Base64URL(claims.getStringClaim("ath"));

			// Expected ath claim hash
			Base64URL accessTokenHash = com.nimbusds.oauth2.sdk.dpop.DPoPUtils.computeSHA256(accessToken);

			// The token hash is recomputed on every call, so a proof bound to the right key but
			// made for another token still fails.
			if (! ath.equals(accessTokenHash)) {
				logger.info("[OP6263] Token exchange: Received DPoP proof ath claim doesn't match the access token hash");
				return false;
			}

		} catch (ParseException | JOSEException e) {
			logger.info("[OP6265] Token exchange: Illegal DPoP proof claims set");
			return false;
		}

		// Reached only after the key match and the ath match have both passed.
		logger.debug("[OP6264] Token exchange: DPoP jkt binding check passed");
		return true;
	}
}
