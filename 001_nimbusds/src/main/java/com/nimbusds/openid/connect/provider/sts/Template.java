package com.nimbusds.openid.connect.provider.sts;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.util.StringUtils;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

/**
 * Security token service (STS) template.
 */
@Immutable
public final class Template extends Identifier {
	
	
	/**
	 * Creates a new template.
	 *
	 * @param value The template value. Must not be blank.
	 */
	public Template(final String value) {
		super(value);
	}
	
	
	/**
	 * Parses a template from the specified JSON object (from the
	 * {@code template} parameter).
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The template.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static Template parseFromRequest(final JSONObject jsonObject)
		throws ParseException {

		String s = JSONObjectUtils.getString(jsonObject, "template");

		// A missing or whitespace-only template is rejected here, so the constructor never gets a
		// blank value.
		if (StringUtils.isBlank(s)) {
			throw new ParseException("Invalid template");
		}

		return new Template(s);
	}
	
	
	/**
	 * Parses and validates a template from the specified JSON object
	 * (from the {@code template} parameter).
	 *
	 * @param jsonObject       The JSON object. Must not be
	 *                         {@code null}.
	 * @param expectedTemplate The expected template. Must not be
	 *                         {@code null}.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static void ensureMatch(final JSONObject jsonObject, final Template expectedTemplate)
		throws ParseException {

		// Equality is by identifier value, so matching is exact and case-sensitive.
		if (! expectedTemplate.equals(parseFromRequest(jsonObject))) {
			throw new ParseException("Invalid template, must be " + expectedTemplate);
		}
	}
}
