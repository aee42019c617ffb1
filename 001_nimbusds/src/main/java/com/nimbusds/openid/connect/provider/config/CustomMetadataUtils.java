package com.nimbusds.openid.connect.provider.config;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.util.MapUtils;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Custom metadata utilities.
 */
public class CustomMetadataUtils {
	
	
	/**
	 * Returns a JSON object for either options serialised as JSON or Base64 object.
	 */
	public static @Nullable JSONObject parse(final @Nullable String value) throws ParseException {

		// Null, empty and whitespace-only values all count as no options, so callers get null
		// rather than a parse error.
		if (StringUtils.isBlank(value)) {
			return null;
		}

		// Leading whitespace is ignored when detecting JSON, but the untrimmed string is passed to
		// the JSON parser.
		if (value.trim().startsWith("{")) {
			// JSON object
			return JSONObjectUtils.parse(value);
		}

		// Assume JSON object in Base64 encoding
		return JSONObjectUtils.parse(new Base64URL(value.trim()).decodeToString());
	}


	/**
	 * Applies the specified custom parameters to the specified metadata 
	 * object.
	 *
	 * @param opMetadata   The OP metadata object. Must not be
	 *                     {@code null}.
	 * @param customParams The custom parameters as a name-value map of
	 *                     JSON objects, {@code null} if none.
	 */
	public static void applyCustomParams(final OIDCProviderMetadata opMetadata, final @Nullable Map<String,?> customParams) {

		if (customParams == null) {
			return;
		}

		// Entries are applied in map iteration order; a name already set on the metadata is
		// replaced by the custom value.
		for (Map.Entry<String,?> entry: customParams.entrySet()) {
			opMetadata.setCustomParameter(entry.getKey(), entry.getValue());
		}
	}


	/**
	 * Applies an overlay which overrides, inserts new, or removes (by
	 * giving null) JSON object values into a base JSON object.
	 *
	 * @param base    The base JSON object. Must not be {@code null}.
	 * @param overlay The overlaying JSON object, {@code null} if none.
	 *
	 * @return The merged JSON object.
	 */
	public static JSONObject applyOverlay(final JSONObject base, final @Nullable JSONObject overlay) {

		// A null or empty overlay returns the base instance itself, not a copy, so callers must
		// not assume a fresh object.
		if (MapUtils.isEmpty(overlay)) {
			return base;
		}

		JSONObject merged = new JSONObject();

		merged.putAll(base);
		// Overlay entries win over base entries with the same name, e.g. base {a:1,b:2} with
		// overlay {b:null,c:3} gives {a:1,c:3}.
		merged.putAll(overlay);

		// Process null values
		Set<String> keysToRemove = new HashSet<>();
		// Removal is deferred to a second loop because removing while iterating the key set would
		// throw a ConcurrentModificationException.
		for (String key: merged.keySet()) {
			// This also drops null values that came from the base, not only those supplied by the
			// overlay.
			if (merged.get(key) == null) {
				keysToRemove.add(key);
			}
		}

		for (String key: keysToRemove) {
			merged.remove(key);
		}

		return merged;
	}
}
