/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import net.jcip.annotations.Immutable;

import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Authorisation response type, an unordered set of values (RFC 6749,
 * section 3.1.1; OAuth 2.0 Multiple Response Type Encoding Practices).
 */
public class ResponseType extends HashSet<ResponseType.Value> {


	private static final long serialVersionUID = 1L;


	/**
	 * Response type value.
	 */
	@Immutable
	public static final class Value extends Identifier {


		private static final long serialVersionUID = 1L;


		/**
		 * Authorisation code ({@code code}).
		 */
		public static final Value CODE = new Value("code");


		/**
		 * Access token, implicit flow ({@code token}).
		 */
		public static final Value TOKEN = new Value("token");


		/**
		 * Creates a new response type value.
		 *
		 * @param value The value. Must not be {@code null} or blank.
		 */
		public Value(final String value) {
			super(value);
		}


		/**
		 * Two response type values are equal if their string values are
		 * equal.
		 */
		@Override
		public boolean equals(final Object o) {
			return o instanceof Value && getValue().equals(((Value) o).getValue());
		}


		@Override
		public int hashCode() {
			return getValue().hashCode();
		}
	}


	/**
	 * The {@code code} response type.
	 */
	public static final ResponseType CODE = new ResponseType("code");


	/**
	 * The OpenID Connect {@code id_token} response type.
	 */
	public static final ResponseType IDTOKEN = new ResponseType("id_token");


	/**
	 * The OpenID Connect {@code id_token token} response type.
	 */
	public static final ResponseType IDTOKEN_TOKEN = new ResponseType("id_token", "token");


	/**
	 * Creates a new empty response type.
	 */
	public ResponseType() {
		// empty
	}


	/**
	 * Creates a new response type with the specified string values.
	 *
	 * @param values The values.
	 */
	public ResponseType(final String ... values) {
		for (String v: values) {
			add(new Value(v));
		}
	}


	/**
	 * Creates a new response type with the specified values.
	 *
	 * @param values The values.
	 */
	public ResponseType(final Value ... values) {
		Collections.addAll(this, values);
	}


	/**
	 * Checks if the response type is {@code code}, i.e. implies the code
	 * flow.
	 *
	 * @return {@code true} for the code flow.
	 */
	public boolean impliesCodeFlow() {
		return equals(CODE);
	}


	/**
	 * Checks if the response type implies the hybrid flow: {@code code}
	 * with {@code id_token} and / or {@code token}.
	 *
	 * @return {@code true} for the hybrid flow.
	 */
	public boolean impliesHybridFlow() {
		return contains(Value.CODE) && size() > 1;
	}


	/**
	 * Returns the space-delimited string, values in a stable order.
	 */
	@Override
	public String toString() {
		List<String> list = new ArrayList<>();
		for (Value v: this) {
			list.add(v.getValue());
		}
		Collections.sort(list);
		return String.join(" ", list);
	}


	/**
	 * Parses a space-delimited response type string.
	 *
	 * @param s The string. Must not be {@code null} or blank.
	 *
	 * @return The response type.
	 *
	 * @throws ParseException If the string is null or blank.
	 */
	public static ResponseType parse(final String s)
		throws ParseException {

		if (s == null || s.isBlank()) {
			throw new ParseException("Null or empty response type string");
		}
		ResponseType rt = new ResponseType();
		StringTokenizer st = new StringTokenizer(s, " ");
		while (st.hasMoreTokens()) {
			rt.add(new Value(st.nextToken()));
		}
		return rt;
	}
}
