/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.langtag;


import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;


/**
 * Language tag utilities, for lists of language tags and for JSON member
 * names with an optional language tag after a "#" (for example
 * "name#en-GB").
 */
public final class LangTagUtils {


	/**
	 * Returns the specified string with any language tag after a "#"
	 * removed, for example "name#en-GB" gives "name".
	 *
	 * @param s The string, {@code null} if not specified.
	 *
	 * @return The string without a language tag, {@code null} if the
	 *         string was {@code null}.
	 */
	public static String strip(final String s) {

		if (s == null) {
			return null;
		}

		int pos = s.indexOf('#');

		return pos < 0 ? s : s.substring(0, pos);
	}


	/**
	 * Returns the specified strings with any language tags after a "#"
	 * removed. Strings that become equal are merged, the order of first
	 * appearance is kept.
	 *
	 * @param set The strings, {@code null} if not specified.
	 *
	 * @return A new set of the strings without language tags, {@code null}
	 *         if the set was {@code null}.
	 */
	public static Set<String> strip(final Set<String> set) {

		if (set == null) {
			return null;
		}

		Set<String> out = new LinkedHashSet<>();

		for (String s: set) {
			out.add(strip(s));
		}

		return out;
	}


	/**
	 * Returns the string forms of the specified language tags.
	 *
	 * @param langTags The language tags, {@code null} if not specified.
	 *
	 * @return The strings, {@code null} if the list was {@code null}.
	 */
	public static List<String> toStringList(final List<LangTag> langTags) {

		if (langTags == null) {
			return null;
		}

		List<String> out = new ArrayList<>(langTags.size());

		for (LangTag tag: langTags) {
			out.add(tag.toString());
		}

		return out;
	}


	/**
	 * Parses a list of language tags.
	 *
	 * @param values The language tag strings, {@code null} if not
	 *               specified.
	 *
	 * @return The language tags, {@code null} if the list was
	 *         {@code null}.
	 *
	 * @throws LangTagException If a string is not a valid language tag.
	 */
	public static List<LangTag> parseLangTagList(final List<String> values)
		throws LangTagException {

		if (values == null) {
			return null;
		}

		List<LangTag> out = new ArrayList<>(values.size());

		for (String v: values) {

			LangTag tag = LangTag.parse(v);

			if (tag == null) {
				throw new LangTagException("Invalid language tag: Blank");
			}

			out.add(tag);
		}

		return out;
	}


	/**
	 * Prevents instantiation.
	 */
	private LangTagUtils() {}
}
