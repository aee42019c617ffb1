package com.nimbusds.authzstore;


import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.pkce.CodeChallenge;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.openid.connect.sdk.SubjectType;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Authorisation of a client by a subject (end-user): the granted scope and
 * claims and how the tokens are to be issued. Mutable; kept in the
 * authorisation store as JSON.
 */
public class Authorization implements AuthorizationRecord {


	/**
	 * The subject.
	 */
	private final Subject subject;


	/**
	 * The client ID.
	 */
	private final ClientID clientID;


	/**
	 * The actor, {@code null} if none.
	 */
	private @Nullable Actor actor;


	/**
	 * The issuer, {@code null} if not set.
	 */
	private @Nullable Issuer issuer;


	/**
	 * The issue time, {@code null} if not set.
	 */
	private @Nullable Instant issueDate;


	/**
	 * The authorised scope, {@code null} if none.
	 */
	private @Nullable Scope scope;


	/**
	 * The saved scope, {@code null} if none.
	 */
	private @Nullable Scope savedScope;


	/**
	 * The authorised claim names, {@code null} if none.
	 */
	private @Nullable Set<String> claimNames;


	/**
	 * The saved claim names, {@code null} if none.
	 */
	private @Nullable Set<String> savedClaimNames;


	/**
	 * The claims locales, {@code null} if none.
	 */
	private @Nullable List<LangTag> claimsLocales;


	/**
	 * The claims meta-data, {@code null} if none.
	 */
	private @Nullable JSONObject claimsData;


	/**
	 * The preset UserInfo claims, {@code null} if none.
	 */
	private @Nullable JSONObject presetUserInfoClaims;


	/**
	 * The additional data, {@code null} if none.
	 */
	private @Nullable JSONObject data;


	/**
	 * The redirection URI, {@code null} if none.
	 */
	private @Nullable URI redirectionURI;


	/**
	 * The PKCE code challenge, {@code null} if none.
	 */
	private @Nullable CodeChallenge codeChallenge;


	/**
	 * The PKCE code challenge method, {@code null} if none.
	 */
	private @Nullable CodeChallengeMethod codeChallengeMethod;


	/**
	 * The DPoP JWK thumbprint confirmation, {@code null} if none.
	 */
	private @Nullable JWKThumbprintConfirmation dPoPJKT;


	/**
	 * The long-lived flag.
	 */
	private boolean longLived = false;


	/**
	 * The refresh token issue flag.
	 */
	private boolean issuesRefreshToken = false;


	/**
	 * The refresh token lifetime, empty for the default.
	 */
	private Optional<Long> rtLifetime = Optional.empty();


	/**
	 * The refresh token maximum idle time, zero for none.
	 */
	private long rtMaxIdle = 0L;


	/**
	 * The refresh token rotation, empty for the default.
	 */
	private Optional<Boolean> rotatesRefreshToken = Optional.empty();


	/**
	 * The ID token refresh flag.
	 */
	private boolean allowsIDTokenRefresh = false;


	/**
	 * The access token lifetime, zero for the default.
	 */
	private long atLifetime = 0L;


	/**
	 * The access token encoding.
	 */
	private TokenEncoding atEncoding = TokenEncoding.SELF_CONTAINED;


	/**
	 * The access token JWS algorithm, {@code null} for the default.
	 */
	private @Nullable JWSAlgorithm atJWSAlg;


	/**
	 * The access token encryption flag.
	 */
	private boolean atEncrypt = false;


	/**
	 * The access token subject type.
	 */
	private SubjectType atSubjectType = SubjectType.PUBLIC;


	/**
	 * The access token audience, {@code null} if none.
	 */
	private @Nullable List<Audience> audienceList;


	/**
	 * The subject session key, {@code null} if none.
	 */
	private @Nullable Base64URL subjectSIDKey;


	/**
	 * The serialised ID token, {@code null} if none.
	 */
	private @Nullable String idTokenString;


	/**
	 * The ID token claims spec, {@code null} if none.
	 */
	private @Nullable IDTokenClaimsSpec idTokenClaimsSpec;


	/**
	 * Creates a new authorisation.
	 *
	 * @param subject  The subject. Must not be {@code null}.
	 * @param clientID The client ID. Must not be {@code null}.
	 */
	public Authorization(final Subject subject, final ClientID clientID) {
		// Subject and client ID identify the authorisation. They are final, never null and have no
		// setters, so a different subject or client needs a new Authorization.
		this.subject = Objects.requireNonNull(subject);
		this.clientID = Objects.requireNonNull(clientID);
	}


	/**
	 * Creates a new authorisation as a copy of the specified record.
	 *
	 * @param record The authorisation record. Must not be {@code null}.
	 */
	public Authorization(final AuthorizationRecord record) {
		// The delegated constructor rejects a null subject or client ID before any other getter is
		// called. Each field takes whatever the record's getter returns. When the source is an
		// Authorization, the scope and both claim-name sets arrive as fresh copies, while the JSON
		// objects, lists and other values are the same instances as in the source.
		this(record.getSubject(), record.getClientID());
		actor = record.getActor();
		issuer = record.getIssuer();
		issueDate = record.getIssueDate();
		scope = record.getScope();
		savedScope = record.getSavedScope();
		claimNames = record.getClaimNames();
		savedClaimNames = record.getSavedClaimNames();
		claimsLocales = record.getClaimsLocales();
		claimsData = record.getClaimsData();
		presetUserInfoClaims = record.getPresetUserInfoClaims();
		data = record.getData();
		redirectionURI = record.getRedirectionURI();
		codeChallenge = record.getCodeChallenge();
		codeChallengeMethod = record.getCodeChallengeMethod();
		dPoPJKT = record.getDPoPJWKThumbprintConfirmation();
		longLived = record.isLongLived();
		issuesRefreshToken = record.issuesRefreshToken();
		rtLifetime = record.getRefreshTokenLifetime();
		rtMaxIdle = record.getRefreshTokenMaxIdle();
		rotatesRefreshToken = record.getRotatesRefreshToken();
		allowsIDTokenRefresh = record.allowsIDTokenRefresh();
		atLifetime = record.getAccessTokenLifetime();
		atEncoding = record.getAccessTokenEncoding();
		atJWSAlg = record.getAccessTokenJWSAlg();
		atEncrypt = record.issuesEncryptedAccessToken();
		atSubjectType = record.getAccessTokenSubjectType();
		audienceList = record.getAudienceList();
		subjectSIDKey = record.getSubjectSIDKey();
		idTokenString = record.getIDTokenString();
		idTokenClaimsSpec = record.getIDTokenClaimsSpec();
	}


	@Override
	public Subject getSubject() {
		return subject;
	}


	@Override
	public ClientID getClientID() {
		return clientID;
	}


	@Override
	public @Nullable Actor getActor() {
		return actor;
	}


	/**
	 * Sets the actor.
	 *
	 * @param actor The actor.
	 */
	public void setActor(final @Nullable Actor actor) {
		this.actor = actor;
	}


	@Override
	public @Nullable Issuer getIssuer() {
		return issuer;
	}


	/**
	 * Sets the issuer.
	 *
	 * @param issuer The issuer.
	 */
	public void setIssuer(final @Nullable Issuer issuer) {
		this.issuer = issuer;
	}


	@Override
	public @Nullable Instant getIssueDate() {
		return issueDate;
	}


	/**
	 * Sets the issue time.
	 *
	 * @param issueDate The issue time.
	 */
	public void setIssueDate(final @Nullable Instant issueDate) {
		this.issueDate = issueDate;
	}


	@Override
	public @Nullable Scope getScope() {
		// Callers get their own Scope and can't change the stored one through it. The setter keeps
		// the caller's instance as given, so later changes the caller makes to that instance do
		// show here.
		return scope != null ? new Scope(scope) : null;
	}


	/**
	 * Sets the authorised scope.
	 *
	 * @param scope The scope.
	 */
	public void setScope(final @Nullable Scope scope) {
		this.scope = scope;
	}


	@Override
	public @Nullable Scope getSavedScope() {
		return savedScope != null ? new Scope(savedScope) : null;
	}


	/**
	 * Sets the saved scope.
	 *
	 * @param savedScope The saved scope.
	 */
	public void setSavedScope(final @Nullable Scope savedScope) {
		this.savedScope = savedScope;
	}


	@Override
	public @Nullable Set<String> getClaimNames() {
		// The LinkedHashSet copy keeps the iteration order of the stored set. That is also the
		// order toJSONObject writes to "claims".
		return claimNames != null ? new LinkedHashSet<>(claimNames) : null;
	}


	/**
	 * Sets the authorised claim names.
	 *
	 * @param claimNames The claim names.
	 */
	public void setClaimNames(final @Nullable Set<String> claimNames) {
		this.claimNames = claimNames;
	}


	@Override
	public @Nullable Set<String> getSavedClaimNames() {
		return savedClaimNames != null ? new LinkedHashSet<>(savedClaimNames) : null;
	}


	/**
	 * Sets the saved claim names.
	 *
	 * @param savedClaimNames The saved claim names.
	 */
	public void setSavedClaimNames(final @Nullable Set<String> savedClaimNames) {
		this.savedClaimNames = savedClaimNames;
	}


	@Override
	public @Nullable List<LangTag> getClaimsLocales() {
		return claimsLocales;
	}


	/**
	 * Sets the claims locales.
	 *
	 * @param claimsLocales The locales.
	 */
	public void setClaimsLocales(final @Nullable List<LangTag> claimsLocales) {
		this.claimsLocales = claimsLocales;
	}


	@Override
	public @Nullable JSONObject getClaimsData() {
		return claimsData;
	}


	/**
	 * Sets the claims meta-data.
	 *
	 * @param claimsData The claims meta-data.
	 */
	public void setClaimsData(final @Nullable JSONObject claimsData) {
		this.claimsData = claimsData;
	}


	@Override
	public @Nullable JSONObject getPresetUserInfoClaims() {
		return presetUserInfoClaims;
	}


	/**
	 * Sets the preset UserInfo claims.
	 *
	 * @param presetUserInfoClaims The preset claims.
	 */
	public void setPresetUserInfoClaims(final @Nullable JSONObject presetUserInfoClaims) {
		this.presetUserInfoClaims = presetUserInfoClaims;
	}


	@Override
	public @Nullable JSONObject getData() {
		return data;
	}


	/**
	 * Sets the additional data.
	 *
	 * @param data The data.
	 */
	public void setData(final @Nullable JSONObject data) {
		this.data = data;
	}


	@Override
	public @Nullable URI getRedirectionURI() {
		return redirectionURI;
	}


	/**
	 * Sets the redirection URI.
	 *
	 * @param redirectionURI The redirection URI.
	 */
	public void setRedirectionURI(final @Nullable URI redirectionURI) {
		this.redirectionURI = redirectionURI;
	}


	@Override
	public @Nullable CodeChallenge getCodeChallenge() {
		return codeChallenge;
	}


	/**
	 * Sets the PKCE code challenge.
	 *
	 * @param codeChallenge The code challenge.
	 */
	public void setCodeChallenge(final @Nullable CodeChallenge codeChallenge) {
		this.codeChallenge = codeChallenge;
	}


	@Override
	public @Nullable CodeChallengeMethod getCodeChallengeMethod() {
		return codeChallengeMethod;
	}


	/**
	 * Sets the PKCE code challenge method.
	 *
	 * @param codeChallengeMethod The method.
	 */
	public void setCodeChallengeMethod(final @Nullable CodeChallengeMethod codeChallengeMethod) {
		this.codeChallengeMethod = codeChallengeMethod;
	}


	@Override
	public @Nullable JWKThumbprintConfirmation getDPoPJWKThumbprintConfirmation() {
		return dPoPJKT;
	}


	/**
	 * Sets the DPoP JWK thumbprint confirmation.
	 *
	 * @param dPoPJKT The confirmation.
	 */
	public void setDPoPJWKThumbprintConfirmation(final @Nullable JWKThumbprintConfirmation dPoPJKT) {
		this.dPoPJKT = dPoPJKT;
	}


	@Override
	public boolean isLongLived() {
		return longLived;
	}


	/**
	 * Sets the long-lived flag.
	 *
	 * @param longLived The long-lived flag.
	 */
	public void setLongLived(final boolean longLived) {
		this.longLived = longLived;
	}


	@Override
	public boolean issuesRefreshToken() {
		return issuesRefreshToken;
	}


	/**
	 * Sets the refresh token issue flag.
	 *
	 * @param issuesRefreshToken The issue flag.
	 */
	public void setIssuesRefreshToken(final boolean issuesRefreshToken) {
		this.issuesRefreshToken = issuesRefreshToken;
	}


	@Override
	public Optional<Long> getRefreshTokenLifetime() {
		return rtLifetime;
	}


	/**
	 * Sets the refresh token lifetime.
	 *
	 * @param rtLifetime The lifetime, empty for the default.
	 */
	public void setRefreshTokenLifetime(final Optional<Long> rtLifetime) {
		// A null Optional becomes empty, so toJSONObject can call ifPresent without a null check.
		this.rtLifetime = rtLifetime != null ? rtLifetime : Optional.empty();
	}


	/**
	 * Sets the refresh token lifetime.
	 *
	 * @param rtLifetime The lifetime in seconds, zero or negative for
	 *                   the default.
	 */
	public void setRefreshTokenLifetime(final long rtLifetime) {
		// Zero or a negative value stays a present value and is written to JSON. Only an empty
		// Optional leaves "rt_lifetime" out: setRefreshTokenLifetime(0) stores Optional.of(0L),
		// not empty.
		this.rtLifetime = Optional.of(rtLifetime);
	}


	@Override
	public long getRefreshTokenMaxIdle() {
		return rtMaxIdle;
	}


	/**
	 * Sets the refresh token maximum idle time.
	 *
	 * @param rtMaxIdle The maximum idle time in seconds, zero for none.
	 */
	public void setRefreshTokenMaxIdle(final long rtMaxIdle) {
		this.rtMaxIdle = rtMaxIdle;
	}


	@Override
	public Optional<Boolean> getRotatesRefreshToken() {
		return rotatesRefreshToken;
	}


	/**
	 * Sets the refresh token rotation.
	 *
	 * @param rotatesRefreshToken The rotation, empty for the default.
	 */
	public void setRotatesRefreshToken(final Optional<Boolean> rotatesRefreshToken) {
		// A null Optional becomes empty, so toJSONObject can call ifPresent without a null check.
		this.rotatesRefreshToken = rotatesRefreshToken != null ? rotatesRefreshToken : Optional.empty();
	}


	@Override
	public boolean allowsIDTokenRefresh() {
		return allowsIDTokenRefresh;
	}


	/**
	 * Sets the ID token refresh flag.
	 *
	 * @param allowsIDTokenRefresh The refresh flag.
	 */
	public void setAllowsIDTokenRefresh(final boolean allowsIDTokenRefresh) {
		this.allowsIDTokenRefresh = allowsIDTokenRefresh;
	}


	@Override
	public long getAccessTokenLifetime() {
		return atLifetime;
	}


	/**
	 * Sets the access token lifetime.
	 *
	 * @param atLifetime The lifetime in seconds, zero for the default.
	 */
	public void setAccessTokenLifetime(final long atLifetime) {
		this.atLifetime = atLifetime;
	}


	@Override
	public TokenEncoding getAccessTokenEncoding() {
		return atEncoding;
	}


	/**
	 * Sets the access token encoding.
	 *
	 * @param atEncoding The encoding, {@code null} for self-contained.
	 */
	public void setAccessTokenEncoding(final @Nullable TokenEncoding atEncoding) {
		// Keeps the field non-null, so toJSONObject can call name() without a check. It also gives
		// a record without "at_encoding" the SELF_CONTAINED default when parse passes null.
		this.atEncoding = atEncoding != null ? atEncoding : TokenEncoding.SELF_CONTAINED;
	}


	@Override
	public @Nullable JWSAlgorithm getAccessTokenJWSAlg() {
		return atJWSAlg;
	}


	/**
	 * Sets the access token JWS algorithm.
	 *
	 * @param atJWSAlg The JWS algorithm.
	 */
	public void setAccessTokenJWSAlg(final @Nullable JWSAlgorithm atJWSAlg) {
		this.atJWSAlg = atJWSAlg;
	}


	@Override
	public boolean issuesEncryptedAccessToken() {
		return atEncrypt;
	}


	/**
	 * Sets the access token encryption flag.
	 *
	 * @param atEncrypt The encryption flag.
	 */
	public void setIssuesEncryptedAccessToken(final boolean atEncrypt) {
		this.atEncrypt = atEncrypt;
	}


	@Override
	public SubjectType getAccessTokenSubjectType() {
		return atSubjectType;
	}


	/**
	 * Sets the access token subject type.
	 *
	 * @param atSubjectType The subject type, {@code null} for public.
	 */
	public void setAccessTokenSubjectType(final @Nullable SubjectType atSubjectType) {
		// Keeps the field non-null, so toJSONObject can call name() without a check. It also gives
		// a record without "at_sub_type" the PUBLIC default when parse passes null.
		this.atSubjectType = atSubjectType != null ? atSubjectType : SubjectType.PUBLIC;
	}


	@Override
	public @Nullable List<Audience> getAudienceList() {
		return audienceList;
	}


	/**
	 * Sets the access token audience.
	 *
	 * @param audienceList The audience.
	 */
	public void setAudienceList(final @Nullable List<Audience> audienceList) {
		this.audienceList = audienceList;
	}


	@Override
	public @Nullable Base64URL getSubjectSIDKey() {
		return subjectSIDKey;
	}


	/**
	 * Sets the subject session key.
	 *
	 * @param subjectSIDKey The session key.
	 */
	public void setSubjectSIDKey(final @Nullable Base64URL subjectSIDKey) {
		this.subjectSIDKey = subjectSIDKey;
	}


	@Override
	public @Nullable String getIDTokenString() {
		return idTokenString;
	}


	/**
	 * Sets the serialised ID token.
	 *
	 * @param idTokenString The ID token.
	 */
	public void setIDTokenString(final @Nullable String idTokenString) {
		this.idTokenString = idTokenString;
	}


	@Override
	public @Nullable IDTokenClaimsSpec getIDTokenClaimsSpec() {
		return idTokenClaimsSpec;
	}


	/**
	 * Sets the ID token claims spec.
	 *
	 * @param idTokenClaimsSpec The claims spec.
	 */
	public void setIDTokenClaimsSpec(final @Nullable IDTokenClaimsSpec idTokenClaimsSpec) {
		this.idTokenClaimsSpec = idTokenClaimsSpec;
	}


	/**
	 * Returns a JSON object representation of the authorisation.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {

		// The member names written here are the stored format and must match the names parse
		// reads. A member renamed on one side only is read back as absent and gets its default.
		JSONObject o = new JSONObject();
		o.put("sub", subject.getValue());
		o.put("client_id", clientID.getValue());
		if (actor != null) {
			o.put("act", actor.toJSONObject());
		}
		if (issuer != null) {
			o.put("iss", issuer.getValue());
		}
		if (issueDate != null) {
			// Stored as epoch milliseconds, so sub-millisecond precision is lost. An instant 1500
			// microseconds after the epoch is written as 1 and parses back as 1 ms.
			o.put("iat", issueDate.toEpochMilli());
		}
		if (scope != null) {
			// Written as a JSON array of strings, which parse reads back through getStringList and
			// Scope.parse.
			o.put("scope", scope.toStringList());
		}
		if (savedScope != null) {
			o.put("saved_scope", savedScope.toStringList());
		}
		if (claimNames != null) {
			o.put("claims", new ArrayList<>(claimNames));
		}
		if (savedClaimNames != null) {
			o.put("saved_claims", new ArrayList<>(savedClaimNames));
		}
		if (claimsLocales != null) {
			// Read back with LangTagUtils.parseLangTagList. One tag that doesn't parse makes the
			// whole record fail with ParseException.
			o.put("claims_locales", LangTagUtils.toStringList(claimsLocales));
		}
		// The JSON objects themselves go into the output, not copies, so the returned object and
		// this authorisation share them.
		putIfNotNull(o, "claims_data", claimsData);
		putIfNotNull(o, "preset_userinfo", presetUserInfoClaims);
		putIfNotNull(o, "data", data);
		if (redirectionURI != null) {
			o.put("redirect_uri", redirectionURI.toString());
		}
		if (codeChallenge != null) {
			o.put("code_challenge", codeChallenge.getValue());
		}
		if (codeChallengeMethod != null) {
			o.put("code_challenge_method", codeChallengeMethod.getValue());
		}
		if (dPoPJKT != null) {
			// Written as the Base64URL text of the thumbprint, which parse wraps back into a
			// Base64URL.
			o.put("dpop_jkt", dPoPJKT.getValue().toString());
		}
		// The flags, "rt_max_idle" and "at_lifetime" are always written, even at their defaults.
		// The nullable members are written only when set.
		o.put("long_lived", longLived);
		o.put("issue_rt", issuesRefreshToken);
		// An empty lifetime or rotation is left out entirely. Parse reads that absence back as
		// empty, so writing a default value here would lose the difference between "unset" and an
		// explicit value.
		rtLifetime.ifPresent(v -> o.put("rt_lifetime", v));
		o.put("rt_max_idle", rtMaxIdle);
		rotatesRefreshToken.ifPresent(v -> o.put("rt_rotate", v));
		o.put("id_token_refresh", allowsIDTokenRefresh);
		o.put("at_lifetime", atLifetime);
		// The enum constant name is read back with valueOf. A name that valueOf doesn't recognise
		// makes parse fail, and the same holds for "at_sub_type".
		o.put("at_encoding", atEncoding.name());
		if (atJWSAlg != null) {
			o.put("at_jws_alg", atJWSAlg.getName());
		}
		o.put("at_encrypt", atEncrypt);
		o.put("at_sub_type", atSubjectType.name());
		if (audienceList != null) {
			o.put("aud", Audience.toStringList(audienceList));
		}
		if (subjectSIDKey != null) {
			o.put("sid_key", subjectSIDKey.toString());
		}
		putIfNotNull(o, "id_token", idTokenString);
		if (idTokenClaimsSpec != null) {
			o.put("id_token_spec", idTokenClaimsSpec.toJSONObject());
		}
		return o;
	}


	/**
	 * Puts the specified member if not {@code null}.
	 */
	private static void putIfNotNull(final JSONObject o, final String name, final @Nullable Object value) {
		if (value != null) {
			o.put(name, value);
		}
	}


	/**
	 * Returns the string member, {@code null} if missing.
	 */
	private static @Nullable String getString(final JSONObject o, final String name) {
		// Any non-null value is converted with toString. A number 123 under "sub" therefore reads
		// as "123" instead of failing.
		Object value = o.get(name);
		return value != null ? value.toString() : null;
	}


	/**
	 * Returns the string list member, {@code null} if missing.
	 */
	private static @Nullable List<String> getStringList(final JSONObject o, final String name)
		throws ParseException {

		Object value = o.get(name);
		if (value == null) {
			return null;
		}
		// Only a JSON array is accepted. Its elements are converted with toString, so [1, "a"]
		// reads as ["1", "a"].
		if (! (value instanceof List<?> list)) {
			throw new ParseException("Invalid authorization member: " + name);
		}
		List<String> strings = new ArrayList<>();
		for (Object item: list) {
			strings.add(item.toString());
		}
		return strings;
	}


	/**
	 * Returns the JSON object member, {@code null} if missing.
	 */
	private static @Nullable JSONObject getJSONObject(final JSONObject o, final String name)
		throws ParseException {

		Object value = o.get(name);
		if (value == null) {
			return null;
		}
		// A member that is present but not an object fails the parse rather than being ignored.
		if (! (value instanceof JSONObject)) {
			throw new ParseException("Invalid authorization member: " + name);
		}
		return (JSONObject) value;
	}


	/**
	 * Returns the number member, {@code null} if missing.
	 */
	private static @Nullable Long getLong(final JSONObject o, final String name)
		throws ParseException {

		Object value = o.get(name);
		if (value == null) {
			return null;
		}
		if (! (value instanceof Number)) {
			throw new ParseException("Invalid authorization member: " + name);
		}
		// longValue truncates fractional numbers, so 1.9 reads as 1.
		return ((Number) value).longValue();
	}


	/**
	 * Returns the boolean member, {@code false} if missing.
	 */
	private static boolean getBoolean(final JSONObject o, final String name) {
		// Only a Boolean true counts. A missing member, null, the string "true" or any other value
		// reads as false.
		return Boolean.TRUE.equals(o.get(name));
	}


	/**
	 * Parses an authorisation from the specified JSON object.
	 *
	 * @param o The JSON object. Must not be {@code null}.
	 *
	 * @return The authorisation.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static Authorization parse(final JSONObject o)
		throws ParseException {

		String sub = getString(o, "sub");
		String clientID = getString(o, "client_id");
		// Checked here because the constructor throws NullPointerException, not ParseException, on
		// a null subject or client ID.
		if (sub == null || clientID == null) {
			throw new ParseException("Missing authorization subject or client_id");
		}

		Authorization authz = new Authorization(new Subject(sub), new ClientID(clientID));

		// Checked exceptions from the URI and language tag parsers, and IllegalArgumentException
		// (for example from valueOf), become ParseException below. A ParseException from the
		// member getters or the nested parsers passes through unchanged.
		try {
			JSONObject act = getJSONObject(o, "act");
			if (act != null) {
				authz.setActor(Actor.parse(act));
			}
			String iss = getString(o, "iss");
			authz.setIssuer(iss != null ? new Issuer(iss) : null);
			Long iat = getLong(o, "iat");
			authz.setIssueDate(iat != null ? Instant.ofEpochMilli(iat) : null);
			List<String> list = getStringList(o, "scope");
			authz.setScope(list != null ? Scope.parse(list) : null);
			list = getStringList(o, "saved_scope");
			authz.setSavedScope(list != null ? Scope.parse(list) : null);
			list = getStringList(o, "claims");
			authz.setClaimNames(list != null ? new LinkedHashSet<>(list) : null);
			list = getStringList(o, "saved_claims");
			authz.setSavedClaimNames(list != null ? new LinkedHashSet<>(list) : null);
			list = getStringList(o, "claims_locales");
			authz.setClaimsLocales(list != null ? LangTagUtils.parseLangTagList(list) : null);
			authz.setClaimsData(getJSONObject(o, "claims_data"));
			authz.setPresetUserInfoClaims(getJSONObject(o, "preset_userinfo"));
			authz.setData(getJSONObject(o, "data"));
			String value = getString(o, "redirect_uri");
			authz.setRedirectionURI(value != null ? new URI(value) : null);
			value = getString(o, "code_challenge");
			authz.setCodeChallenge(value != null ? CodeChallenge.parse(value) : null);
			value = getString(o, "code_challenge_method");
			authz.setCodeChallengeMethod(value != null ? CodeChallengeMethod.parse(value) : null);
			value = getString(o, "dpop_jkt");
			authz.setDPoPJWKThumbprintConfirmation(value != null ? new JWKThumbprintConfirmation(new Base64URL(value)) : null);
			authz.setLongLived(getBoolean(o, "long_lived"));
			authz.setIssuesRefreshToken(getBoolean(o, "issue_rt"));
			// ofNullable keeps a missing member empty, distinct from a stored zero.
			authz.setRefreshTokenLifetime(Optional.ofNullable(getLong(o, "rt_lifetime")));
			Long maxIdle = getLong(o, "rt_max_idle");
			// A record without "rt_max_idle" gets zero, meaning no maximum idle time.
			authz.setRefreshTokenMaxIdle(maxIdle != null ? maxIdle : 0L);
			// Presence, not value, decides whether the rotation is empty. This mirrors
			// toJSONObject, which leaves the member out only when empty.
			authz.setRotatesRefreshToken(o.get("rt_rotate") != null ? Optional.of(getBoolean(o, "rt_rotate")) : Optional.empty());
			authz.setAllowsIDTokenRefresh(getBoolean(o, "id_token_refresh"));
			Long atLifetime = getLong(o, "at_lifetime");
			authz.setAccessTokenLifetime(atLifetime != null ? atLifetime : 0L);
			value = getString(o, "at_encoding");
			// valueOf throws IllegalArgumentException on an unknown name, which the catch below
			// turns into ParseException. A missing member passes null, which the setter maps to
			// SELF_CONTAINED.
			authz.setAccessTokenEncoding(value != null ? TokenEncoding.valueOf(value) : null);
			value = getString(o, "at_jws_alg");
			authz.setAccessTokenJWSAlg(value != null ? JWSAlgorithm.parse(value) : null);
			authz.setIssuesEncryptedAccessToken(getBoolean(o, "at_encrypt"));
			value = getString(o, "at_sub_type");
			authz.setAccessTokenSubjectType(value != null ? SubjectType.valueOf(value) : null);
			list = getStringList(o, "aud");
			authz.setAudienceList(list != null ? Audience.create(list) : null);
			value = getString(o, "sid_key");
			authz.setSubjectSIDKey(value != null ? new Base64URL(value) : null);
			authz.setIDTokenString(getString(o, "id_token"));
			JSONObject spec = getJSONObject(o, "id_token_spec");
			authz.setIDTokenClaimsSpec(spec != null ? IDTokenClaimsSpec.parse(spec) : null);

		} catch (LangTagException | URISyntaxException | IllegalArgumentException e) {
			// The cause's message goes into the text and the cause is chained, so the failing
			// member can be traced.
			throw new ParseException("Invalid authorization: " + e.getMessage(), e);
		}

		return authz;
	}


	/**
	 * Parses an authorisation from the specified JSON object string.
	 *
	 * @param json The JSON object string. Must not be {@code null}.
	 *
	 * @return The authorisation.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static Authorization parse(final String json)
		throws ParseException {

		// Arrays, strings, numbers and a null result fail the instanceof check, so only a JSON
		// object reaches the object parser.
		Object o = JSONValue.parse(json);
		if (! (o instanceof JSONObject)) {
			throw new ParseException("The authorization is not a JSON object");
		}
		return parse((JSONObject) o);
	}
}
