/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.http;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;


/**
 * The base class of HTTP requests and responses: headers (names matched
 * ignoring case), entity content type and body.
 */
public abstract class HTTPMessage {


	/**
	 * The headers, in insertion order.
	 */
	private final Map<String,List<String>> headers = new LinkedHashMap<>();


	/**
	 * The entity body, {@code null} if none.
	 */
	private String body;


	/**
	 * Returns the name under which the specified header is kept.
	 */
	private String findName(final String name) {
		for (String n: headers.keySet()) {
			if (n.equalsIgnoreCase(name)) {
				return n;
			}
		}
		return null;
	}


	/**
	 * Sets a header, replacing any values of the same name.
	 *
	 * @param name   The header name. Must not be {@code null}.
	 * @param values The header values, {@code null} or none to remove
	 *               the header.
	 */
	public void setHeader(final String name, final String ... values) {
		String existing = findName(name);
		if (existing != null) {
			headers.remove(existing);
		}
		if (values != null && values.length > 0 && ! (values.length == 1 && values[0] == null)) {
			headers.put(name, new ArrayList<>(Arrays.asList(values)));
		}
	}


	/**
	 * Returns the first value of a header.
	 *
	 * @param name The header name, matched ignoring case.
	 *
	 * @return The value, {@code null} if not set.
	 */
	public String getHeaderValue(final String name) {
		List<String> values = getHeaderValues(name);
		return values.isEmpty() ? null : values.get(0);
	}


	/**
	 * Returns the values of a header.
	 *
	 * @param name The header name, matched ignoring case.
	 *
	 * @return The values, empty list if not set.
	 */
	public List<String> getHeaderValues(final String name) {
		String existing = findName(name);
		return existing != null ? headers.get(existing) : new ArrayList<>();
	}


	/**
	 * Returns the headers.
	 *
	 * @return The headers, empty map if none.
	 */
	public Map<String,List<String>> getHeaderMap() {
		return headers;
	}


	/**
	 * Returns the {@code Content-Type} of the entity body.
	 *
	 * @return The content type, {@code null} if not set or invalid.
	 */
	public ContentType getEntityContentType() {
		String value = getHeaderValue("Content-Type");
		if (value == null) {
			return null;
		}
		try {
			return ContentType.parse(value);
		} catch (java.text.ParseException e) {
			return null;
		}
	}


	/**
	 * Sets the {@code Content-Type} of the entity body.
	 *
	 * @param contentType The content type, {@code null} to remove.
	 */
	public void setEntityContentType(final ContentType contentType) {
		setHeader("Content-Type", contentType != null ? contentType.toString() : null);
	}


	/**
	 * Sets the {@code Content-Type} of the entity body.
	 *
	 * @param contentType The content type string, {@code null} to remove.
	 *
	 * @throws ParseException If the content type is invalid.
	 */
	public void setContentType(final String contentType)
		throws ParseException {
		if (contentType == null) {
			setHeader("Content-Type", (String) null);
			return;
		}
		try {
			setEntityContentType(ContentType.parse(contentType));
		} catch (java.text.ParseException e) {
			throw new ParseException("Invalid Content-Type value: " + e.getMessage(), e);
		}
	}


	/**
	 * Ensures the entity content type matches the expected one (type and
	 * subtype).
	 *
	 * @param contentType The expected content type.
	 *
	 * @throws ParseException If missing or not matching.
	 */
	public void ensureEntityContentType(final ContentType contentType)
		throws ParseException {
		ContentType ct = getEntityContentType();
		if (ct == null) {
			throw new ParseException("Missing HTTP Content-Type header");
		}
		if (! ct.matches(contentType)) {
			throw new ParseException("The HTTP Content-Type header must be " + contentType + ", received " + ct);
		}
	}


	/**
	 * Returns the entity body.
	 *
	 * @return The body, {@code null} if none.
	 */
	public String getBody() {
		return body;
	}


	/**
	 * Sets the entity body.
	 *
	 * @param body The body, {@code null} if none.
	 */
	public void setBody(final String body) {
		this.body = body;
	}


	/**
	 * Returns the entity body parsed as a JSON object.
	 *
	 * @return The JSON object.
	 *
	 * @throws ParseException If the body is missing or not a JSON object.
	 */
	public JSONObject getBodyAsJSONObject()
		throws ParseException {
		if (body == null || body.isBlank()) {
			throw new ParseException("Missing or empty HTTP entity body");
		}
		return JSONObjectUtils.parse(body);
	}
}
