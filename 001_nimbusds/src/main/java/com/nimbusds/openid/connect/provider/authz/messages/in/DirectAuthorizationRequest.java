package com.nimbusds.openid.connect.provider.authz.messages.in;

import com.nimbusds.common.id.SID;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.spi.grants.ClaimsSpec;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;
import com.nimbusds.sessionstore.SubjectSession;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minidev.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Stored consent for direct authorisation.
 */
public final class DirectAuthorizationRequest extends Consent {
	
	
	/**
	 * The subject.
	 */
	private final Subject subject;
	
	
	/**
	 * The subject session.
	 */
	private final SubjectSession subjectSession;
	
	
	/**
	 * The subject session ID.
	 */
	private final SID subjectSID;
	
	
	/**
	 * The client ID.
	 */
	private final ClientID clientID;
	
	
	/**
	 * The claims spec.
	 */
	private final ClaimsSpec claimsSpec;
	
	
	/**
	 * Creates a new stored direct authorisation request for the
	 * specified unauthenticated subject.
	 *
	 * @param subject      The subject. Must not be {@code null}.
	 * @param clientID     The client ID. Must not be {@code null}.
	 * @param consent      The consent. Must not be {@code null}.
	 * @param claimsLocale The preferred claims locales, {@code null}
	 *                     if not specified.
	 */
	public DirectAuthorizationRequest(final Subject subject,
					  final ClientID clientID,
					  final Consent consent,
					  @Nullable final List<LangTag> claimsLocale) {
		
		// The base consent is copied member by member; the claims spec passed here is then
		// shadowed by the rebuilt claimsSpec field returned by getClaimsSpec.
		super(consent.getScope(),
			consent.getAudienceList(),
			consent.getClaimsSpec(),
			consent.isLongLived(),
			consent.getImpersonatedSubject(),
			consent.getIDTokenSpec(),
			consent.getRefreshTokenSpec(),
			consent.getAccessTokenSpec(),
			consent.getData()
			);
		
		// Null checks run only after super has read the consent, so a null consent fails with
		// NullPointerException rather than IllegalArgumentException.
		if (subject == null) {
			throw new IllegalArgumentException("The subject must not be null");
		}
		this.subject = subject;
		
		// Exactly one of subject, subjectSession and subjectSID is set by each constructor;
		// toJSONObject and parse rely on this to pick a single key.
		this.subjectSession = null;
		
		this.subjectSID = null;
		
		if (clientID == null) {
			throw new IllegalArgumentException("The client ID must not be null");
		}
		this.clientID = clientID;
		
		// Claims transport is fixed to USERINFO for a plain subject, since this constructor takes
		// no transport argument.
		this.claimsSpec = new ClaimsSpec(
			consent.getClaimsSpec().getNames(),
			claimsLocale,
			consent.getClaimsSpec().getData(),
			consent.getClaimsSpec().getPresetIDTokenClaims(),
			consent.getClaimsSpec().getPresetUserInfoClaims(),
			// Default to userinfo if not specified
			ClaimsTransport.USERINFO);
	}
	
	
	/**
	 * Creates a new stored direct authorisation request for the
	 * specified authenticated subject.
	 *
	 * @param subjectSession The subject session. Must not be
	 *                       {@code null}.
	 * @param clientID       The client ID. Must not be {@code null}.
	 * @param consent        The consent. Must not be {@code null}.
	 * @param claimsLocale   The preferred claims locales,
	 *                       {@code null} if not specified.
	 * @param claimsTransport The preferred claims transport. Must not be
	 *                        {@code null}.
	 */
	public DirectAuthorizationRequest(final SubjectSession subjectSession,
					  final ClientID clientID,
					  final Consent consent,
					  @Nullable final List<LangTag> claimsLocale,
					  final ClaimsTransport claimsTransport) {
		
		super(consent.getScope(),
			consent.getAudienceList(),
			consent.getClaimsSpec(),
			consent.isLongLived(),
			consent.getImpersonatedSubject(),
			consent.getIDTokenSpec(),
			consent.getRefreshTokenSpec(),
			consent.getAccessTokenSpec(),
			consent.getData()
		);

		if (subjectSession == null) {
			throw new IllegalArgumentException("The subject session must not be null");
		}
		this.subjectSession = subjectSession;
		
		this.subject = null;
		this.subjectSID = null;
		
		if (clientID == null) {
			throw new IllegalArgumentException("The client ID must not be null");
		}
		this.clientID = clientID;

		// The transport is checked even though it is only passed on, so a null cannot reach
		// ClaimsSpec.
		if (claimsTransport == null) {
			throw new IllegalArgumentException("The claims transport must not be null");
		}
		
		this.claimsSpec = new ClaimsSpec(
			consent.getClaimsSpec().getNames(),
			claimsLocale,
			consent.getClaimsSpec().getData(),
			consent.getClaimsSpec().getPresetIDTokenClaims(),
			consent.getClaimsSpec().getPresetUserInfoClaims(),
			claimsTransport);
	}


	/**
	 * Creates a new stored direct authorisation request for the
	 * specified authenticated subject.
	 *
	 * @param subjectSID      The subject session ID. Must not be
	 *                        {@code null}.
	 * @param clientID        The client ID. Must not be {@code null}.
	 * @param consent         The consent. Must not be {@code null}.
	 * @param claimsLocale    The preferred claims locales,
	 *                        {@code null} if not specified.
	 * @param claimsTransport The preferred claims transport. Must not be
	 *                        {@code null}.
	 */
	public DirectAuthorizationRequest(final SID subjectSID,
					  final ClientID clientID,
					  final Consent consent,
					  @Nullable final List<LangTag> claimsLocale,
					  final ClaimsTransport claimsTransport) {

		super(consent.getScope(),
			consent.getAudienceList(),
			consent.getClaimsSpec(),
			consent.isLongLived(),
			consent.getImpersonatedSubject(),
			consent.getIDTokenSpec(),
			consent.getRefreshTokenSpec(),
			consent.getAccessTokenSpec(),
			consent.getData()
		);

		if (subjectSID == null) {
			throw new IllegalArgumentException("The subject session ID must not be null");
		}
		this.subjectSID = subjectSID;

		this.subject = null;
		this.subjectSession = null;

		if (clientID == null) {
			throw new IllegalArgumentException("The client ID must not be null");
		}
		this.clientID = clientID;

		if (claimsTransport == null) {
			throw new IllegalArgumentException("The claims transport must not be null");
		}

		this.claimsSpec = new ClaimsSpec(
			consent.getClaimsSpec().getNames(),
			claimsLocale,
			consent.getClaimsSpec().getData(),
			consent.getClaimsSpec().getPresetIDTokenClaims(),
			consent.getClaimsSpec().getPresetUserInfoClaims(),
			claimsTransport);
	}


	/**
	 * Gets the subject.
	 *
	 * @return The subject; {@code null} if not set.
	 */
	public Subject getSubject() {
		return subject;
	}
	

	/**
	 * Gets the subject session.
	 *
	 * @return The subject session; {@code null} if not set.
	 */
	public SubjectSession getSubjectSession() {
		return subjectSession;
	}


	/**
	 * Gets the subject session ID.
	 *
	 * @return The ID, {@code null} if not set.
	 */
	public SID getSubjectSID() {
		return subjectSID;
	}
	
	
	/**
	 * Returns {@code true} if this direct authorisation request is for an
	 * OpenID Connect ID token being issued.
	 *
	 * @return {@code true} if this is for an ID token request, else
	 *         {@code false}.
	 */
	public boolean isForIDToken() {
		
		// A plain subject, with no session or session ID, is taken as an access-token-only request
		// with no ID token.
		return subjectSession != null || subjectSID != null;
	}
	

	/**
	 * Gets the client ID.
	 *
	 * @return The client ID.
	 */
	public ClientID getClientID() {
		return clientID;
	}
	
	
	/**
	 * Gets the resolved OpenID Connect claims by combining scope values
	 * and explicitly requested claims.
	 *
	 * @return The resolved claims set.
	 */
	public Set<String> getResolvedClaims() {
		
		Set<String> claims = new HashSet<>();
		
		// A null scope yields an empty set, and in that case requested claim names are not added
		// either.
		if (getScope() == null) {
			return claims;
		}
		
		// Each standard OIDC scope adds its claim set; the HashSet merges claims shared between
		// scopes or named explicitly.
		if (getScope().contains(OIDCScopeValue.EMAIL)) {
			claims.addAll(OIDCScopeValue.EMAIL.getClaimNames());
		}
		
		if (getScope().contains(OIDCScopeValue.PROFILE)) {
			claims.addAll(OIDCScopeValue.PROFILE.getClaimNames());
		}
		
		if (getScope().contains(OIDCScopeValue.PHONE)) {
			claims.addAll(OIDCScopeValue.PHONE.getClaimNames());
		}
		
		if (getScope().contains(OIDCScopeValue.ADDRESS)) {
			claims.addAll(OIDCScopeValue.ADDRESS.getClaimNames());
		}
		
		// Optional requested claims
		if (CollectionUtils.isNotEmpty(getClaimsSpec().getNames())) {
			claims.addAll(getClaimsSpec().getNames());
		}
		
		return claims;
	}
	
	
	/**
	 * Gets the claims spec.
	 *
	 * @return The claims spec.
	 */
	@Override
	public ClaimsSpec getClaimsSpec() {
		return claimsSpec;
	}
	
	
	@Override
	public JSONObject toJSONObject() {
		
		JSONObject o = super.toJSONObject();

		// The claims spec members are merged flat into the same object, so their keys must not
		// clash with client_id, sub, sub_session or sub_sid.
		o.put("client_id", clientID.getValue());
		
		// The if-else order decides which key is written and matches the one-of-three rule the
		// constructors set.
		if (subject != null) {
			o.put("sub", subject.getValue());
		} else if (subjectSession != null) {
			o.put("sub_session", subjectSession.toJSONObject());
		} else if (subjectSID != null) {
			o.put("sub_sid", subjectSID.toString());
		}
		
		o.putAll(claimsSpec.toJSONObject());
		
		return o;
	}
	
	
	/**
	 * Parses a stored direct authorisation request from the specified JSON
	 * object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The stored direct authorisation request.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static DirectAuthorizationRequest parse(final JSONObject jsonObject)
		throws ParseException {
		
		// Defaults are filled into a shallow copy so the top level of the caller's object is not
		// altered; a nested refresh_token object is still changed in place.
		JSONObject o = new JSONObject(jsonObject);
		
		if (! o.containsKey("long_lived")) {
			// long_lived and refresh_token.issue default to false so that older stored records
			// without them still parse through Consent.parse.
			o.put("long_lived", false);
		}
		
		JSONObject refreshTokenSpec;
		
		if (o.containsKey("refresh_token")) {
			refreshTokenSpec = JSONObjectUtils.getJSONObject(o, "refresh_token");
		} else {
			refreshTokenSpec = new JSONObject();
			o.put("refresh_token", refreshTokenSpec);
		}
		
		if (! refreshTokenSpec.containsKey("issue")) {
			refreshTokenSpec.put("issue", false);
		}
		
		// Parse the grant
		Consent consent = Consent.parse(o);
		
		ClientID clientID = new ClientID(JSONObjectUtils.getString(o, "client_id"));
		
		// A refresh token needs a persisted authorisation; a short-lived one with issue=true is
		// rejected as invalid_request.
		if (! consent.isLongLived() && consent.getRefreshTokenSpec().issue()) {
			// Refresh token issuance requires long-lived authorisation
			String msg = "Refresh token issue requires the authorization to be persisted with long_lived=true";
			throw new ParseException(msg, OAuth2Error.INVALID_REQUEST.appendDescription(": " + msg));
		}

		// Parsed from the original object; the claims spec members are not touched by the defaults
		// added to the copy.
		ClaimsSpec claimsSpec = ClaimsSpec.parse(jsonObject);
		
		// Keys are checked in the same priority order as toJSONObject; sub_session is the fallback
		// and getJSONObject throws a ParseException if it is also absent.
		if (JSONObjectUtils.containsKey(o, "sub")) {
			Subject sub = new Subject(JSONObjectUtils.getString(o, "sub"));
			// The plain-subject constructor takes no transport, so any stored transport is dropped
			// and USERINFO is used.
			return new DirectAuthorizationRequest(sub, clientID, consent, claimsSpec.getLocales());
		} else if (JSONObjectUtils.containsKey(o, "sub_sid")) {
			SID sid = new SID(JSONObjectUtils.getString(o, "sub_sid"));
			return new DirectAuthorizationRequest(sid, clientID, consent, claimsSpec.getLocales(), claimsSpec.getTransport());
		} else {
			SubjectSession subjectSession = SubjectSession.parse(JSONObjectUtils.getJSONObject(o, "sub_session"));
			return new DirectAuthorizationRequest(subjectSession, clientID, consent, claimsSpec.getLocales(), claimsSpec.getTransport());
		}
	}
	
	
	/**
	 * Parses a direct authorisation request from the specified JSON string.
	 *
	 * @param jsonObjectString The JSON object string. Must not be
	 *                         {@code null}.
	 *
	 * @return The direct authorisation request.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static DirectAuthorizationRequest parse(final String jsonObjectString)
		throws ParseException {
		
		return parse(JSONObjectUtils.parse(jsonObjectString));
	}
}
