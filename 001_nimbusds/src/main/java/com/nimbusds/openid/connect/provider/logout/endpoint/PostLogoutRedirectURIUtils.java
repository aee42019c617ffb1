package com.nimbusds.openid.connect.provider.logout.endpoint;

import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.util.MultivaluedMapUtils;
import com.nimbusds.oauth2.sdk.util.URLUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Post-logout redirection URI utilities (OpenID Connect RP-Initiated
 * Logout 1.0, section 3): the optional {@code state} is passed back to the
 * client as a query parameter of the post-logout redirection URI.
 */
public final class PostLogoutRedirectURIUtils {
	
	
	/**
	 * The state query parameter name.
	 */
	static final String STATE_PARAM = "state";
	
	
	/**
	 * Returns the {@code state} query parameter of the specified URI.
	 *
	 * @param uri The URI. Must not be {@code null}.
	 *
	 * @return The state, {@code null} if none.
	 */
	public static @Nullable State getState(final URI uri) {
		
		// Only the first value counts, so "state=a&state=b" gives the state "a". Without a state
		// parameter the result is null.
		String value = MultivaluedMapUtils.getFirstValue(URLUtils.parseParameters(uri.getRawQuery()), STATE_PARAM);
		return value != null ? new State(value) : null;
	}
	
	
	/**
	 * Returns the specified URI with the {@code state} query parameter
	 * removed; the other query parameters are kept.
	 *
	 * @param uri The URI. Must not be {@code null}.
	 *
	 * @return The URI without the state.
	 */
	public static URI withRemovedState(final URI uri) {
		
		// This is a mutable copy, so the parsed map is never changed. The other parameters keep
		// their original order.
		Map<String, List<String>> params = new LinkedHashMap<>(URLUtils.parseParameters(uri.getRawQuery()));
		params.remove(STATE_PARAM);
		return withQuery(uri, params);
	}
	
	
	/**
	 * Composes the final post-logout redirection URI, with the
	 * {@code state} appended as query parameter if specified.
	 *
	 * @param uri   The post-logout redirection URI, {@code null} if none.
	 * @param state The state, {@code null} if none.
	 *
	 * @return The final URI, {@code null} if the URI is {@code null}.
	 */
	public static @Nullable URI composeFinal(final @Nullable URI uri, final @Nullable State state) {
		
		if (uri == null) {
			return null;
		}
		
		if (state == null) {
			return uri;
		}
		
		Map<String, List<String>> params = new LinkedHashMap<>(URLUtils.parseParameters(uri.getRawQuery()));
		// put replaces any state values already in the URI, so the result carries exactly one
		// state. An existing state keeps its position; a new one is appended last.
		params.put(STATE_PARAM, List.of(state.getValue()));
		return withQuery(uri, params);
	}
	
	
	/**
	 * Returns the URI with the specified query parameters.
	 */
	private static URI withQuery(final URI uri, final Map<String, List<String>> params) {
		
		String query = URLUtils.serializeParameters(params);
		
		// The URI is rebuilt from the raw, still-encoded components. The multi-argument URI
		// constructors would quote '%' again and double-encode existing escapes.
		StringBuilder sb = new StringBuilder();
		if (uri.getScheme() != null) {
			sb.append(uri.getScheme()).append(':');
		}
		if (uri.getRawAuthority() != null) {
			sb.append("//").append(uri.getRawAuthority());
		}
		if (uri.getRawPath() != null) {
			sb.append(uri.getRawPath());
		}
		if (query != null && ! query.isEmpty()) {
			sb.append('?').append(query);
		}
		if (uri.getRawFragment() != null) {
			sb.append('#').append(uri.getRawFragment());
		}
		
		// A syntax failure is rethrown unchecked, so callers declare nothing.
		try {
			return new URI(sb.toString());
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Prevents public instantiation.
	 */
	private PostLogoutRedirectURIUtils() {}
}
