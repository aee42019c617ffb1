package com.nimbusds.openid.connect.provider.common;

import com.nimbusds.oauth2.sdk.ResponseType;

import java.util.Collection;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Response types utilities.
 */
public final class ResponseTypeUtils {
	
	
	/**
	 * Returns a comma separated list (string) derived from the 
	 * specified response types collection.
	 *
	 * @param responseTypes The response types. May be {@code null}.
	 *
	 * @return The comma separated list (string), {@code null} if the
	 *         response types are {@code null}, empty string if they
	 *         are empty. The ordering of the elements is preserved.
	 */
	public static @Nullable String toCommaSeparatedList(final @Nullable Collection<ResponseType> responseTypes) {
		
		if (responseTypes == null) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder();
		
		for (ResponseType rt: responseTypes) {
			
			// A comma goes before every element but the first, e.g. [code, token] gives
			// "code,token"; empty input gives "".
			if (sb.length() > 0) {
				sb.append(',');
			}
			
			sb.append(rt.toString());
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Private constructor.
	 */
	private ResponseTypeUtils() {}
}
