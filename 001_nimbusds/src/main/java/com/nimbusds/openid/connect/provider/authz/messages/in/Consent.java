package com.nimbusds.openid.connect.provider.authz.messages.in;


import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.common.WebAPIMessage;
import com.nimbusds.openid.connect.provider.spi.grants.AccessTokenSpec;
import com.nimbusds.openid.connect.provider.spi.grants.ClaimsSpec;
import com.nimbusds.openid.connect.provider.spi.grants.IDTokenSpec;
import com.nimbusds.openid.connect.provider.spi.grants.RefreshTokenSpec;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * The consent of a subject, as submitted to an authorisation session in
 * the consent state: the granted scope and claims, whether the
 * authorisation is long-lived, and the ID, refresh and access token
 * specifications.
 *
 * <p>Example:
 *
 * <pre>
 * {
 *   "scope"         : [ "openid", "email" ],
 *   "claims"        : [ "email", "email_verified" ],
 *   "long_lived"    : true,
 *   "refresh_token" : { "issue" : true, "lifetime" : 3600 },
 *   "access_token"  : { "lifetime" : 600, "encoding" : "SELF_CONTAINED" }
 * }
 * </pre>
 */
@Immutable
public class Consent extends WebAPIMessage {
	
	
	/**
	 * The consented scope.
	 */
	private final Scope scope;
	
	
	/**
	 * The explicit audience list, {@code null} if not specified.
	 */
	private final @Nullable List<Audience> audList;
	
	
	/**
	 * The consented claims.
	 */
	private final ClaimsSpec claimsSpec;
	
	
	/**
	 * The long-lived (persisted) flag.
	 */
	private final boolean longLived;
	
	
	/**
	 * The impersonated subject, {@code null} if none.
	 */
	private final @Nullable Subject impersonatedSubject;
	
	
	/**
	 * The ID token specification.
	 */
	private final IDTokenSpec idTokenSpec;
	
	
	/**
	 * The refresh token specification.
	 */
	private final RefreshTokenSpec refreshTokenSpec;
	
	
	/**
	 * The access token specification.
	 */
	private final AccessTokenSpec accessTokenSpec;
	
	
	/**
	 * Optional authorisation data, {@code null} if none.
	 */
	private final @Nullable JSONObject data;
	
	
	/**
	 * Creates a new consent.
	 *
	 * @param scope               The consented scope. Must not be
	 *                            {@code null}.
	 * @param audList             The explicit audience list,
	 *                            {@code null} if not specified.
	 * @param claimsSpec          The consented claims, {@code null} for
	 *                            none.
	 * @param longLived           {@code true} for a long-lived
	 *                            (persisted) authorisation.
	 * @param impersonatedSubject The impersonated subject, {@code null}
	 *                            if none.
	 * @param idTokenSpec         The ID token specification,
	 *                            {@code null} for the default.
	 * @param refreshTokenSpec    The refresh token specification,
	 *                            {@code null} for the default.
	 * @param accessTokenSpec     The access token specification,
	 *                            {@code null} for the default.
	 * @param data                Optional data, {@code null} if none.
	 */
	public Consent(final Scope scope,
		       final @Nullable List<Audience> audList,
		       final @Nullable ClaimsSpec claimsSpec,
		       final boolean longLived,
		       final @Nullable Subject impersonatedSubject,
		       final @Nullable IDTokenSpec idTokenSpec,
		       final @Nullable RefreshTokenSpec refreshTokenSpec,
		       final @Nullable AccessTokenSpec accessTokenSpec,
		       final @Nullable JSONObject data) {
		
		// Scope is the only required argument. Every other null spec is replaced with a default,
		// so the spec getters never return null.
		if (scope == null) {
			throw new IllegalArgumentException("The scope must not be null");
		}
		this.scope = scope;
		this.audList = audList;
		// Absent claims mean none are consented.
		this.claimsSpec = claimsSpec != null ? claimsSpec : ClaimsSpec.NONE;
		this.longLived = longLived;
		this.impersonatedSubject = impersonatedSubject;
		// Unlike the refresh and access token specs, an absent ID token spec defaults to NONE, not
		// to DEFAULT.
		this.idTokenSpec = idTokenSpec != null ? idTokenSpec : IDTokenSpec.NONE;
		this.refreshTokenSpec = refreshTokenSpec != null ? refreshTokenSpec : RefreshTokenSpec.DEFAULT;
		this.accessTokenSpec = accessTokenSpec != null ? accessTokenSpec : AccessTokenSpec.DEFAULT;
		this.data = data;
	}
	
	
	/**
	 * Returns the consented scope.
	 *
	 * @return The scope.
	 */
	public Scope getScope() {
		return scope;
	}
	
	
	/**
	 * Returns the explicit audience list.
	 *
	 * @return The audience list, {@code null} if not specified.
	 */
	public @Nullable List<Audience> getAudienceList() {
		return audList;
	}
	
	
	/**
	 * Returns the consented claims.
	 *
	 * @return The claims specification.
	 */
	public ClaimsSpec getClaimsSpec() {
		return claimsSpec;
	}
	
	
	/**
	 * Returns the long-lived (persisted) flag.
	 *
	 * @return {@code true} for a long-lived authorisation.
	 */
	public boolean isLongLived() {
		return longLived;
	}
	
	
	/**
	 * Returns the impersonated subject.
	 *
	 * @return The impersonated subject, {@code null} if none.
	 */
	public @Nullable Subject getImpersonatedSubject() {
		return impersonatedSubject;
	}
	
	
	/**
	 * Returns the ID token specification.
	 *
	 * @return The ID token specification.
	 */
	public IDTokenSpec getIDTokenSpec() {
		return idTokenSpec;
	}
	
	
	/**
	 * Returns the refresh token specification.
	 *
	 * @return The refresh token specification.
	 */
	public RefreshTokenSpec getRefreshTokenSpec() {
		return refreshTokenSpec;
	}
	
	
	/**
	 * Returns the access token specification.
	 *
	 * @return The access token specification.
	 */
	public AccessTokenSpec getAccessTokenSpec() {
		return accessTokenSpec;
	}
	
	
	/**
	 * Returns the optional authorisation data.
	 *
	 * @return The data, {@code null} if none.
	 */
	public @Nullable JSONObject getData() {
		return data;
	}
	
	
	@Override
	public JSONObject toJSONObject() {
		
		JSONObject o = new JSONObject();
		o.put("scope", scope.toStringList());
		if (audList != null) {
			// The audience member is written only when a list was given. An empty list is still
			// written.
			o.put("audience", Audience.toStringList(audList));
		}
		// The claims spec members are merged into the top level rather than nested, and parse
		// reads them back from the same object.
		o.putAll(claimsSpec.toJSONObject());
		o.put("long_lived", longLived);
		if (impersonatedSubject != null) {
			o.put("impersonated_sub", impersonatedSubject.getValue());
		}
		// The three token specs are always written, defaults included, so the output parses back
		// to equal specs.
		o.put("id_token", idTokenSpec.toJSONObject());
		o.put("refresh_token", refreshTokenSpec.toJSONObject());
		o.put("access_token", accessTokenSpec.toJSONObject());
		if (data != null) {
			o.put("data", data);
		}
		return o;
	}
	
	
	/**
	 * Parses a consent from the specified JSON object. The
	 * {@code scope} and {@code long_lived} members are required; the
	 * token specifications take their defaults when absent.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The consent.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static Consent parse(final JSONObject jsonObject)
		throws ParseException {
		
		// A missing or non-array scope fails with ParseException.
		Scope scope = new Scope(JSONObjectUtils.getStringArray(jsonObject, "scope"));
		
		List<Audience> audList = null;
		// An absent or null audience leaves the list null, which is distinct from an empty list.
		if (jsonObject.get("audience") != null) {
			audList = new ArrayList<>();
			for (String aud: JSONObjectUtils.getStringList(jsonObject, "audience")) {
				audList.add(new Audience(aud));
			}
		}
		
		ClaimsSpec claimsSpec = ClaimsSpec.parse(jsonObject);
		
		// long_lived is required. A missing or non-boolean value fails with ParseException.
		boolean longLived = JSONObjectUtils.getBoolean(jsonObject, "long_lived");
		
		Subject impersonatedSubject = null;
		// When present, impersonated_sub must be a non-blank string.
		if (jsonObject.get("impersonated_sub") != null) {
			impersonatedSubject = new Subject(JSONObjectUtils.getNonBlankString(jsonObject, "impersonated_sub"));
		}
		
		// An absent spec is passed as null, and the constructor then substitutes its default.
		IDTokenSpec idTokenSpec = jsonObject.get("id_token") != null
			? IDTokenSpec.parse(JSONObjectUtils.getJSONObject(jsonObject, "id_token"))
			: null;
		
		RefreshTokenSpec refreshTokenSpec = jsonObject.get("refresh_token") != null
			? RefreshTokenSpec.parse(JSONObjectUtils.getJSONObject(jsonObject, "refresh_token"))
			: null;
		
		AccessTokenSpec accessTokenSpec = jsonObject.get("access_token") != null
			? AccessTokenSpec.parse(JSONObjectUtils.getJSONObject(jsonObject, "access_token"))
			: null;
		
		// A missing data member yields null.
		return new Consent(
			scope,
			audList,
			claimsSpec,
			longLived,
			impersonatedSubject,
			idTokenSpec,
			refreshTokenSpec,
			accessTokenSpec,
			JSONObjectUtils.getJSONObject(jsonObject, "data", null));
	}
	
	
	/**
	 * Parses a consent from the specified JSON object string.
	 *
	 * @param jsonObjectString The JSON object string.
	 *
	 * @return The consent.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static Consent parse(final String jsonObjectString)
		throws ParseException {
		// Malformed JSON fails with ParseException, the same as invalid members.
		return parse(JSONObjectUtils.parse(jsonObjectString));
	}
}
