package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OpenID Connect claims specification: the names of the consented claims,
 * their preferred locales, data for the claims source, preset claims for
 * the ID token and the UserInfo response, and the transport of the
 * claims.
 *
 * <p>Its JSON representation is made of members that sit in the enclosing
 * JSON object (for example a consent):
 *
 * <pre>
 * {
 *   "claims"           : [ "email", "email_verified" ],
 *   "claims_locales"   : [ "en", "de" ],
 *   "claims_data"      : { ... },
 *   "preset_claims"    : { "id_token" : { ... }, "userinfo" : { ... } },
 *   "claims_transport" : "userinfo"
 * }
 * </pre>
 */
@Immutable
public class ClaimsSpec {


	/**
	 * No claims, with UserInfo transport.
	 */
	public static final ClaimsSpec NONE = new ClaimsSpec(Collections.emptySet(), null, null, null, null, ClaimsTransport.USERINFO);


	/**
	 * The consented claim names.
	 */
	private final Set<String> names;


	/**
	 * The preferred claims locales, {@code null} if not specified.
	 */
	private final @Nullable List<LangTag> locales;


	/**
	 * The data for the claims source, {@code null} if none.
	 */
	private final @Nullable JSONObject data;


	/**
	 * The preset ID token claims, {@code null} if none.
	 */
	private final @Nullable JSONObject presetIDTokenClaims;


	/**
	 * The preset UserInfo claims, {@code null} if none.
	 */
	private final @Nullable JSONObject presetUserInfoClaims;


	/**
	 * The claims transport.
	 */
	private final ClaimsTransport transport;


	/**
	 * Creates a new claims specification.
	 *
	 * @param names                The names of the consented claims,
	 *                             {@code null} if none.
	 * @param locales              The preferred claims locales,
	 *                             {@code null} if not specified.
	 * @param data                 The data for the claims source,
	 *                             {@code null} if none.
	 * @param presetIDTokenClaims  The preset ID token claims,
	 *                             {@code null} if none.
	 * @param presetUserInfoClaims The preset UserInfo claims,
	 *                             {@code null} if none.
	 * @param transport            The claims transport. Must not be
	 *                             {@code null}.
	 */
	public ClaimsSpec(final @Nullable Set<String> names,
			  final @Nullable List<LangTag> locales,
			  final @Nullable JSONObject data,
			  final @Nullable JSONObject presetIDTokenClaims,
			  final @Nullable JSONObject presetUserInfoClaims,
			  final ClaimsTransport transport) {

		// The transport is the only required value; every other argument may be null. NONE and
		// parse both pass an explicit transport, so neither can fail here.
		if (transport == null) {
			throw new IllegalArgumentException("The claims transport must not be null");
		}
		// A null set is stored as an empty set, so getNames never returns null and toJSONObject
		// can call isEmpty without a null check.
		this.names = names != null ? Collections.unmodifiableSet(names) : Collections.emptySet();
		this.locales = locales;
		this.data = data;
		this.presetIDTokenClaims = presetIDTokenClaims;
		this.presetUserInfoClaims = presetUserInfoClaims;
		this.transport = transport;
	}


	/**
	 * Returns the names of the consented claims.
	 *
	 * @return The claim names, empty set if none.
	 */
	public Set<String> getNames() {
		return names;
	}


	/**
	 * Returns the preferred claims locales.
	 *
	 * @return The locales, {@code null} if not specified.
	 */
	public @Nullable List<LangTag> getLocales() {
		return locales;
	}


	/**
	 * Returns the data for the claims source.
	 *
	 * @return The data, {@code null} if none.
	 */
	public @Nullable JSONObject getData() {
		return data;
	}


	/**
	 * Returns the preset ID token claims.
	 *
	 * @return The preset ID token claims, {@code null} if none.
	 */
	public @Nullable JSONObject getPresetIDTokenClaims() {
		return presetIDTokenClaims;
	}


	/**
	 * Returns the preset UserInfo claims.
	 *
	 * @return The preset UserInfo claims, {@code null} if none.
	 */
	public @Nullable JSONObject getPresetUserInfoClaims() {
		return presetUserInfoClaims;
	}


	/**
	 * Returns the claims transport.
	 *
	 * @return The claims transport.
	 */
	public ClaimsTransport getTransport() {
		return transport;
	}


	/**
	 * Returns a JSON object representation of this specification, to be
	 * merged into an enclosing JSON object.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {

		JSONObject o = new JSONObject();

		// An empty claims set is left out rather than written as an empty array. parse then reads
		// the missing member as null, which the constructor turns back into an empty set, so the
		// result is the same.
		if (! names.isEmpty()) {
			// The list keeps the set's iteration order. A set built by parse is a LinkedHashSet,
			// so the order of the parsed array survives a round trip.
			o.put("claims", List.copyOf(names));
		}
		if (locales != null) {
			o.put("claims_locales", LangTagUtils.toStringList(locales));
		}
		if (data != null) {
			o.put("claims_data", data);
		}
		// The preset_claims container is written only when at least one part is present, so there
		// is never an empty preset_claims object.
		if (presetIDTokenClaims != null || presetUserInfoClaims != null) {
			JSONObject presetClaims = new JSONObject();
			if (presetIDTokenClaims != null) {
				presetClaims.put("id_token", presetIDTokenClaims);
			}
			if (presetUserInfoClaims != null) {
				presetClaims.put("userinfo", presetUserInfoClaims);
			}
			o.put("preset_claims", presetClaims);
		}
		// The transport is always written, using the same string that parse compares against.
		o.put("claims_transport", transport.toString());

		return o;
	}


	/**
	 * Parses a claims specification from the members of the specified
	 * JSON object. Missing members take their default values; the
	 * default transport is the UserInfo endpoint.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The claims specification.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static ClaimsSpec parse(final JSONObject jsonObject)
		throws ParseException {

		Set<String> names = null;
		// A member with a JSON null value is treated the same as a missing one.
		if (jsonObject.get("claims") != null) {
			// The LinkedHashSet drops duplicate names but keeps the order in which each name first
			// appears. For example, ["email", "email", "name"] becomes [email, name].
			names = new LinkedHashSet<>(JSONObjectUtils.getStringList(jsonObject, "claims"));
		}

		List<LangTag> locales = null;
		if (jsonObject.get("claims_locales") != null) {
			try {
				locales = LangTagUtils.parseLangTagList(JSONObjectUtils.getStringList(jsonObject, "claims_locales"));
			} catch (LangTagException e) {
				// The language tag error is rethrown as a ParseException, so callers only have to
				// handle the one exception type that parse declares.
				throw new ParseException("Invalid claims_locales: " + e.getMessage());
			}
		}

		JSONObject data = JSONObjectUtils.getJSONObject(jsonObject, "claims_data", null);

		JSONObject presetIDTokenClaims = null;
		JSONObject presetUserInfoClaims = null;
		if (jsonObject.get("preset_claims") != null) {
			// If preset_claims is present but is not a JSON object, parsing fails. Inside it,
			// id_token and userinfo are each optional.
			JSONObject presetClaims = JSONObjectUtils.getJSONObject(jsonObject, "preset_claims");
			presetIDTokenClaims = JSONObjectUtils.getJSONObject(presetClaims, "id_token", null);
			presetUserInfoClaims = JSONObjectUtils.getJSONObject(presetClaims, "userinfo", null);
		}

		// When claims_transport is missing, the default is the UserInfo transport, the same as in
		// NONE.
		ClaimsTransport transport = ClaimsTransport.USERINFO;
		if (jsonObject.get("claims_transport") != null) {
			String value = JSONObjectUtils.getString(jsonObject, "claims_transport");
			// The match ignores case, so "ID_TOKEN" and "id_token" are both accepted. Any value
			// other than the two transports is rejected instead of falling back to the default.
			if (ClaimsTransport.ID_TOKEN.toString().equalsIgnoreCase(value)) {
				transport = ClaimsTransport.ID_TOKEN;
			} else if (! ClaimsTransport.USERINFO.toString().equalsIgnoreCase(value)) {
				throw new ParseException("Invalid claims_transport: " + value);
			}
		}

		return new ClaimsSpec(names, locales, data, presetIDTokenClaims, presetUserInfoClaims, transport);
	}
}
