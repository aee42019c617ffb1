package com.nimbusds.openid.connect.provider.clientauth;

import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.oauth2.sdk.auth.verifier.InvalidClientException;

import java.util.List;

/**
 * JWK list filter. 
 *
 * <p>Note: Implementations should not mutate the input JWK list, but instead 
 * return the output as a new list object.
 */
public interface JWKListFilter {
	
	
	/**
	 * Filters the specified JWK list.
	 *
	 * @param jwkList The JWK list to filter. Must not be {@code null}.
	 *
	 * @return The output list. If no keys are output an empty list is
	 *         returned.
	 *
	 * @throws InvalidClientException To prevent key filtering and
	 *                                terminate further processing.
	 */
	List<JWK> filter(List<JWK> jwkList)
		throws InvalidClientException;
}
