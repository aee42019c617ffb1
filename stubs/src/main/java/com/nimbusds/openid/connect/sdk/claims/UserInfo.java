/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.claims;


import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Subject;


/**
 * UserInfo claims set (OpenID Connect Core 1.0, section 5.1), with the
 * {@code sub} claim required.
 */
public class UserInfo extends ClaimsSet {


	/**
	 * Creates a new UserInfo claims set with the specified subject.
	 *
	 * @param sub The subject. Must not be {@code null}.
	 */
	public UserInfo(final Subject sub) {

		setClaim("sub", sub.getValue());
	}


	/**
	 * Creates a new UserInfo claims set from the specified JSON object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @throws ParseException If the {@code sub} claim is missing.
	 */
	public UserInfo(final JSONObject jsonObject)
		throws ParseException {

		super(jsonObject);
		ensurePresent(jsonObject, "sub");
	}
}
