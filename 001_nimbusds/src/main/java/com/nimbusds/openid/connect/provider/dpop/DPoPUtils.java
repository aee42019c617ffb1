package com.nimbusds.openid.connect.provider.dpop;

import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.dpop.verifiers.DPoPIssuer;
import com.nimbusds.oauth2.sdk.dpop.verifiers.InvalidDPoPProofException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.tenants.manager.TID;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * DPoP related utilities.
 */
public class DPoPUtils {


	/**
	 * Creates a tenant-aware DPoP issuer.
	 *
	 * @param clientID  The client ID. Must not be {@code null}.
	 * @param tenantID  The tenant ID, {@code null} if not specified.
	 *
	 * @return The tenant-aware DPoP issuer.
	 */
	public static DPoPIssuer createTenantAwareDPoPIssuer(final ClientID clientID, final @Nullable TID tenantID) {

		// The tenant prefix keeps identical client IDs in different tenants apart, which keeps
		// their replay cache keys separate.
		if (tenantID != null) {
			// Yields an issuer such as "t1:clienta".
			return new DPoPIssuer(tenantID + ":" + clientID);
		} else {
			return new DPoPIssuer(clientID);
		}
	}


	/**
	 * Applies the DPoP JWK thumbprint confirmation from the public key
	 * used to verify an incoming DPoP proof to an OAuth 2.0
	 * Authorisation Request, also handling the case of an OpenID Connect
	 * Authentication Request.
	 *
	 * @param request The OAuth 2.0 Authorisation Request or OpenID
	 *                Connect Authentication Request. Must not be
	 *                {@code null}.
	 * @param jktCnf  The JWK thumbprint confirmation from the public
	 *                key used to verify the DPoP proof, {@code null} if
	 *                not specified.
	 *
	 * @return The resulting Authorisation Request with applied DPoP JWK
	 *         thumbprint confirmation.
	 *
	 * @throws InvalidDPoPProofException On a key mismatch with an
	 *                                  existing DPoP JWK thumbprint
	 *                                  confirmation in the Authorisation
	 *                                  Request.
	 */
	public static AuthorizationRequest applyDPoPJKT(final AuthorizationRequest request, final @Nullable JWKThumbprintConfirmation jktCnf)
		throws InvalidDPoPProofException {

		// Active only when assertions are enabled; otherwise a null request fails later in this
		// method.
		assert request != null;

		// With no thumbprint from a proof, the request is returned unchanged, even if it already
		// has a dpop_jkt.
		if (jktCnf == null) {
			return request;
		}

		// A dpop_jkt already in the request must equal the proof key's thumbprint; an equal one is
		// simply set again.
		if (request.getDPoPJWKThumbprintConfirmation() != null &&
			! request.getDPoPJWKThumbprintConfirmation().equals(jktCnf)) {
			throw new InvalidDPoPProofException("DPoP key mismatch: dpop_jkt and proof JWK thumbprint differ");
		}

		if (request instanceof AuthenticationRequest) {
			// Keep the OpenID Connect request type when rebuilding
			return new AuthenticationRequest.Builder((AuthenticationRequest) request).dPoPJWKThumbprintConfirmation(jktCnf).build();
		} else {
			// Plain OAuth requests are rebuilt with the thumbprint set, and all other parameters
			// are kept.
			return new AuthorizationRequest.Builder(request).dPoPJWKThumbprintConfirmation(jktCnf).build();
		}
	}


	/**
	 * Prevents public instantiation.
	 */
	private DPoPUtils() { }
}
