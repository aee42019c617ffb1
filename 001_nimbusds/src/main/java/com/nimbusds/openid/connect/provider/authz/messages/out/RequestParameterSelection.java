package com.nimbusds.openid.connect.provider.authz.messages.out;


import com.nimbusds.oauth2.sdk.AuthorizationRequest;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;


/**
 * Selection of the authorisation request parameters to pass on in a
 * prompt message, as named in the configuration.
 */
@Immutable
public final class RequestParameterSelection {
	
	
	/**
	 * Empty selection.
	 */
	public static final RequestParameterSelection NONE = new RequestParameterSelection(null, Set.of());
	
	
	/**
	 * The selected parameters.
	 */
	private final JSONObject params = new JSONObject();
	
	
	/**
	 * Creates a new request parameter selection.
	 *
	 * @param authzRequest The authorisation request, {@code null} if
	 *                     none.
	 * @param names        The names of the parameters to select. Must
	 *                     not be {@code null}.
	 */
	public RequestParameterSelection(final AuthorizationRequest authzRequest, final Set<String> names) {
		
		// A null request or no names gives the empty selection; NONE is built this way.
		if (authzRequest == null || names.isEmpty()) {
			return;
		}
		
		for (Map.Entry<String, List<String>> en: authzRequest.toParameters().entrySet()) {
			// Unselected names and parameters without values are skipped, so a configured name
			// missing from the request never appears.
			if (! names.contains(en.getKey()) || en.getValue() == null || en.getValue().isEmpty()) {
				continue;
			}
			// Single values as strings, repeated parameters as arrays
			params.put(en.getKey(), en.getValue().size() == 1 ? en.getValue().get(0) : List.copyOf(en.getValue()));
		}
	}
	
	
	/**
	 * Returns {@code true} if no parameters are selected.
	 *
	 * @return {@code true} if empty.
	 */
	public boolean isEmpty() {
		return params.isEmpty();
	}
	
	
	/**
	 * Returns the selected parameters as a JSON object.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		// A new object is returned each time, so callers can't change the selection; its values
		// are strings or unmodifiable lists.
		o.putAll(params);
		return o;
	}
}
