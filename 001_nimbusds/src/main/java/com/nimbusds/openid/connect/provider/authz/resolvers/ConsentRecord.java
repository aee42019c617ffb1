package com.nimbusds.openid.connect.provider.authz.resolvers;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenTaggedClaim;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Consent record.
 *
 * @param scope  The scope consented to.
 * @param claims The claims consented to.
 */
public record ConsentRecord(Scope scope, Set<String> claims) {
	
	
	/**
	 * Shared empty defaults. Callers must not modify the returned scope or claims, or the change
	 * reaches every empty record.
	 */
	private static final Scope EMPTY_SCOPE = new Scope();
	
	
	private static final Set<String> EMPTY_CLAIMS = Collections.emptySet();
	
	
	/**
	 * Holds empty collections, not nulls, because the constructor replaces nulls.
	 */
	public static final ConsentRecord NONE = new ConsentRecord(null, null);
	
	
	public ConsentRecord(final @Nullable Scope scope, final @Nullable Set<String> claims) {
		if (scope != null) {
			this.scope = scope;
		} else {
			this.scope = EMPTY_SCOPE;
		}
		if (claims != null) {
			this.claims = claims;
		} else {
			this.claims = EMPTY_CLAIMS;
		}
	}
	
	
	/**
	 * Returns {@code true} if no consent.
	 *
	 * @return {@code true} if no consent.
	 */
	public boolean isNone() {
		// An empty scope and empty claims together count as no consent, whether they were given as
		// null or as empty.
		return scope.isEmpty() && claims.isEmpty();
	}
	
	
	/**
	 * Returns the JSON object representation of this object.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {
		
		JSONObject o = new JSONObject();
		
		o.put("scope", scope.toStringList());
		
		JSONArray claimsList = new JSONArray();
		claimsList.addAll(claims);
		
		o.put("claims", claimsList);
		
		return o;
	}
	
	
	/**
	 * Parses a consent record from a JSON object.
	 *
	 * @param jsonObject The JSON object to parse. May be {@code null}.
	 *
	 * @return The consent record, {@code null} if the JSON object was
	 *         {@code null}.
	 *
	 * @throws ParseException On an invalid JSON representation.
	 */
	public static @Nullable ConsentRecord parse(final @Nullable JSONObject jsonObject)
		throws ParseException {
		
		if (jsonObject == null) {
			return null;
		}
		
		Scope scope = null;
		// A missing "scope" or "claims" member gives an empty collection, not a parse error.
		String[] scopeValues = JSONObjectUtils.getStringArray(jsonObject, "scope", null);
		if (scopeValues != null) {
			scope = new Scope(scopeValues);
		}
		
		Set<String> claims = JSONObjectUtils.getStringSet(jsonObject, "claims", null);
		
		return new ConsentRecord(scope, claims);
	}
	
	/**
	 * Creates a new consent record from the specified authorisation
	 * record.
	 *
	 * @param authzRecord The authorisation record, {@code null} if
	 *                    none.
	 *
	 * @return The consent record.
	 */
	public static ConsentRecord from(final @Nullable AuthorizationRecord authzRecord) {
		
		if (authzRecord == null) {
			return NONE;
		}
		
		Scope scope = authzRecord.getScope(); // current scope from last auth
		// Adds to the scope object returned by the record, unlike the claims below, which are
		// copied first.
		if (scope != null && authzRecord.getSavedScope() != null) {
			// Add (original) consented scope
			scope.addAll(authzRecord.getSavedScope());
		} else if (scope == null) {
			scope = authzRecord.getSavedScope();
		}
		
		Set<String> claims = authzRecord.getClaimNames(); // current consented claims from last auth
		if (claims != null && authzRecord.getSavedClaimNames() != null) {
			// Add saved claim names
			claims = new HashSet<>(claims);
			claims.addAll(authzRecord.getSavedClaimNames());
		} else if (claims == null) {
			claims = authzRecord.getSavedClaimNames();
		}
		if (claims != null) {
			// Locale tags are stripped first and the id_token: prefix second, so
			// "id_token:name#en" ends up as "name".
			claims = LangTagUtils.strip(claims); // strip locale info if present
		}
		if (claims != null) {
			claims = IDTokenTaggedClaim.stripPrefix(claims); // strip any id_token: prefixes
		}
		
		return new ConsentRecord(scope, claims);
	}
}
