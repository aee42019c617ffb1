package com.nimbusds.openid.connect.provider.authz.messages.out;

import com.nimbusds.common.id.SID;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.authz.resolvers.ResolvedScopeRequest;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.ResolvedClaimsRequest;
import com.nimbusds.openid.connect.sdk.Display;
import com.nimbusds.openid.connect.sdk.OIDCClaimsRequest;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OpenID Connect consent prompt.
 */
@Immutable
public final class ConsentPrompt extends PromptMessage {
	
	
	/**
	 * The message type constant.
	 */
	public static final String TYPE = "consent";


	/**
	 * The OAuth 2.0 scope request.
	 */
	private final ResolvedScopeRequest scopeRequest;


	/**
	 * The claims request (single-value), granted and previously granted.
	 */
	private final ResolvedClaimsRequest resolvedClaimsRequest;


	/**
	 * Optional raw (unresolved) claims request, displayed in the
	 * consent page.
	 */
	private final @Nullable OIDCClaimsRequest rawClaimsRequest;


	/**
	 * Flag to include other consented claims to the End-User consent
	 * page and authorisation status JSON.
	 */
	private final boolean includeOtherConsent;
	
	
	/**
	 * The optional consented authorisation record data.
	 */
	private final @Nullable JSONObject recordData;


	/**
	 * The purpose of the authorisation.
	 */
	private final @Nullable String purpose;


	/**
	 * Creates a new OpenID Connect consent prompt.
	 *
	 * @param sid                      The session ID associated with
	 *                                 the prompt message. Must not
	 *                                 be {@code null}.
	 * @param display                  The display configuration. Must
	 *                                 not be {@code null}.
	 * @param uiLocales                The user interface locales.
	 *                                 May be {@code null}.
	 * @param impersonatedSub          The subject to impersonate,
	 *                                 {@code null} for none.
	 * @param subjectSession           The subject session. Must not
	 *                                 be {@code null}.
	 * @param client                   The OIDC client information.
	 *                                 Must not be {@code null}.
	 * @param scopeRequest             The OAuth 2.0 scope request.
	 *                                 Must not be {@code null}.
	 * @param resolvedClaimsRequest    The granted (resolved) and
	 *                                 formatted claims request. Must
	 *                                 not be {@code null}.
	 * @param rawClaimsRequest         The raw (unresolved) claims
	 *                                 request, {@code null} if not
	 *                                 specified.
	 * @param includeOtherConsent      {@code true} to include other
	 *                                 consented to the End-User
	 *                                 consent page, else {@code
	 *                                 false}
	 * @param recordData               The optional consented
	 *                                 authorisation record data.
	 * @param purpose                  The authorisation purpose, or
	 *                                 {@code null} for the default
	 *                                 one to be configured and
	 *                                 presented to the End-User for
	 *                                 consent.
	 * @param requestSelection         The inbound request parameter
	 *                                 handing policy.
	 * @param data                     Optional additional data,
	 *                                 {@code null} if not specified.
	 */
	public ConsentPrompt(final SID sid,
			     final Display display,
			     final @Nullable List<LangTag> uiLocales,
			     final @Nullable Subject impersonatedSub,
			     final Map.Entry<SID, SubjectSession> subjectSession,
			     final OIDCClientInformation client,
			     final ResolvedScopeRequest scopeRequest,
			     final ResolvedClaimsRequest resolvedClaimsRequest,
			     final @Nullable OIDCClaimsRequest rawClaimsRequest,
			     final boolean includeOtherConsent,
			     final @Nullable JSONObject recordData,
			     final @Nullable String purpose,
			     final RequestParameterSelection requestSelection,
			     final @Nullable JSONObject data) {
		
		// Unlike an authentication prompt, a consent prompt needs a subject session and a client,
		// checked below.
		super(TYPE, sid, display, uiLocales, impersonatedSub, subjectSession, client, requestSelection, data);
		
		// These are assertions, so they only run with assertions enabled; otherwise a null passes
		// through and fails later on use.
		assert subjectSession != null;
		
		assert client != null;

		assert scopeRequest != null;
		this.scopeRequest = scopeRequest;
		
		this.includeOtherConsent = includeOtherConsent;
		
		this.recordData = recordData;
		
		assert resolvedClaimsRequest != null;
		this.resolvedClaimsRequest = resolvedClaimsRequest;
		
		this.rawClaimsRequest = rawClaimsRequest;

		this.purpose = purpose;
	}


	/**
	 * Returns the consented OAuth 2.0 scope request.
	 *
	 * @return The OAuth 2.0 scope request.
	 */
	public ResolvedScopeRequest getScopeRequest() {

		return scopeRequest;
	}


	/**
	 * Returns the consented OpenID Connect claims request.
	 *
	 * @return The claims request.
	 */
	public ResolvedClaimsRequest getResolvedClaimsRequest() {

		return resolvedClaimsRequest;
	}


	/**
	 * Determines if other consented OpenID Connect scopes and claims
	 * will be included to the End-User consent page and authorisation
	 * status JSON.
	 *
	 * @return {@code true} if other consented are to be included,
	 *         else {@code false}.
	 */
	public boolean includeOtherConsent() {

		return includeOtherConsent;
	}
	
	
	/**
	 * Returns the consented authorisation record data.
	 *
	 * @return The consented authorisation record data, {@code null} if
	 *         not specified.
	 */
	public @Nullable JSONObject getAuthorizationRecordData() {
	
		return recordData;
	}


	/**
	 * Returns the raw (unresolved) OpenID Connect claims request.
	 *
	 * @return The raw (unresolved) claims request, {@code null} if not
	 *         specified.
	 */
	public @Nullable OIDCClaimsRequest getRawClaimsRequest() {

		return rawClaimsRequest;
	}


	/**
	 * Gets the purpose of the authorisation.
	 *
	 * @return The purpose, or {@code null} for the default one to be
	 *         configured and presented to the End-User for consent.
	 */
	public @Nullable String getPurpose() {

		return purpose;
	}


	/**
	 * Returns the JSON object representation of the specified scope
	 * request.
	 *
	 * @param scopeRequest      The scope request. Must not be
	 *                          {@code null}.
	 * @param includeOtherScope {@code true} to include other consented
	 *                          scope.
	 *
	 * @return The JSON object.
	 */
	public static JSONObject formatScopeRequest(final ResolvedScopeRequest scopeRequest, final boolean includeOtherScope) {

		JSONObject o = new JSONObject();

		// The three scope groups are separate lists, and "other_consented" is present only when
		// requested, not as an empty list.
		o.put("new", scopeRequest.newlyRequestedScope().toStringList());

		o.put("consented", scopeRequest.consentedScope().toStringList());

		if (includeOtherScope) {
			o.put("other_consented", scopeRequest.otherConsentedScope().toStringList());
		}
		
		return o;
	}


	/**
	 * Returns the JSON object representation of the scope request.
	 *
	 * @return The JSON object.
	 */
	public JSONObject formatScopeRequest() {

		return formatScopeRequest(scopeRequest, includeOtherConsent);
	}


	/**
	 * Returns the JSON object representation of the specified claims
	 * request suitable for storage, caching and end-user view.
	 *
	 * @param resolvedClaimsRequest The claims request. Must not be
	 *                              {@code null}.
	 * @param rawClaimsRequest      The optional raw (unresolved)
	 *                              claims request.
	 * @param includeOtherConsent   {@code true} to include other
	 *                              consented claims.
	 *
	 * @return The JSON object.
	 */
	public static JSONObject formatClaimsRequest(final ResolvedClaimsRequest resolvedClaimsRequest,
						     final @Nullable OIDCClaimsRequest rawClaimsRequest,
						     final boolean includeOtherConsent) {

		JSONObject claims = new JSONObject();

		// Add newly granted
		JSONObject newClaimsObj = new JSONObject();
		JSONArray claimsList = new JSONArray();
		// The left element of each pair holds the essential claims and the right the voluntary
		// ones.
		claimsList.addAll(resolvedClaimsRequest.getNewlyRequestedClaims().getLeft());
		newClaimsObj.put("essential", claimsList);
		// A fresh array is needed for each key; reusing one would make both keys share the same
		// list.
		claimsList = new JSONArray();
		claimsList.addAll(resolvedClaimsRequest.getNewlyRequestedClaims().getRight());
		newClaimsObj.put("voluntary", claimsList);
		claims.put("new", newClaimsObj);

		// Add previously granted
		JSONObject consentedClaimsObj = new JSONObject();
		claimsList = new JSONArray();
		claimsList.addAll(resolvedClaimsRequest.getConsentedClaims().getLeft());
		consentedClaimsObj.put("essential", claimsList);
		claimsList = new JSONArray();
		claimsList.addAll(resolvedClaimsRequest.getConsentedClaims().getRight());
		consentedClaimsObj.put("voluntary", claimsList);
		claims.put("consented", consentedClaimsObj);

		// Add other consented claims, if requested
		if (includeOtherConsent) {
			// Copied into a list so the JSON holds a plain array whatever collection type the
			// resolver returns.
			claims.put("other_consented", new ArrayList<>(resolvedClaimsRequest.getOtherConsentedClaims()));
		}

		// Locales are written as language tag strings and omitted when null or empty.
		if (resolvedClaimsRequest.getClaimsLocales() != null &&
			! resolvedClaimsRequest.getClaimsLocales().isEmpty()) {
			List<String> list = new ArrayList<>(resolvedClaimsRequest.getClaimsLocales().size());
			for (LangTag langTag: resolvedClaimsRequest.getClaimsLocales()) {
				list.add(langTag.toString());
			}
			claims.put("locales", list);
		}

		if (rawClaimsRequest != null) {
			claims.put("raw_request", rawClaimsRequest.toJSONObject());
		}

		if (resolvedClaimsRequest.getPurposes() != null) {
			JSONObject purposes = new JSONObject();
			purposes.putAll(resolvedClaimsRequest.getPurposes());
			claims.put("purposes", purposes);
		}

		// The outer check avoids building a "verification" object when neither claims set carries
		// verification data.
		if (resolvedClaimsRequest.getVerificationForIDTokenClaims() != null ||
			resolvedClaimsRequest.getVerificationForUserInfoClaims() != null) {

			JSONObject verification = new JSONObject();

			if (resolvedClaimsRequest.getVerificationForIDTokenClaims() != null) {
				verification.put("id_token", resolvedClaimsRequest.getVerificationForIDTokenClaims());
			}

			if (resolvedClaimsRequest.getVerificationForUserInfoClaims() != null) {
				verification.put("userinfo", resolvedClaimsRequest.getVerificationForUserInfoClaims());
			}

			// Both members are added only when non-null, so this object is never empty here; the
			// check keeps an empty object out of the output.
			if (! verification.isEmpty()) {
				claims.put("verification", verification);
			}
		}

		return claims;
	}


	/**
	 * Returns the JSON object representation of the claims request
	 * suitable for storage, caching and end-user view.
	 *
	 * @return The JSON object.
	 */
	public JSONObject formatClaimsRequest() {

		return formatClaimsRequest(resolvedClaimsRequest, rawClaimsRequest, includeOtherConsent);
	}


	@Override
	public JSONObject toJSONObject() {

		JSONObject o = super.toJSONObject();

		// Add scope request info
		o.put("scope", formatScopeRequest());

		// Add claims request
		o.put("claims", formatClaimsRequest());

		// Record data and purpose are written only when set; a null purpose means the default one
		// applies.
		if (recordData != null) {
			o.put("record_data", recordData);
		}

		if (purpose != null) {
			o.put("purpose", purpose);
		}

		return o;
	}
}
