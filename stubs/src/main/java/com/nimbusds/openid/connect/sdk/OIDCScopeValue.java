/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk;


import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.nimbusds.oauth2.sdk.Scope;


/**
 * Standard OpenID Connect scope values and the claims they request
 * (OpenID Connect Core 1.0, section 5.4).
 */
public class OIDCScopeValue extends Scope.Value {


	private static final long serialVersionUID = 1L;


	/**
	 * Marks an OpenID Connect request; requests the {@code sub} claim.
	 */
	public static final OIDCScopeValue OPENID = new OIDCScopeValue("openid", "sub");


	/**
	 * Requests the default profile claims.
	 */
	public static final OIDCScopeValue PROFILE = new OIDCScopeValue("profile",
		"name", "family_name", "given_name", "middle_name", "nickname",
		"preferred_username", "profile", "picture", "website", "gender",
		"birthdate", "zoneinfo", "locale", "updated_at");


	/**
	 * Requests the {@code email} and {@code email_verified} claims.
	 */
	public static final OIDCScopeValue EMAIL = new OIDCScopeValue("email", "email", "email_verified");


	/**
	 * Requests the {@code address} claim.
	 */
	public static final OIDCScopeValue ADDRESS = new OIDCScopeValue("address", "address");


	/**
	 * Requests the {@code phone_number} and
	 * {@code phone_number_verified} claims.
	 */
	public static final OIDCScopeValue PHONE = new OIDCScopeValue("phone", "phone_number", "phone_number_verified");


	/**
	 * The claim names requested by the scope value.
	 */
	private final Set<String> claims;


	/**
	 * Creates a new OpenID Connect scope value.
	 *
	 * @param value  The scope value.
	 * @param claims The requested claim names.
	 */
	private OIDCScopeValue(final String value, final String ... claims) {

		super(value);
		Set<String> set = new LinkedHashSet<>();
		Collections.addAll(set, claims);
		this.claims = Collections.unmodifiableSet(set);
	}


	/**
	 * Returns the names of the claims that the scope value requests.
	 *
	 * @return The claim names.
	 */
	public Set<String> getClaimNames() {

		return claims;
	}


	/**
	 * Resolves the claim names that a scope requests, from the standard
	 * OpenID Connect scope values and the specified custom mappings.
	 *
	 * @param scope        The scope, {@code null} if none.
	 * @param customClaims Custom scope value to claim names mappings,
	 *                     {@code null} if none.
	 *
	 * @return The claim names, empty if none.
	 */
	public static Set<String> resolveClaimNames(final Scope scope,
						    final Map<Scope.Value, Set<String>> customClaims) {

		Set<String> names = new LinkedHashSet<>();
		if (scope == null) {
			return names;
		}
		for (Scope.Value v: scope) {
			for (OIDCScopeValue std: new OIDCScopeValue[]{OPENID, PROFILE, EMAIL, ADDRESS, PHONE}) {
				if (std.equals(v)) {
					names.addAll(std.getClaimNames());
				}
			}
			if (customClaims != null && customClaims.get(v) != null) {
				names.addAll(customClaims.get(v));
			}
		}
		return names;
	}
}
