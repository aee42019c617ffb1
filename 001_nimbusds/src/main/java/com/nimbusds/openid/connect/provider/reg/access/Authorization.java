package com.nimbusds.openid.connect.provider.reg.access;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.spi.reg.AuthorizationCredentialType;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The permissions granted to a client registration / management request.
 *
 * <p>The permissions of a client's own registration access token are
 * encoded into the token value when it is issued (see {@link #encode}),
 * so they can be recovered from the stored token (see {@link #decode})
 * when the client reads or updates its registration. The token value is
 * the Base64URL-encoded random part, a dot, and the Base64URL-encoded
 * JSON object of the permissions. The token remains an opaque secret: it
 * is only accepted if it equals the token stored for the client.
 */
@Immutable
public final class Authorization {
	
	
	/**
	 * The secure random generator for the token values.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();
	
	
	/**
	 * Full permissions: any grant type, any scope values, sector ID
	 * URNs, preferred client ID and secret, client data.
	 */
	public static final Authorization FULL = new Authorization(
		null, null, true, true, true, true, true);
	
	
	/**
	 * Permissions for open registration: the authorisation code,
	 * implicit and refresh token grants, nothing else.
	 */
	public static final Authorization OPEN_REG = new Authorization(
		Set.of(GrantType.AUTHORIZATION_CODE, GrantType.IMPLICIT, GrantType.REFRESH_TOKEN),
		null, false, false, false, false, false);
	
	
	/**
	 * The permitted grant types, {@code null} if any.
	 */
	private final @Nullable Set<GrantType> permittedGrantTypes;
	
	
	/**
	 * The permitted scope values, {@code null} if none (unless any scope
	 * value is permitted).
	 */
	private final @Nullable Scope permittedScopeValues;
	
	
	/**
	 * If {@code true} any scope values are permitted.
	 */
	private final boolean permitAnyScopeValues;
	
	
	/**
	 * If {@code true} a sector identifier URN may be set.
	 */
	private final boolean identitySelection;
	
	
	/**
	 * If {@code true} a preferred client ID may be set.
	 */
	private final boolean changeClientID;
	
	
	/**
	 * If {@code true} a preferred client secret may be set.
	 */
	private final boolean changeClientSecret;
	
	
	/**
	 * If {@code true} the client data may be set.
	 */
	private final boolean editData;
	
	
	/**
	 * The type of the credential that established the permissions,
	 * {@code null} if not specified.
	 */
	private final @Nullable AuthorizationCredentialType credentialType;
	
	
	/**
	 * Creates a new client registration authorisation.
	 *
	 * @param permittedGrantTypes  The permitted grant types, {@code null}
	 *                             for any.
	 * @param permittedScopeValues The permitted scope values,
	 *                             {@code null} for none.
	 * @param permitAnyScopeValues If {@code true} any scope values are
	 *                             permitted.
	 * @param identitySelection    If {@code true} a sector identifier
	 *                             URN may be set.
	 * @param changeClientID       If {@code true} a preferred client ID
	 *                             may be set.
	 * @param changeClientSecret   If {@code true} a preferred client
	 *                             secret may be set.
	 * @param editData             If {@code true} the client data may be
	 *                             set.
	 */
	public Authorization(final @Nullable Set<GrantType> permittedGrantTypes,
			     final @Nullable Scope permittedScopeValues,
			     final boolean permitAnyScopeValues,
			     final boolean identitySelection,
			     final boolean changeClientID,
			     final boolean changeClientSecret,
			     final boolean editData) {
		
		// The public constructor never sets a credential type; only withCredentialType does.
		this(permittedGrantTypes, permittedScopeValues, permitAnyScopeValues,
			identitySelection, changeClientID, changeClientSecret, editData, null);
	}
	
	
	/**
	 * Creates a new client registration authorisation with a credential
	 * type.
	 */
	private Authorization(final @Nullable Set<GrantType> permittedGrantTypes,
			      final @Nullable Scope permittedScopeValues,
			      final boolean permitAnyScopeValues,
			      final boolean identitySelection,
			      final boolean changeClientID,
			      final boolean changeClientSecret,
			      final boolean editData,
			      final @Nullable AuthorizationCredentialType credentialType) {
		
		// Copied into an unmodifiable LinkedHashSet so callers can't change the permissions later
		// and the encoded "gt" array keeps the given order. null stays null, meaning any grant
		// type; an empty set permits none.
		this.permittedGrantTypes = permittedGrantTypes != null ? Collections.unmodifiableSet(new LinkedHashSet<>(permittedGrantTypes)) : null;
		// An empty scope is kept as null, so no "sc" member is encoded. permitsScopeValue answers
		// the same either way.
		this.permittedScopeValues = permittedScopeValues != null && ! permittedScopeValues.isEmpty() ? new Scope(permittedScopeValues) : null;
		this.permitAnyScopeValues = permitAnyScopeValues;
		this.identitySelection = identitySelection;
		this.changeClientID = changeClientID;
		this.changeClientSecret = changeClientSecret;
		this.editData = editData;
		this.credentialType = credentialType;
	}
	
	
	/**
	 * Returns a copy of this authorisation with the specified credential
	 * type.
	 *
	 * @param credentialType The credential type. Must not be
	 *                       {@code null}.
	 *
	 * @return The authorisation with the credential type.
	 */
	public Authorization withCredentialType(final AuthorizationCredentialType credentialType) {
		// A new instance, since the class is immutable. The credential type is not part of the
		// encoded token, so decode never restores it.
		return new Authorization(permittedGrantTypes, permittedScopeValues, permitAnyScopeValues,
			identitySelection, changeClientID, changeClientSecret, editData, credentialType);
	}
	
	
	/**
	 * Returns the type of the credential that established the
	 * permissions.
	 *
	 * @return The credential type, {@code null} if not specified.
	 */
	public @Nullable AuthorizationCredentialType getCredentialType() {
		return credentialType;
	}
	
	
	/**
	 * Returns {@code true} if the specified grant type is permitted.
	 *
	 * @param grantType The grant type. Must not be {@code null}.
	 *
	 * @return {@code true} if permitted.
	 */
	public boolean permitsGrantType(final GrantType grantType) {
		// null means any grant type, but an empty set permits none.
		return permittedGrantTypes == null || permittedGrantTypes.contains(grantType);
	}
	
	
	/**
	 * Returns {@code true} if the specified scope value is permitted.
	 *
	 * @param scopeValue The scope value. Must not be {@code null}.
	 *
	 * @return {@code true} if permitted.
	 */
	public boolean permitsScopeValue(final Scope.Value scopeValue) {
		// permitAnyScopeValues wins over the listed values. With neither, no scope value is
		// permitted.
		return permitAnyScopeValues || (permittedScopeValues != null && permittedScopeValues.contains(scopeValue));
	}
	
	
	/**
	 * Returns {@code true} if a sector identifier URN may be set.
	 *
	 * @return {@code true} if permitted.
	 */
	public boolean permitsIdentitySelection() {
		return identitySelection;
	}
	
	
	/**
	 * Returns {@code true} if a preferred client ID may be set.
	 *
	 * @return {@code true} if permitted.
	 */
	public boolean permitsClientIDChange() {
		return changeClientID;
	}
	
	
	/**
	 * Returns {@code true} if a preferred client secret may be set.
	 *
	 * @return {@code true} if permitted.
	 */
	public boolean permitsClientSecretChange() {
		return changeClientSecret;
	}
	
	
	/**
	 * Returns {@code true} if the client data may be set.
	 *
	 * @return {@code true} if permitted.
	 */
	public boolean permitsDataEdit() {
		return editData;
	}
	
	
	/**
	 * Returns the JSON object representation of the permissions (without
	 * the credential type). Members for denied permissions are omitted.
	 *
	 * @return The JSON object.
	 */
	private JSONObject toJSONObject() {
		
		// Short member names keep the token value short. Denied flags and null sets are left out;
		// decode reads a missing flag as false and a missing "gt" as any grant type, matching this
		// encoding.
		JSONObject o = new JSONObject();
		
		if (permittedGrantTypes != null) {
			JSONArray a = new JSONArray();
			for (GrantType gt: permittedGrantTypes) {
				a.add(gt.getValue());
			}
			o.put("gt", a);
		}
		
		if (permittedScopeValues != null) {
			JSONArray a = new JSONArray();
			a.addAll(permittedScopeValues.toStringList());
			o.put("sc", a);
		}
		
		if (permitAnyScopeValues) o.put("as", true);
		if (identitySelection) o.put("ids", true);
		if (changeClientID) o.put("cid", true);
		if (changeClientSecret) o.put("cs", true);
		if (editData) o.put("d", true);
		
		return o;
	}
	
	
	/**
	 * Encodes this authorisation into a new registration access token.
	 *
	 * @param byteLength The byte length of the random part of the token.
	 *
	 * @return The registration access token.
	 */
	public BearerAccessToken encode(final int byteLength) {
		
		// A negative length throws NegativeArraySizeException. For example, 32 random bytes give
		// 43 Base64URL characters.
		byte[] random = new byte[byteLength];
		SECURE_RANDOM.nextBytes(random);
		
		// The permissions part is plain Base64URL JSON, readable by the token holder and not
		// signed. It is honoured only because the whole value must equal the token stored for the
		// client.
		return new BearerAccessToken(
			Base64URL.encode(random) + "." +
			Base64URL.encode(toJSONObject().toJSONString()));
	}
	
	
	/**
	 * Decodes the authorisation from the specified registration access
	 * token. A token whose permissions can't be decoded gives the least
	 * permissions, those of {@link #OPEN_REG open registration}.
	 *
	 * @param token The registration access token. Must not be
	 *              {@code null}.
	 *
	 * @return The authorisation.
	 */
	public static Authorization decode(final AccessToken token) {
		
		String value = token.getValue();
		// The Base64URL alphabet has no dot, so the last dot is the only separator.
		int pos = value.lastIndexOf('.');
		
		// A token without a dot gets the least permissions rather than an error.
		if (pos < 0) {
			ProviderLoggers.REGISTRATION.warn("[OP5010] Registration access token without encoded permissions, applying open registration permissions");
			return OPEN_REG;
		}
		
		try {
			// Bad Base64URL, non-JSON content, wrong member types and unknown grant types all end
			// in the catch below.
			String json = new String(new Base64URL(value.substring(pos + 1)).decode(), StandardCharsets.UTF_8);
			JSONObject o = JSONObjectUtils.parse(json);
			
			Set<GrantType> grantTypes = null;
			// A missing "gt" means any grant type. toJSONObject omits it only when the grant types
			// are null.
			if (o.containsKey("gt")) {
				grantTypes = new LinkedHashSet<>();
				for (String gt: JSONObjectUtils.getStringList(o, "gt")) {
					grantTypes.add(GrantType.parse(gt));
				}
			}
			
			Scope scope = null;
			if (o.containsKey("sc")) {
				List<String> values = JSONObjectUtils.getStringList(o, "sc");
				scope = Scope.parse(values);
			}
			
			// The constructor turns an empty "sc" into null. Missing flags default to false.
			return new Authorization(
				grantTypes,
				scope,
				JSONObjectUtils.getBoolean(o, "as", false),
				JSONObjectUtils.getBoolean(o, "ids", false),
				JSONObjectUtils.getBoolean(o, "cid", false),
				JSONObjectUtils.getBoolean(o, "cs", false),
				JSONObjectUtils.getBoolean(o, "d", false));
			
		} catch (ParseException | RuntimeException e) {
			// RuntimeException is caught too, so a malformed token never fails the request; it
			// falls back to open registration.
			ProviderLoggers.REGISTRATION.warn("[OP5011] Couldn't decode registration access token permissions, applying open registration permissions: {}", e.getMessage());
			return OPEN_REG;
		}
	}
	
	
	@Override
	public String toString() {
		// The credential type is appended here because toJSONObject leaves it out.
		return toJSONObject().toJSONString() + (credentialType != null ? " " + credentialType : "");
	}
}
