/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.federation.trust.marks;


import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * An entry of the {@code trust_marks} claim of an entity statement
 * (OpenID Federation 1.0 section 3.1.1): the trust mark type and the
 * trust mark JWT.
 */
@Immutable
public final class TrustMarkEntry {


	private final Identifier id;


	private final SignedJWT trustMark;


	/**
	 * Creates a new trust mark entry.
	 *
	 * @param id        The trust mark type. Must not be {@code null}.
	 * @param trustMark The trust mark JWT. Must not be {@code null}.
	 */
	public TrustMarkEntry(final Identifier id, final SignedJWT trustMark) {
		this.id = id;
		this.trustMark = trustMark;
	}


	/**
	 * Returns the JSON object of this entry, with the
	 * {@code trust_mark_type} and the {@code trust_mark} JWT.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		o.put("trust_mark_type", id.getValue());
		o.put("trust_mark", trustMark.serialize());
		return o;
	}
}
