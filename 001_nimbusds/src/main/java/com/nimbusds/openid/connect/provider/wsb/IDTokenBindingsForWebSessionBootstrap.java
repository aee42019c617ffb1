/*
 * Adds key-binding confirmation members to web session bootstrap ID tokens, and later checks them
 * against the request that presents such a token. addBindings runs at issue time. Only when the
 * feature is enabled and the token carries a true wsb claim does it merge the request's verified
 * DPoP key thumbprint and client certificate thumbprint into the cnf claim. validateBindings
 * requires that each binding present on the current request is matched by cnf. For DPoP it also
 * requires that the proof's ath claim hashes this ID token.
 */
package com.nimbusds.openid.connect.provider.wsb;

import com.nimbusds.authzstore.IDTokenClaimsSpec;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.dpop.DPoPUtils;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.token.DPoPAccessToken;
import com.nimbusds.oauth2.sdk.token.Token;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;

import net.minidev.json.JSONObject;

public class IDTokenBindingsForWebSessionBootstrap {


	public static void addBindings(final IDTokenClaimsSpec idTokenClaimsSpec,
				       final RequestContext requestCtx) {

		addBindings(idTokenClaimsSpec.getReadyClaims(), requestCtx);
	}


	public static void addBindings(final IDTokenClaimsSet idTokenClaimsSet,
				       final RequestContext requestCtx) {

		// A disabled configuration returns before any claim is read, leaving the claims set
		// untouched.
		var config = WebSessionBootstrapConfiguration.from(requestCtx);

		if (! config.enable) {
			return;
		}

		// Only update ID tokens with wsb claim that is true
		Boolean wbs = idTokenClaimsSet.getBooleanClaim("wsb");
		if (wbs == null || ! wbs) {
			return;
		}

		// Starting from a copy of any existing cnf keeps its other members; the jkt and x5t#S256
		// entries below overwrite same-named ones.
		var cnf = new JSONObject();

		// Preserve any existing claims
		JSONObject existingCNF = idTokenClaimsSet.getJSONObjectClaim("cnf");
		if (existingCNF != null) {
			cnf.putAll(existingCNF);
		}

		var jktCnf = requestCtx.getJWKThumbprintConfirmationForVerifiedDPoP();

		if (jktCnf != null) {
			cnf.put("jkt", jktCnf.getValue().toString());
		}

		var x5tCnf = requestCtx.getClientX509CertificateConfirmation();

		if (x5tCnf != null) {
			cnf.put("x5t#S256", x5tCnf.getValue().toString());
		}

		// cnf is written only when it holds something, so a request with neither binding and no
		// prior cnf adds no empty object.
		if (! cnf.isEmpty()) {
			idTokenClaimsSet.setClaim("cnf", cnf);
		}
	}


	/**
	 * Validates the key confirmation bindings of the specified ID token
	 * against the current request context.
	 *
	 * @param idToken       The ID token. Not {@code null}.
	 * @param idTokenClaims The ID token claims. Not {@code null}.
	 * @param requestCtx    The current request context. Not
	 *                      {@code null}.
	 *
	 * @throws GeneralException The validation exception.
	 */
	public static void validateBindings(final Token idToken,
					    final IDTokenClaimsSet idTokenClaims,
					    final RequestContext requestCtx)
		throws GeneralException {

		JSONObject cnf = idTokenClaims.getJSONObjectClaim("cnf");

		var expectedJKT = requestCtx.getJWKThumbprintConfirmationForVerifiedDPoP();

		// The DPoP checks run only when the current request carried a verified DPoP proof;
		// otherwise any cnf.jkt in the token is not checked here.
		if (expectedJKT != null) {

			if (cnf == null) {
				throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("ID token is missing the required cnf.jkt claim"));
			}

			if (! expectedJKT.equals(JWKThumbprintConfirmation.parseFromConfirmationJSONObject(cnf))) {
				throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("ID token cnf.jkt claim does not match the DPoP proof"));
			}

			if (requestCtx.getAccessTokenHashForVerifiedDPoP() == null) {
				throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("DPoP proof is missing the required ath claim"));
			}

			// The DPoP proof ath claim must be the base64url encoded
			// SHA-256 hash of the ID token
			Base64URL computedIDTokenHash;
			try {
				// The ID token string is wrapped as a DPoP access token so the standard ath value,
				// the base64url SHA-256 hash, is computed over it.
				computedIDTokenHash = DPoPUtils.computeSHA256(new DPoPAccessToken(idToken.getValue()));
			} catch (JOSEException e) {
				// A hashing failure is raised as a ProviderException rather than an invalid_grant
				// error.
				throw new ProviderException(e);
			}
			if (! computedIDTokenHash.equals(requestCtx.getAccessTokenHashForVerifiedDPoP())) {
				throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("DPoP proof ath claim does not match the ID token"));
			}
		}

		// This check is independent of the DPoP branch, so a request with both a DPoP proof and a
		// client certificate must satisfy both, and a jkt error is reported first.
		var expectedX5t = requestCtx.getClientX509CertificateConfirmation();

		if (expectedX5t != null) {
			if (cnf == null) {
				throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("ID token is missing the required cnf.x5t#S256 claim"));
			}
			if (! expectedX5t.equals(X509CertificateConfirmation.parseFromConfirmationJSONObject(cnf))) {
				throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("ID token cnf.x5t#S256 claim does not match the client X.509 certificate"));
			}
		}
	}


	private IDTokenBindingsForWebSessionBootstrap() { }
}
