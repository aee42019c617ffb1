package com.nimbusds.openid.connect.provider.authz.session;

import com.nimbusds.common.id.SID;
import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.authz.resolvers.ConsentRecord;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.tenants.manager.TID;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorisation consent session.
 *
 * <p>Immutable.
 */
@Immutable
public final class ConsentSession extends AuthorizationSession {
	
	
	/**
	 * The subject authentication.
	 */
	private final SubjectAuthentication subjectAuth;
	
	
	/**
	 * Names of the non-language-tagged claims in the issued ID token for
	 * the authorisation session.
	 */
	private final Set<String> claimsInIDToken;
	
	
	/**
	 * Names of the non-language-tagged claims in the issued UserInfo for
	 * the authorisation session.
	 */
	private final Set<String> claimsInUserInfo;
	
	
	/**
	 * The consent record.
	 */
	private final @Nullable ConsentRecord consentRecord;
	
	
	/**
	 * Creates a new OpenID Connect authorisation consent session.
	 *
	 * @param issuer             The OpenID Provider issuer. May be {@code
	 *                           null}.
	 * @param tenantID           The tenant ID, {@code null} if none.
	 * @param authzRequest       The authorisation request. Must not be
	 *                           {@code null}.
	 * @param impersonatedSubject The impersonated subject, {@code null} if
	 *                           none.
	 * @param subjectSID         The subject session ID. Must not be
	 *                           {@code null}.
	 * @param subjectAuth        The subject authentication. Must not be
	 *                           {@code null}.
	 * @param claimsInIDToken    Names of the non-language-tagged claims in
	 *                           the issued ID token for the authorisation
	 *                           session. Must not be {@code null}.
	 * @param claimsInUserInfo   Names of the non-language-tagged claims in
	 *                           the issued UserInfo for the authorisation
	 *                           session. Must not be {@code null}.
	 * @param consentRecord      The consent record, {@code null} if none.
	 * @param data               Custom data, {@code null} if none.
	 */
	public ConsentSession(final @Nullable Issuer issuer,
			      final @Nullable TID tenantID,
			      final AuthorizationRequest authzRequest,
			      final @Nullable Subject impersonatedSubject,
		              final SID subjectSID,
			      final SubjectAuthentication subjectAuth,
			      final Set<String> claimsInIDToken,
			      final Set<String> claimsInUserInfo,
			      final @Nullable ConsentRecord consentRecord,
			      final @Nullable JSONObject data) {
		
		// The state is fixed to CONSENT here, so every instance of this class reports the consent
		// stage, whatever the caller passes.
		super(State.CONSENT, issuer, tenantID, authzRequest, impersonatedSubject, subjectSID, data);
		
		// These asserts run only with assertions enabled; in production a null passes through and
		// fails later, on first use.
		assert subjectSID != null;
		
		assert subjectAuth != null;
		this.subjectAuth = subjectAuth;
		
		assert claimsInIDToken != null;
		// The set is stored as given, not copied, so the class is immutable only as long as the
		// caller never changes it afterwards.
		this.claimsInIDToken = claimsInIDToken;
		
		assert claimsInUserInfo != null;
		this.claimsInUserInfo = claimsInUserInfo;
		
		this.consentRecord = consentRecord;
	}
	
	
	/**
	 * Gets the subject authentication.
	 *
	 * @return The subject authentication.
	 */
	public SubjectAuthentication getSubjectAuthentication() {
		
		return subjectAuth;
	}
	
	
	/**
	 * Gets the names of the non-language-tagged claims in the ID token
	 * for the authorisation session.
	 *
	 * @param stripLangTags If {@code true} any language tags attached to
	 *                      the claim names will be stripped.
	 *
	 * @return The claims.
	 */
	public Set<String> getClaimsInIDToken(final boolean stripLangTags) {
		
		// The stored set is returned as is when stripLangTags is false, so a caller that changes
		// it changes this session as well.
		return stripLangTags ? LangTagUtils.strip(claimsInIDToken) : claimsInIDToken;
	}
	
	
	/**
	 * Returns the names of the non-language-tagged claims in the
	 * user info for the authorisation session.
	 *
	 * @param stripLangTags If {@code true} any language tags attached to
	 *                      the claim names will be stripped.
	 *
	 * @return The claims.
	 */
	public Set<String> getClaimsInUserInfo(final boolean stripLangTags) {

		return stripLangTags? LangTagUtils.strip(claimsInUserInfo) : claimsInUserInfo;
	}
	
	
	/**
	 * Returns the names of all the non-language-tagged claims in the
	 * session.
	 *
	 * @param stripLangTags If {@code true} any language tags attached to
	 *                      the claim names will be stripped.
	 *
	 * @return The all claims.
	 */
	public Set<String> getAllClaims(final boolean stripLangTags) {
		
		// A new set is built on each call, so a claim in both the ID token and UserInfo appears
		// once, and changing the result never touches the session.
		Set<String> allClaims = new HashSet<>();
		
		allClaims.addAll(getClaimsInIDToken(stripLangTags));
		allClaims.addAll(getClaimsInUserInfo(stripLangTags));
		
		return allClaims;
	}
	
	
	/**
	 * Returns the consent record. May be {@code null}.
	 *
	 * @return The consent record, {@code null} if none.
	 */
	public @Nullable ConsentRecord getConsentRecord() {
		
		return consentRecord;
	}
	
	
	/**
	 * A copy of this consent session but with the specified data set.
	 */
	public ConsentSession withData(final @Nullable JSONObject data) {
		// The subject authentication, the claim sets and the consent record are shared with the
		// new session, not copied, and only the custom data differs.
		return new ConsentSession(
			getIssuer(),
			getTenantID(),
			getAuthorizationRequest(),
			getImpersonatedSubject(),
			getSubjectSID(),
			subjectAuth,
			claimsInIDToken,
			claimsInUserInfo,
			consentRecord,
			data);
	}
	
	
	@Override
	public JSONObject toJSONObject(final boolean includeMetadata) {
		
		JSONObject o = super.toJSONObject(includeMetadata);
		
		// The subject authentication fields are merged into the top level of the object, not
		// nested, which is why parse reads them from the root object.
		o.putAll(subjectAuth.toJSONObject());
		
		JSONObject claims = new JSONObject();
		
		JSONArray idTokenClaimsArray = new JSONArray();
		idTokenClaimsArray.addAll(claimsInIDToken);
		claims.put("id_token", idTokenClaimsArray);
		
		JSONArray userInfoClaimsArray = new JSONArray();
		userInfoClaimsArray.addAll(claimsInUserInfo);
		claims.put("userinfo", userInfoClaimsArray);
		
		o.put("claims", claims);
		
		// The key is left out when there is no consent record, not written as null.
		if (consentRecord != null) {
			o.put("consent_record", consentRecord.toJSONObject());
		}
		
		return o;
	}
	
	
	/**
	 * Parses a OpenID Connect authorisation consent session from the
	 * specified JSON object.
	 *
	 * @param jsonObject The JSON object to parse. Must not be
	 *                   {@code null}.
	 *
	 * @return The OpenID Connect authorisation consent session.
	 *
	 * @throws ParseException If the JSON object couldn't be parsed to a
	 *                        valid consent session.
	 */
	public static ConsentSession parse(final JSONObject jsonObject)
		throws ParseException {
		
		SubjectAuthentication subjectAuth = SubjectAuthentication.parse(jsonObject);
		
		// A missing "claims" object gives empty claim sets, not a parse error.
		JSONObject claimsObject = JSONObjectUtils.getJSONObject(jsonObject, "claims", new JSONObject());
		
		Set<String> claimsInIDToken = JSONObjectUtils.getStringSet(claimsObject, "id_token", Collections.emptySet());
		
		Set<String> claimsInUserInfo = JSONObjectUtils.getStringSet(claimsObject, "userinfo", Collections.emptySet());
		
		// A missing "consent_record" passes null to ConsentRecord.parse, so that method must
		// handle null input.
		ConsentRecord consentRecord = ConsentRecord.parse(
			JSONObjectUtils.getJSONObject(jsonObject, "consent_record", null));
		
		return new ConsentSession(
			parseIssuer(jsonObject),
			parseTenantID(jsonObject),
			parseAuthorizationRequest(JSONObjectUtils.getJSONObject(jsonObject, "auth_req")),
			parseImpersonatedSubject(jsonObject),
			parseSubjectSID(jsonObject),
			subjectAuth,
			claimsInIDToken,
			claimsInUserInfo,
			consentRecord,
			JSONObjectUtils.getJSONObject(jsonObject, "data", null));
	}
}
