/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

import com.nimbusds.oauth2.sdk.auth.Secret;


/**
 * Resource owner password credentials grant (RFC 6749, section 4.3.2).
 */
@Immutable
public class ResourceOwnerPasswordCredentialsGrant extends AuthorizationGrant {


	/**
	 * The user name.
	 */
	private final String username;


	/**
	 * The password.
	 */
	private final Secret password;


	/**
	 * Creates a new password grant.
	 *
	 * @param username The user name. Must not be {@code null}.
	 * @param password The password. Must not be {@code null}.
	 */
	public ResourceOwnerPasswordCredentialsGrant(final String username, final Secret password) {
		super(GrantType.PASSWORD);
		if (username == null || password == null) {
			throw new IllegalArgumentException("The username and password must not be null");
		}
		this.username = username;
		this.password = password;
	}


	/**
	 * Returns the user name.
	 *
	 * @return The user name.
	 */
	public String getUsername() {
		return username;
	}


	/**
	 * Returns the password.
	 *
	 * @return The password.
	 */
	public Secret getPassword() {
		return password;
	}


	@Override
	public Map<String,List<String>> toParameters() {
		Map<String,List<String>> params = new LinkedHashMap<>();
		params.put("grant_type", Collections.singletonList(getType().getValue()));
		params.put("username", Collections.singletonList(username));
		params.put("password", Collections.singletonList(password.getValue()));
		return params;
	}


	/**
	 * Parses the grant from the token request parameters.
	 *
	 * @param params The parameters. Must not be {@code null}.
	 *
	 * @return The grant.
	 *
	 * @throws ParseException If a parameter is missing.
	 */
	public static ResourceOwnerPasswordCredentialsGrant parse(final Map<String,List<String>> params)
		throws ParseException {
		return new ResourceOwnerPasswordCredentialsGrant(required(params, "username"), new Secret(required(params, "password")));
	}
}
