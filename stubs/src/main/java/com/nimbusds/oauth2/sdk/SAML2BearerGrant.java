/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

import com.nimbusds.jose.util.Base64URL;


/**
 * SAML 2.0 bearer assertion grant (RFC 7522, section 2.1).
 */
@Immutable
public class SAML2BearerGrant extends AuthorizationGrant {


	/**
	 * The Base64URL-encoded SAML 2.0 assertion.
	 */
	private final Base64URL assertion;


	/**
	 * Creates a new grant.
	 *
	 * @param assertion The Base64URL-encoded SAML 2.0 assertion. Must not be {@code null}.
	 */
	public SAML2BearerGrant(final Base64URL assertion) {
		super(GrantType.SAML2_BEARER);
		if (assertion == null) {
			throw new IllegalArgumentException("The Base64URL-encoded SAML 2.0 assertion must not be null");
		}
		this.assertion = assertion;
	}


	/**
	 * Returns the Base64URL-encoded SAML 2.0 assertion.
	 *
	 * @return The Base64URL-encoded SAML 2.0 assertion.
	 */
	public Base64URL getSAML2Assertion() {
		return assertion;
	}


	@Override
	public Map<String,List<String>> toParameters() {
		Map<String,List<String>> params = new LinkedHashMap<>();
		params.put("grant_type", Collections.singletonList(getType().getValue()));
		params.put("assertion", Collections.singletonList(assertion.toString()));
		return params;
	}


	/**
	 * Parses the grant from the token request parameters.
	 *
	 * @param params The parameters. Must not be {@code null}.
	 *
	 * @return The grant.
	 *
	 * @throws ParseException If a parameter is missing or invalid.
	 */
	public static SAML2BearerGrant parse(final Map<String,List<String>> params)
		throws ParseException {
		String value = required(params, "assertion");
		return new SAML2BearerGrant(new Base64URL(value));
	}
}
