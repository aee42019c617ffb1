/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.op;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.ClaimsSetRequest;


/**
 * The Authentication Context Class References requested by a client: the
 * essential ones from an {@code acr} claim request with
 * {@code essential=true}, the voluntary ones from the {@code acr_values}
 * parameter or a voluntary {@code acr} claim request (OpenID Connect Core
 * 1.0, sections 3.1.2.1 and 5.5.1.1). Immutable.
 */
public final class ACRRequest {


	/**
	 * The essential ACRs, {@code null} if none.
	 */
	private final List<ACR> essentialACRs;


	/**
	 * The voluntary ACRs, {@code null} if none.
	 */
	private final List<ACR> voluntaryACRs;


	/**
	 * Creates a new ACR request.
	 *
	 * @param essentialACRs The essential ACRs, {@code null} if none.
	 * @param voluntaryACRs The voluntary ACRs, {@code null} if none.
	 */
	public ACRRequest(final List<ACR> essentialACRs, final List<ACR> voluntaryACRs) {

		this.essentialACRs = essentialACRs == null || essentialACRs.isEmpty() ? null : Collections.unmodifiableList(new ArrayList<>(essentialACRs));
		this.voluntaryACRs = voluntaryACRs == null || voluntaryACRs.isEmpty() ? null : Collections.unmodifiableList(new ArrayList<>(voluntaryACRs));
	}


	/**
	 * Returns the essential ACRs.
	 *
	 * @return The essential ACRs, {@code null} if none.
	 */
	public List<ACR> getEssentialACRs() {

		return essentialACRs;
	}


	/**
	 * Returns the voluntary ACRs.
	 *
	 * @return The voluntary ACRs, {@code null} if none.
	 */
	public List<ACR> getVoluntaryACRs() {

		return voluntaryACRs;
	}


	/**
	 * Returns {@code true} if no ACRs are requested.
	 *
	 * @return {@code true} if empty.
	 */
	public boolean isEmpty() {

		return essentialACRs == null && voluntaryACRs == null;
	}


	/**
	 * Resolves the ACR request of an authorisation request; a plain OAuth
	 * 2.0 request gives an empty ACR request.
	 *
	 * @param authzRequest The authorisation request. Must not be
	 *                     {@code null}.
	 *
	 * @return The ACR request.
	 */
	public static ACRRequest resolve(final AuthorizationRequest authzRequest) {

		if (! (authzRequest instanceof AuthenticationRequest)) {
			return new ACRRequest(null, null);
		}

		AuthenticationRequest authRequest = (AuthenticationRequest) authzRequest;

		List<ACR> essential = new ArrayList<>();
		List<ACR> voluntary = new ArrayList<>();

		if (authRequest.getACRValues() != null) {
			voluntary.addAll(authRequest.getACRValues());
		}

		if (authRequest.getOIDCClaims() != null && authRequest.getOIDCClaims().getIDTokenClaimsRequest() != null) {
			for (ClaimsSetRequest.Entry en: authRequest.getOIDCClaims().getIDTokenClaimsRequest().getEntries()) {
				if (! "acr".equals(en.getClaimName(false)) || en.getRequestObject() == null) {
					continue;
				}
				List<ACR> target = en.isEssential() ? essential : voluntary;
				Object value = en.getRequestObject().get("value");
				if (value instanceof String) {
					target.add(new ACR((String) value));
				}
				Object values = en.getRequestObject().get("values");
				if (values instanceof List) {
					for (Object item: (List<?>) values) {
						if (item instanceof String) {
							target.add(new ACR((String) item));
						}
					}
				}
			}
		}

		return new ACRRequest(essential, voluntary);
	}
}
