/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.claims;


import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONObject;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.oauth2.sdk.ParseException;


/**
 * Request for a set of claims, the {@code id_token} or {@code userinfo}
 * member of the OpenID Connect {@code claims} request parameter (OpenID
 * Connect Core 1.0, section 5.5). Immutable.
 */
public class ClaimsSetRequest {


	/**
	 * Request for a single claim: its name with an optional language
	 * tag, and the {@code essential}, {@code value}, {@code values} and
	 * other members of its request object. Immutable.
	 */
	public static class Entry {


		/**
		 * The claim name, without language tag.
		 */
		private final String claimName;


		/**
		 * The language tag, {@code null} if none.
		 */
		private final LangTag langTag;


		/**
		 * The request object members, {@code null} for a plain
		 * {@code null} request.
		 */
		private final JSONObject spec;


		/**
		 * Creates a new claim request entry.
		 *
		 * @param claimName The claim name. Must not be {@code null}.
		 * @param langTag   The language tag, {@code null} if none.
		 * @param spec      The request object members, {@code null} if
		 *                  none.
		 */
		public Entry(final String claimName, final LangTag langTag, final JSONObject spec) {

			if (claimName == null || claimName.isEmpty()) {
				throw new IllegalArgumentException("The claim name must not be null or empty");
			}
			this.claimName = claimName;
			this.langTag = langTag;
			this.spec = spec;
		}


		/**
		 * Creates a new voluntary claim request entry.
		 *
		 * @param claimName The claim name. Must not be {@code null}.
		 */
		public Entry(final String claimName) {

			this(claimName, null, null);
		}


		/**
		 * Returns the claim name.
		 *
		 * @param withLangTag If {@code true} the language tag, if any,
		 *                    is appended after a {@code #}.
		 *
		 * @return The claim name.
		 */
		public String getClaimName(final boolean withLangTag) {

			if (withLangTag && langTag != null) {
				return claimName + "#" + langTag;
			}
			return claimName;
		}


		/**
		 * Returns {@code true} if the claim is requested as essential.
		 *
		 * @return {@code true} if essential.
		 */
		public boolean isEssential() {

			return spec != null && Boolean.TRUE.equals(spec.get("essential"));
		}


		/**
		 * Returns the request object of the claim.
		 *
		 * @return The request object, {@code null} if none.
		 */
		public JSONObject getRequestObject() {

			if (spec == null) {
				return null;
			}
			JSONObject o = new JSONObject();
			o.putAll(spec);
			return o;
		}


		/**
		 * Parses a claim request entry from a JSON object member.
		 *
		 * @param name  The member name, the claim name optionally with
		 *              a language tag.
		 * @param value The member value, {@code null} or a JSON object.
		 *
		 * @return The entry.
		 *
		 * @throws ParseException If parsing failed.
		 */
		@SuppressWarnings("unchecked")
		static Entry parse(final String name, final Object value)
			throws ParseException {

			String claimName = name;
			LangTag langTag = null;
			int pos = name.indexOf('#');
			if (pos > 0) {
				claimName = name.substring(0, pos);
				try {
					langTag = LangTag.parse(name.substring(pos + 1));
				} catch (LangTagException e) {
					throw new ParseException("Invalid language tag in claim name " + name + ": " + e.getMessage(), e);
				}
			}

			if (value == null) {
				return new Entry(claimName, langTag, null);
			}
			if (! (value instanceof Map)) {
				throw new ParseException("The request for claim " + name + " must be null or a JSON object");
			}
			JSONObject spec = new JSONObject();
			spec.putAll((Map<String, Object>) value);
			if (spec.containsKey("essential") && ! (spec.get("essential") instanceof Boolean)) {
				throw new ParseException("The essential member of claim " + name + " must be a boolean");
			}
			if (spec.containsKey("values") && ! (spec.get("values") instanceof List)) {
				throw new ParseException("The values member of claim " + name + " must be a JSON array");
			}
			return new Entry(claimName, langTag, spec.isEmpty() ? null : spec);
		}
	}


	/**
	 * The entries.
	 */
	private final List<Entry> entries;


	/**
	 * Creates a new empty claims set request.
	 */
	public ClaimsSetRequest() {

		this(Collections.emptyList());
	}


	/**
	 * Creates a new claims set request with the specified entries.
	 *
	 * @param entries The entries. Must not be {@code null}.
	 */
	public ClaimsSetRequest(final Collection<Entry> entries) {

		this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
	}


	/**
	 * Returns a new claims set request with the specified entry added,
	 * replacing an entry for the same claim name and language tag.
	 *
	 * @param entry The entry. Must not be {@code null}.
	 *
	 * @return The new claims set request.
	 */
	public ClaimsSetRequest add(final Entry entry) {

		List<Entry> list = new LinkedList<>();
		for (Entry en: entries) {
			if (! en.getClaimName(true).equals(entry.getClaimName(true))) {
				list.add(en);
			}
		}
		list.add(entry);
		return new ClaimsSetRequest(list);
	}


	/**
	 * Returns the entries.
	 *
	 * @return The entries, unmodifiable, empty if none.
	 */
	public Collection<Entry> getEntries() {

		return entries;
	}


	/**
	 * Returns the names of the requested claims.
	 *
	 * @param withLangTag If {@code true} the language tags, if any,
	 *                    are appended after a {@code #}.
	 *
	 * @return The claim names, empty if none.
	 */
	public Set<String> getClaimNames(final boolean withLangTag) {

		Set<String> names = new LinkedHashSet<>();
		for (Entry en: entries) {
			names.add(en.getClaimName(withLangTag));
		}
		return names;
	}


	/**
	 * Returns the JSON object of the entries.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {

		JSONObject o = new JSONObject();
		for (Entry en: entries) {
			o.put(en.getClaimName(true), en.getRequestObject());
		}
		return o;
	}


	/**
	 * Parses the entries from a JSON object, skipping the
	 * {@code verified_claims} member.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The entries.
	 *
	 * @throws ParseException If parsing failed.
	 */
	static List<Entry> parseEntries(final Map<String, Object> jsonObject)
		throws ParseException {

		List<Entry> list = new LinkedList<>();
		for (Map.Entry<String, Object> member: jsonObject.entrySet()) {
			if ("verified_claims".equals(member.getKey())) {
				continue;
			}
			list.add(Entry.parse(member.getKey(), member.getValue()));
		}
		return list;
	}


	/**
	 * Parses a claims set request from a JSON object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The claims set request.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static ClaimsSetRequest parse(final JSONObject jsonObject)
		throws ParseException {

		return new ClaimsSetRequest(parseEntries(jsonObject));
	}
}
