/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.federation.trust.marks;


import java.util.Map;

import net.jcip.annotations.Immutable;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * The claims of an OpenID Federation 1.0 trust mark (section 7.1):
 * {@code iss}, {@code sub}, {@code trust_mark_type} and {@code iat}
 * required.
 */
@Immutable
public final class TrustMarkClaimsSet {


	/**
	 * The trust mark type.
	 */
	private final Identifier id;


	/**
	 * Creates a new trust mark claims set from the specified JWT claims
	 * set.
	 *
	 * @param jwtClaimsSet The JWT claims set. Must not be {@code null}.
	 *
	 * @throws ParseException If a required claim is missing or invalid.
	 */
	public TrustMarkClaimsSet(final JWTClaimsSet jwtClaimsSet)
		throws ParseException {

		Map<String,Object> claims = jwtClaimsSet.toJSONObject();

		for (String name: new String[]{"iss", "sub", "trust_mark_type"}) {
			if (! (claims.get(name) instanceof String) || ((String) claims.get(name)).isBlank()) {
				throw new ParseException("Missing or invalid trust mark claim: " + name);
			}
		}

		if (! (claims.get("iat") instanceof Number)) {
			throw new ParseException("Missing or invalid trust mark claim: iat");
		}

		id = new Identifier((String) claims.get("trust_mark_type"));
	}


	/**
	 * Returns the trust mark type ({@code trust_mark_type}).
	 *
	 * @return The trust mark type.
	 */
	public Identifier getID() {
		return id;
	}
}
