/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.common.config;


import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.jcip.annotations.Immutable;


/**
 * Filter that passes the strings matching a configured list of names.
 * The list is given in a configuration property as names separated by
 * commas and / or whitespace; "*" passes all strings, "none" passes none.
 */
@Immutable
public class MatchingStringFilter {


	/**
	 * {@code true} to pass all strings.
	 */
	private final boolean matchAll;


	/**
	 * The names to pass when not matching all, empty for none.
	 */
	private final Set<String> names;


	/**
	 * Creates a new filter that passes either all strings or none.
	 *
	 * @param matchAll {@code true} to pass all strings, {@code false} to
	 *                 pass none.
	 */
	public MatchingStringFilter(final boolean matchAll) {

		this.matchAll = matchAll;
		this.names = Collections.emptySet();
	}


	/**
	 * Creates a new filter from a configuration property listing the
	 * names to pass, "*" for all or "none" for none.
	 *
	 * @param propName      The property name.
	 * @param props         The properties.
	 * @param defaultFilter The filter to copy if the property is absent or
	 *                      blank.
	 */
	public MatchingStringFilter(final String propName,
				    final Properties props,
				    final MatchingStringFilter defaultFilter) {

		List<String> items = StringListParser.parse(props.getProperty(propName));

		if (items.isEmpty()) {
			matchAll = defaultFilter.matchAll;
			names = defaultFilter.names;
		} else if (items.contains("*")) {
			matchAll = true;
			names = Collections.emptySet();
		} else if (items.size() == 1 && "none".equalsIgnoreCase(items.get(0))) {
			matchAll = false;
			names = Collections.emptySet();
		} else {
			matchAll = false;
			names = Collections.unmodifiableSet(new LinkedHashSet<>(items));
		}
	}


	/**
	 * Returns the strings that pass this filter.
	 *
	 * @param strings The strings to filter.
	 *
	 * @return A new set with the passing strings, in their original
	 *         iteration order.
	 */
	public Set<String> filter(final Set<String> strings) {

		Set<String> out = new LinkedHashSet<>();

		for (String s: strings) {
			if (matchAll || names.contains(s)) {
				out.add(s);
			}
		}

		return out;
	}


	/**
	 * Returns "*" for a filter passing all strings, "none" for one
	 * passing none, else the names separated by commas.
	 */
	@Override
	public String toString() {

		if (matchAll) {
			return "*";
		}

		return names.isEmpty() ? "none" : String.join(", ", names);
	}
}
