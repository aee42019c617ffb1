/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.jarm;


import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.AuthorizationResponse;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.as.ReadOnlyAuthorizationServerMetadata;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;


/**
 * JWT Secured Authorization Response Mode (JARM) helper methods.
 */
public final class JARMUtils {


	/**
	 * The JARM response modes: {@code query.jwt}, {@code fragment.jwt},
	 * {@code form_post.jwt} and {@code jwt}.
	 */
	public static final Set<ResponseMode> RESPONSE_MODES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
		ResponseMode.QUERY_JWT, ResponseMode.FRAGMENT_JWT, ResponseMode.FORM_POST_JWT, ResponseMode.JWT)));


	/**
	 * Returns {@code true} if the server metadata advertises JARM, by
	 * {@code authorization_signing_alg_values_supported}.
	 *
	 * @param metadata The server metadata. Must not be {@code null}.
	 *
	 * @return {@code true} if JARM is supported.
	 */
	public static boolean supportsJARM(final ReadOnlyAuthorizationServerMetadata metadata) {
		return CollectionUtils.isNotEmpty(metadata.getAuthorizationJWSAlgs());
	}


	/**
	 * Returns the JWT claims set of a JARM response: {@code iss},
	 * {@code aud} (the client ID), {@code exp} and the response
	 * parameters as string claims.
	 *
	 * @param iss      The issuer. Must not be {@code null}.
	 * @param aud      The client ID. Must not be {@code null}.
	 * @param exp      The expiration time. Must not be {@code null}.
	 * @param response The authorisation response, not JWT secured. Must
	 *                 not be {@code null}.
	 *
	 * @return The JWT claims set.
	 */
	public static JWTClaimsSet toJWTClaimsSet(final Issuer iss, final ClientID aud, final Date exp, final AuthorizationResponse response) {
		JWTClaimsSet.Builder b = new JWTClaimsSet.Builder()
			.issuer(iss.getValue())
			.audience(aud.getValue())
			.expirationTime(exp);
		for (Map.Entry<String,List<String>> en: response.toParameters().entrySet()) {
			if ("iss".equals(en.getKey()) || en.getValue() == null || en.getValue().isEmpty()) {
				continue;
			}
			b.claim(en.getKey(), en.getValue().get(0));
		}
		return b.build();
	}


	/**
	 * Prevents instantiation.
	 */
	private JARMUtils() {}
}
