/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.util;


import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONValue;

import com.nimbusds.jwt.JWTClaimsSet;


/**
 * JWT claims set helper methods.
 */
public final class JWTClaimsSetUtils {


	/**
	 * Returns the claims as request parameters: a string claim as is,
	 * any other claim (number, boolean, array, object) as its JSON
	 * string.
	 *
	 * @param claimsSet The claims set. Must not be {@code null}.
	 *
	 * @return The parameters.
	 */
	public static Map<String,List<String>> toMultiValuedParameters(final JWTClaimsSet claimsSet) {
		Map<String,List<String>> params = new HashMap<>();
		for (Map.Entry<String,Object> en: claimsSet.toJSONObject().entrySet()) {
			Object value = en.getValue();
			if (value == null) {
				continue;
			}
			String s = value instanceof String ? (String) value : JSONValue.toJSONString(value);
			params.put(en.getKey(), Collections.singletonList(s));
		}
		return params;
	}


	/**
	 * Prevents instantiation.
	 */
	private JWTClaimsSetUtils() {}
}
