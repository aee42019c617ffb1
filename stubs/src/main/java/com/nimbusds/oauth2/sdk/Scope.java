/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.StringTokenizer;

import net.jcip.annotations.NotThreadSafe;

import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Authorisation scope, an ordered set of scope values (RFC 6749, section
 * 3.3).
 */
@NotThreadSafe
public class Scope extends LinkedHashSet<Scope.Value> {


	private static final long serialVersionUID = 1L;


	/**
	 * Scope value, a token of the scope.
	 */
	public static class Value extends Identifier {


		private static final long serialVersionUID = 1L;


		/**
		 * Creates a new scope value.
		 *
		 * @param value The value. Must not be {@code null} or blank.
		 */
		public Value(final String value) {
			super(value);
		}


		/**
		 * Two scope values are equal if their string values are equal.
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
	 * Creates a new empty scope.
	 */
	public Scope() {
		// empty
	}


	/**
	 * Creates a new scope copied from the specified one.
	 *
	 * @param scope The scope, {@code null} for an empty scope.
	 */
	public Scope(final Scope scope) {
		if (scope != null) {
			addAll(scope);
		}
	}


	/**
	 * Creates a new scope with the specified values.
	 *
	 * @param values The values.
	 */
	public Scope(final String ... values) {
		for (String v: values) {
			add(new Value(v));
		}
	}


	/**
	 * Creates a new scope with the specified values.
	 *
	 * @param values The values.
	 */
	public Scope(final Value ... values) {
		for (Value v: values) {
			add(v);
		}
	}


	/**
	 * Adds the specified string value.
	 *
	 * @param value The value. Must not be {@code null}.
	 *
	 * @return {@code true} if the scope changed.
	 */
	public boolean add(final String value) {
		return add(new Value(value));
	}


	/**
	 * Checks if the scope contains the specified string value.
	 *
	 * @param value The value.
	 *
	 * @return {@code true} if contained, else {@code false}.
	 */
	public boolean contains(final String value) {
		return value != null && ! value.isBlank() && contains(new Value(value));
	}


	/**
	 * Returns the string values.
	 *
	 * @return The string values.
	 */
	public List<String> toStringList() {
		List<String> list = new ArrayList<>(size());
		for (Value v: this) {
			list.add(v.getValue());
		}
		return list;
	}


	/**
	 * Returns the space-delimited string.
	 */
	@Override
	public String toString() {
		return String.join(" ", toStringList());
	}


	/**
	 * Parses a scope from the specified string values.
	 *
	 * @param collection The values, {@code null} if not specified.
	 *
	 * @return The scope, {@code null} if not specified.
	 */
	public static Scope parse(final Collection<String> collection) {
		if (collection == null) {
			return null;
		}
		Scope scope = new Scope();
		for (String v: collection) {
			if (v != null && ! v.isBlank()) {
				scope.add(new Value(v.trim()));
			}
		}
		return scope;
	}


	/**
	 * Parses a space-delimited scope string.
	 *
	 * @param s The string, {@code null} if not specified.
	 *
	 * @return The scope, {@code null} if not specified.
	 */
	public static Scope parse(final String s) {
		if (s == null) {
			return null;
		}
		Scope scope = new Scope();
		if (s.isBlank()) {
			return scope;
		}
		StringTokenizer st = new StringTokenizer(s, " ");
		while (st.hasMoreTokens()) {
			scope.add(new Value(st.nextToken()));
		}
		return scope;
	}
}
