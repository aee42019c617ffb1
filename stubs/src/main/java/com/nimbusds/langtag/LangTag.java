/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.langtag;


import java.util.Locale;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;


/**
 * Language tag as defined in RFC 5646 (BCP 47), for example "en",
 * "en-GB", "zh-Hant-TW" or "sl-rozaj-biske". Language tags compare
 * case-insensitively; the string form follows the case conventions of
 * RFC 5646 section 2.1.1 (language lower case, script title case, region
 * upper case).
 */
@Immutable
public final class LangTag {


	/**
	 * The RFC 5646 "langtag" production (language, optional script,
	 * region, variants, extensions and private use), or a tag consisting
	 * of private use subtags only. Matching is case-insensitive.
	 */
	private static final Pattern SYNTAX = Pattern.compile(
		"(?:" +
			"(?:[a-z]{2,3}(?:-[a-z]{3}){0,3}|[a-z]{4}|[a-z]{5,8})" + // language, extlang
			"(?:-[a-z]{4})?" +                                      // script
			"(?:-(?:[a-z]{2}|[0-9]{3}))?" +                           // region
			"(?:-(?:[a-z0-9]{5,8}|[0-9][a-z0-9]{3}))*" +              // variants
			"(?:-[0-9a-wy-z](?:-[a-z0-9]{2,8})+)*" +                   // extensions
			"(?:-x(?:-[a-z0-9]{1,8})+)?" +                            // private use
		")|x(?:-[a-z0-9]{1,8})+",                                      // private use only
		Pattern.CASE_INSENSITIVE);


	/**
	 * The language tag in canonical case.
	 */
	private final String value;


	/**
	 * Creates a new language tag from its canonical string form.
	 *
	 * @param value The canonical string form.
	 */
	private LangTag(final String value) {

		this.value = value;
	}


	/**
	 * Parses a language tag.
	 *
	 * @param s The string to parse, {@code null} if not specified.
	 *
	 * @return The language tag, {@code null} if the string was
	 *         {@code null} or blank.
	 *
	 * @throws LangTagException If the string is not a valid RFC 5646
	 *                          language tag.
	 */
	public static LangTag parse(final String s)
		throws LangTagException {

		if (s == null || s.isBlank()) {
			return null;
		}

		String tag = s.trim();

		if (! SYNTAX.matcher(tag).matches()) {
			throw new LangTagException("Invalid language tag: " + tag);
		}

		return new LangTag(canonicalCase(tag));
	}


	/**
	 * Applies the RFC 5646 case conventions to a syntactically valid tag:
	 * all subtags lower case, except a four letter script subtag (title
	 * case) and a two letter region subtag (upper case) that follow the
	 * language, both only before the first singleton.
	 *
	 * @param tag The tag.
	 *
	 * @return The tag in canonical case.
	 */
	private static String canonicalCase(final String tag) {

		String[] subtags = tag.toLowerCase(Locale.ROOT).split("-");
		StringBuilder sb = new StringBuilder();
		boolean afterSingleton = false;

		for (int i = 0; i < subtags.length; i++) {

			String st = subtags[i];

			if (st.length() == 1) {
				afterSingleton = true;
			} else if (i > 0 && ! afterSingleton) {
				if (st.length() == 4 && Character.isLetter(st.charAt(0))) {
					st = Character.toUpperCase(st.charAt(0)) + st.substring(1);
				} else if (st.length() == 2) {
					st = st.toUpperCase(Locale.ROOT);
				}
			}

			if (i > 0) {
				sb.append('-');
			}
			sb.append(st);
		}

		return sb.toString();
	}


	/**
	 * Returns the string form of this language tag, for example "en-GB".
	 *
	 * @return The language tag string.
	 */
	@Override
	public String toString() {

		return value;
	}


	@Override
	public boolean equals(final Object o) {

		return o instanceof LangTag && value.equalsIgnoreCase(((LangTag) o).value);
	}


	@Override
	public int hashCode() {

		return value.toLowerCase(Locale.ROOT).hashCode();
	}
}
