package com.nimbusds.authzstore;


import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Specification of an ID token yet to be issued: its ready claims, and the
 * names, locales and meta-data of the claims still to be obtained from the
 * claims source. Kept with an authorisation code when the ID token can only
 * be completed at the token endpoint, e.g. for native SSO.
 */
public final class IDTokenClaimsSpec {


	/**
	 * The ready claims.
	 */
	private final IDTokenClaimsSet readyClaims;


	/**
	 * The names of the claims to source, {@code null} if none.
	 */
	private final @Nullable Set<String> claimsToSource;


	/**
	 * The preferred locales of the claims to source, {@code null} if
	 * none.
	 */
	private final @Nullable List<LangTag> claimsToSourceLocales;


	/**
	 * The claims meta-data, {@code null} if none.
	 */
	private final @Nullable JSONObject claimsData;


	/**
	 * Creates a new ID token claims spec.
	 *
	 * @param readyClaims           The ready claims. Must not be
	 *                              {@code null}.
	 * @param claimsToSource        The names of the claims to source,
	 *                              {@code null} if none.
	 * @param claimsToSourceLocales The preferred locales of the claims
	 *                              to source, {@code null} if none.
	 * @param claimsData            The claims meta-data, {@code null} if
	 *                              none.
	 */
	public IDTokenClaimsSpec(final IDTokenClaimsSet readyClaims,
				 final @Nullable Set<String> claimsToSource,
				 final @Nullable List<LangTag> claimsToSourceLocales,
				 final @Nullable JSONObject claimsData) {
		// Only the ready claims are required. A null for the other members means "none" and is
		// kept distinct from an empty set or list.
		this.readyClaims = Objects.requireNonNull(readyClaims);
		this.claimsToSource = claimsToSource;
		this.claimsToSourceLocales = claimsToSourceLocales;
		this.claimsData = claimsData;
	}


	/**
	 * Returns the ready claims, a modifiable claims set.
	 *
	 * @return The ready claims.
	 */
	public IDTokenClaimsSet getReadyClaims() {
		return readyClaims;
	}


	/**
	 * Returns the names of the claims to source.
	 *
	 * @return The claim names, {@code null} if none.
	 */
	public @Nullable Set<String> getClaimsToSource() {
		return claimsToSource;
	}


	/**
	 * Returns the preferred locales of the claims to source.
	 *
	 * @return The locales, {@code null} if none.
	 */
	public @Nullable List<LangTag> getClaimsToSourceLocales() {
		return claimsToSourceLocales;
	}


	/**
	 * Returns the claims meta-data.
	 *
	 * @return The claims meta-data, {@code null} if none.
	 */
	public @Nullable JSONObject getClaimsData() {
		return claimsData;
	}


	/**
	 * Returns a JSON object representation of the spec.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {

		// Null members are left out of the JSON, so parse restores them as null. An empty set or
		// list is written as an empty array and comes back empty, not null.
		JSONObject o = new JSONObject();
		o.put("claims", readyClaims.toJSONObject());
		if (claimsToSource != null) {
			// JSON has no set type, so the names go out as an array in set order. parse rebuilds a
			// LinkedHashSet that keeps this order and drops duplicates.
			o.put("source", new ArrayList<>(claimsToSource));
		}
		if (claimsToSourceLocales != null) {
			o.put("locales", LangTagUtils.toStringList(claimsToSourceLocales));
		}
		if (claimsData != null) {
			o.put("data", claimsData);
		}
		return o;
	}


	/**
	 * Parses an ID token claims spec from the specified JSON object.
	 *
	 * @param o The JSON object. Must not be {@code null}.
	 *
	 * @return The ID token claims spec.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static IDTokenClaimsSpec parse(final JSONObject o)
		throws ParseException {

		// A missing "claims" member, or one that isn't a JSON object, makes the whole spec
		// unparseable.
		if (! (o.get("claims") instanceof JSONObject)) {
			throw new ParseException("Missing ID token claims");
		}

		IDTokenClaimsSet claimsSet = new IDTokenClaimsSet((JSONObject) o.get("claims"));

		Set<String> source = null;
		// A "source" that isn't an array is treated as absent rather than rejected. Items are
		// taken by toString, so a non-string entry still yields a name.
		if (o.get("source") instanceof List<?> list) {
			source = new LinkedHashSet<>();
			for (Object item: list) {
				source.add(item.toString());
			}
		}

		List<LangTag> locales = null;
		if (o.get("locales") instanceof List<?> list) {
			List<String> strings = new ArrayList<>();
			for (Object item: list) {
				strings.add(item.toString());
			}
			// An invalid language tag fails the whole parse, unlike the malformed members above
			// that are silently dropped.
			try {
				locales = LangTagUtils.parseLangTagList(strings);
			} catch (LangTagException e) {
				throw new ParseException("Invalid locales: " + e.getMessage());
			}
		}

		// Data that isn't a JSON object is dropped to null.
		JSONObject data = o.get("data") instanceof JSONObject ? (JSONObject) o.get("data") : null;

		return new IDTokenClaimsSpec(claimsSet, source, locales, data);
	}
}
