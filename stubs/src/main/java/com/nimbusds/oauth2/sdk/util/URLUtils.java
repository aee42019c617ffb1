/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.util;


import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


/**
 * Helper methods for URL query strings and
 * {@code application/x-www-form-urlencoded} content.
 */
public final class URLUtils {


	/**
	 * Serialises parameters to a URL-encoded query / form string, UTF-8.
	 *
	 * @param params The parameters, {@code null} if none.
	 *
	 * @return The string, empty if no parameters.
	 */
	public static String serializeParameters(final Map<String,List<String>> params) {
		if (params == null || params.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String,List<String>> en: params.entrySet()) {
			if (en.getKey() == null || en.getValue() == null) {
				continue;
			}
			for (String value: en.getValue()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(en.getKey(), StandardCharsets.UTF_8));
				sb.append('=');
				if (value != null) {
					sb.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
				}
			}
		}
		return sb.toString();
	}


	/**
	 * Parses a URL-encoded query / form string, UTF-8. Repeated names give
	 * several values.
	 *
	 * @param query The string, {@code null} if none.
	 *
	 * @return The parameters, empty map if none.
	 */
	public static Map<String,List<String>> parseParameters(final String query) {
		Map<String,List<String>> params = new LinkedHashMap<>();
		if (query == null || query.isBlank()) {
			return params;
		}
		for (String pair: query.trim().split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int i = pair.indexOf('=');
			String name = i < 0 ? pair : pair.substring(0, i);
			String value = i < 0 ? "" : pair.substring(i + 1);
			try {
				name = URLDecoder.decode(name, StandardCharsets.UTF_8);
				value = URLDecoder.decode(value, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				// Malformed escape, skip the pair
				continue;
			}
			params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
		}
		return params;
	}


	/**
	 * Prevents instantiation.
	 */
	private URLUtils() {}
}
