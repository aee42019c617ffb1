/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;


/**
 * OAuth 2.0 error: code, optional description, optional URI, HTTP status
 * code and optional custom parameters (RFC 6749, section 5.2). Setters
 * return a new instance.
 */
@Immutable
public class ErrorObject implements Serializable {


	private static final long serialVersionUID = 1L;


	/**
	 * The error code, {@code null} if not specified.
	 */
	private final String code;


	/**
	 * The error description, {@code null} if not specified.
	 */
	private final String description;


	/**
	 * The HTTP status code, 0 if not specified.
	 */
	private final int httpStatusCode;


	/**
	 * The error page URI, {@code null} if not specified.
	 */
	private final URI uri;


	/**
	 * The custom parameters, empty if none.
	 */
	private final Map<String,String> customParams;


	/**
	 * Creates a new error with the specified code.
	 *
	 * @param code The error code, {@code null} if not specified.
	 */
	public ErrorObject(final String code) {
		this(code, null, 0, null);
	}


	/**
	 * Creates a new error.
	 *
	 * @param code        The error code, {@code null} if not specified.
	 * @param description The description, {@code null} if not specified.
	 */
	public ErrorObject(final String code, final String description) {
		this(code, description, 0, null);
	}


	/**
	 * Creates a new error.
	 *
	 * @param code           The error code, {@code null} if not specified.
	 * @param description    The description, {@code null} if not
	 *                       specified.
	 * @param httpStatusCode The HTTP status code, zero if not specified.
	 */
	public ErrorObject(final String code, final String description, final int httpStatusCode) {
		this(code, description, httpStatusCode, null);
	}


	/**
	 * Creates a new error.
	 *
	 * @param code           The error code, {@code null} if not specified.
	 * @param description    The description, {@code null} if not
	 *                       specified.
	 * @param httpStatusCode The HTTP status code, zero if not specified.
	 * @param uri            The error page URI, {@code null} if not
	 *                       specified.
	 */
	public ErrorObject(final String code, final String description, final int httpStatusCode, final URI uri) {
		this(code, description, httpStatusCode, uri, null);
	}


	/**
	 * Creates a new error.
	 *
	 * @param code           The error code, {@code null} if not specified.
	 * @param description    The description, {@code null} if not
	 *                       specified.
	 * @param httpStatusCode The HTTP status code, zero if not specified.
	 * @param uri            The error page URI, {@code null} if not
	 *                       specified.
	 * @param customParams   The custom parameters, {@code null} if none.
	 */
	public ErrorObject(final String code,
			   final String description,
			   final int httpStatusCode,
			   final URI uri,
			   final Map<String,String> customParams) {
		this.code = code;
		this.description = description;
		this.httpStatusCode = httpStatusCode;
		this.uri = uri;
		this.customParams = customParams != null ? Collections.unmodifiableMap(new LinkedHashMap<>(customParams)) : Collections.emptyMap();
	}


	/**
	 * Returns the error code.
	 *
	 * @return The error code, {@code null} if not specified.
	 */
	public String getCode() {
		return code;
	}


	/**
	 * Returns the error description.
	 *
	 * @return The description, {@code null} if not specified.
	 */
	public String getDescription() {
		return description;
	}


	/**
	 * Returns the HTTP status code.
	 *
	 * @return The HTTP status code, zero if not specified.
	 */
	public int getHTTPStatusCode() {
		return httpStatusCode;
	}


	/**
	 * Returns the error page URI.
	 *
	 * @return The URI, {@code null} if not specified.
	 */
	public URI getURI() {
		return uri;
	}


	/**
	 * Returns the custom parameters.
	 *
	 * @return The custom parameters, empty map if none.
	 */
	public Map<String,String> getCustomParams() {
		return customParams;
	}


	/**
	 * Returns a copy of this error with the specified description.
	 *
	 * @param description The description, {@code null} if not specified.
	 *
	 * @return The new error.
	 */
	public ErrorObject setDescription(final String description) {
		return new ErrorObject(code, description, httpStatusCode, uri, customParams);
	}


	/**
	 * Returns a copy of this error with the specified text appended to
	 * the description.
	 *
	 * @param text The text to append.
	 *
	 * @return The new error.
	 */
	public ErrorObject appendDescription(final String text) {
		String newDescription = description != null ? description + text : text;
		return new ErrorObject(code, newDescription, httpStatusCode, uri, customParams);
	}


	/**
	 * Returns a copy of this error with the specified HTTP status code.
	 *
	 * @param httpStatusCode The HTTP status code, zero if not specified.
	 *
	 * @return The new error.
	 */
	public ErrorObject setHTTPStatusCode(final int httpStatusCode) {
		return new ErrorObject(code, description, httpStatusCode, uri, customParams);
	}


	/**
	 * Returns a copy of this error with the specified error page URI.
	 *
	 * @param uri The URI, {@code null} if not specified.
	 *
	 * @return The new error.
	 */
	public ErrorObject setURI(final URI uri) {
		return new ErrorObject(code, description, httpStatusCode, uri, customParams);
	}


	/**
	 * Returns a copy of this error with the specified custom parameters.
	 *
	 * @param customParams The custom parameters, {@code null} if none.
	 *
	 * @return The new error.
	 */
	public ErrorObject setCustomParams(final Map<String,String> customParams) {
		return new ErrorObject(code, description, httpStatusCode, uri, customParams);
	}


	/**
	 * Returns the JSON object representation: {@code error},
	 * {@code error_description}, {@code error_uri} and the custom
	 * parameters.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		if (code != null) {
			o.put("error", code);
		}
		if (description != null) {
			o.put("error_description", description);
		}
		if (uri != null) {
			o.put("error_uri", uri.toString());
		}
		o.putAll(customParams);
		return o;
	}


	/**
	 * Returns the parameters representation, for a query string or form.
	 *
	 * @return The parameters.
	 */
	public Map<String,List<String>> toParameters() {
		Map<String,List<String>> params = new HashMap<>();
		if (code != null) {
			params.put("error", Collections.singletonList(code));
		}
		if (description != null) {
			params.put("error_description", Collections.singletonList(description));
		}
		if (uri != null) {
			params.put("error_uri", Collections.singletonList(uri.toString()));
		}
		for (Map.Entry<String,String> en: customParams.entrySet()) {
			params.put(en.getKey(), Collections.singletonList(en.getValue()));
		}
		return params;
	}


	/**
	 * Returns the HTTP response of the error: its status code (400 if
	 * not specified) and its JSON object.
	 *
	 * @return The HTTP response.
	 */
	public HTTPResponse toHTTPResponse() {
		HTTPResponse httpResponse = new HTTPResponse(httpStatusCode > 0 ? httpStatusCode : HTTPResponse.SC_BAD_REQUEST);
		httpResponse.setEntityContentType(ContentType.APPLICATION_JSON);
		httpResponse.setBody(toJSONObject().toJSONString());
		return httpResponse;
	}


	/**
	 * Returns the error code.
	 */
	@Override
	public String toString() {
		return code != null ? code : "null";
	}


	/**
	 * Two errors are equal if their codes are equal.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (! (o instanceof ErrorObject)) return false;
		return Objects.equals(code, ((ErrorObject) o).code);
	}


	@Override
	public int hashCode() {
		return code != null ? code.hashCode() : 0;
	}


	/**
	 * Checks if the specified character is legal in an error code or
	 * description (RFC 6749: %x20-21 / %x23-5B / %x5D-7E).
	 *
	 * @param c The character.
	 *
	 * @return {@code true} if legal, else {@code false}.
	 */
	public static boolean isLegal(final char c) {
		if (c > 0x7f) {
			return false;
		}
		return c >= 0x20 && c <= 0x7e && c != '"' && c != '\\';
	}


	/**
	 * Checks if all characters of the specified string are legal in an
	 * error code or description.
	 *
	 * @param s The string, {@code null} is legal.
	 *
	 * @return {@code true} if legal, else {@code false}.
	 */
	public static boolean isLegal(final String s) {
		if (s == null) {
			return true;
		}
		for (char c: s.toCharArray()) {
			if (! isLegal(c)) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Parses an error from the {@code error}, {@code error_description}
	 * and {@code error_uri} members of a JSON object; other string members
	 * are ignored.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The error.
	 */
	public static ErrorObject parse(final JSONObject jsonObject) {
		String code = jsonObject.get("error") instanceof String ? (String) jsonObject.get("error") : null;
		String description = jsonObject.get("error_description") instanceof String ? (String) jsonObject.get("error_description") : null;
		URI uri = null;
		if (jsonObject.get("error_uri") instanceof String) {
			try {
				uri = new URI((String) jsonObject.get("error_uri"));
			} catch (URISyntaxException e) {
				uri = null;
			}
		}
		return new ErrorObject(code, description, 0, uri);
	}
}
