/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.common.contenttype;


import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;


/**
 * Content (media) type as in RFC 2045 / RFC 9110, a type and subtype with
 * optional parameters, for example "application/json; charset=UTF-8".
 */
@Immutable
public final class ContentType {


	/**
	 * Content type parameter, a name and value.
	 */
	@Immutable
	public static final class Parameter {


		/**
		 * The "charset=UTF-8" parameter.
		 */
		public static final Parameter CHARSET_UTF_8 = new Parameter("charset", "UTF-8");


		/**
		 * The parameter name.
		 */
		private final String name;


		/**
		 * The parameter value.
		 */
		private final String value;


		/**
		 * Creates a new parameter.
		 *
		 * @param name  The name.
		 * @param value The value.
		 */
		Parameter(final String name, final String value) {

			this.name = name;
			this.value = value;
		}


		/**
		 * Returns the parameter as "name=value".
		 */
		@Override
		public String toString() {

			return name + "=" + value;
		}


		@Override
		public boolean equals(final Object o) {

			return o instanceof Parameter &&
				name.equalsIgnoreCase(((Parameter) o).name) &&
				value.equalsIgnoreCase(((Parameter) o).value);
		}


		@Override
		public int hashCode() {

			return (name.toLowerCase(Locale.ROOT) + "=" + value.toLowerCase(Locale.ROOT)).hashCode();
		}
	}


	/**
	 * An RFC 9110 token, for a type, subtype or parameter name.
	 */
	private static final Pattern TOKEN = Pattern.compile("[!#$%&'*+.^_`|~0-9A-Za-z-]+");


	/**
	 * The "application/json; charset=UTF-8" content type.
	 */
	public static final ContentType APPLICATION_JSON = new ContentType("application", "json", Parameter.CHARSET_UTF_8);


	/**
	 * The "application/x-www-form-urlencoded; charset=UTF-8" content type.
	 */
	public static final ContentType APPLICATION_URLENCODED = new ContentType("application", "x-www-form-urlencoded", Parameter.CHARSET_UTF_8);


	/**
	 * The type.
	 */
	private final String type;


	/**
	 * The subtype.
	 */
	private final String subtype;


	/**
	 * The parameters.
	 */
	private final List<Parameter> params;


	/**
	 * Creates a new content type.
	 *
	 * @param type    The type, for example "application".
	 * @param subtype The subtype, for example "json".
	 * @param params  Optional parameters.
	 */
	public ContentType(final String type, final String subtype, final Parameter ... params) {

		if (type == null || ! TOKEN.matcher(type).matches()) {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		if (subtype == null || ! TOKEN.matcher(subtype).matches()) {
			throw new IllegalArgumentException("Invalid subtype: " + subtype);
		}
		this.type = type;
		this.subtype = subtype;
		List<Parameter> list = new ArrayList<>();
		if (params != null) {
			Collections.addAll(list, params);
		}
		this.params = Collections.unmodifiableList(list);
	}


	/**
	 * Parses a content type, for example "application/json" or
	 * "application/jwt; charset=UTF-8". Quoted parameter values are
	 * unquoted.
	 *
	 * @param s The string to parse.
	 *
	 * @return The content type.
	 *
	 * @throws ParseException If the string is not a single valid content
	 *                        type.
	 */
	public static ContentType parse(final String s)
		throws ParseException {

		if (s == null || s.isBlank()) {
			throw new ParseException("Null or blank content type", 0);
		}

		String[] parts = s.split(";");
		String base = parts[0].trim();
		int slash = base.indexOf('/');

		if (slash < 0) {
			throw new ParseException("Invalid content type: Missing subtype: " + s, 0);
		}

		String type = base.substring(0, slash).trim();
		String subtype = base.substring(slash + 1).trim();

		if (! TOKEN.matcher(type).matches() || ! TOKEN.matcher(subtype).matches()) {
			throw new ParseException("Invalid content type: " + s, 0);
		}

		List<Parameter> params = new ArrayList<>();

		for (int i = 1; i < parts.length; i++) {

			String p = parts[i].trim();

			if (p.isEmpty()) {
				continue;
			}

			int eq = p.indexOf('=');

			if (eq < 1) {
				throw new ParseException("Invalid content type parameter: " + p, 0);
			}

			String name = p.substring(0, eq).trim();
			String value = p.substring(eq + 1).trim();

			if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			}

			if (! TOKEN.matcher(name).matches() || value.isEmpty()) {
				throw new ParseException("Invalid content type parameter: " + p, 0);
			}

			params.add(new Parameter(name, value));
		}

		return new ContentType(type, subtype, params.toArray(new Parameter[0]));
	}


	/**
	 * Checks whether this content type matches another one: the type and
	 * subtype are compared case-insensitively, parameters are ignored.
	 *
	 * @param other The other content type, {@code null} if none.
	 *
	 * @return {@code true} if they match, else {@code false}.
	 */
	public boolean matches(final ContentType other) {

		if (other == null) {
			return false;
		}

		return type.equalsIgnoreCase(other.type) && subtype.equalsIgnoreCase(other.subtype);
	}


	/**
	 * Returns the content type as "type/subtype" followed by
	 * "; name=value" for each parameter.
	 */
	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder(type).append('/').append(subtype);

		for (Parameter p: params) {
			sb.append("; ").append(p);
		}

		return sb.toString();
	}


	@Override
	public boolean equals(final Object o) {

		return o instanceof ContentType &&
			type.equalsIgnoreCase(((ContentType) o).type) &&
			subtype.equalsIgnoreCase(((ContentType) o).subtype) &&
			params.equals(((ContentType) o).params);
	}


	@Override
	public int hashCode() {

		return (type + "/" + subtype).toLowerCase(Locale.ROOT).hashCode() * 31 + params.hashCode();
	}
}
