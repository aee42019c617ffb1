package com.nimbusds.openid.connect.provider.logout.endpoint;

import com.nimbusds.common.id.SID;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.util.DateUtils;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.openid.connect.provider.ProviderException;

import java.net.URI;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Logout session. Immutable.
 */
@Immutable
public final class LogoutSession {
	
	
	/**
	 * The subject session identifier (SID), required.
	 */
	private final SID subjectSID;
	
	
	/**
	 * The logged out client, from the ID token hint, optional.
	 */
	private final @Nullable ClientID clientID;
	
	
	/**
	 * The preferred URI to redirect the logged out user to, optional.
	 */
	private final @Nullable URI postLogoutRedirectURI;
	
	
	/**
	 * The client RP state, optional.
	 */
	private final @Nullable State state;
	
	
	/**
	 * The preferred list of languages for the logout page UI, optional.
	 */
	private final @Nullable List<LangTag> uiLocales;
	
	
	/**
	 * The expiration time.
	 */
	private final Date exp;
	
	
	/**
	 * Creates a new logout session that doesn't support post-logout
	 * redirects and uses server settings per default.
	 *
	 * @param subjectSID The subject session identifier (SID). Required.
	 * @param uiLocales  The preferred list of languages for the logout
	 *                   page UI. Optional.
	 * @param exp        The expiration time. Required.
	 */
	public LogoutSession(final SID subjectSID,
			     final @Nullable List<LangTag> uiLocales,
			     final Date exp) {
		// Client ID, redirect URI and state are left null.
		this(subjectSID, null, null, null, uiLocales, exp);
	}
	
	
	/**
	 * Creates a new logout session.
	 *
	 * @param subjectSID           The subject session identifier (SID).
	 *                             Required.
	 * @param clientID             The logged out client, from the ID
	 *                             token hint. Optional.
	 * @param postLogoutRedirectURI The preferred URI to redirect the
	 *                             logged out user to. Optional.
	 * @param state                The client RP state. Optional.
	 * @param uiLocales            The preferred list of languages for
	 *                             the logout page UI. Optional.
	 * @param exp                  The expiration time. Required.
	 */
	public LogoutSession(final SID subjectSID,
			     final @Nullable ClientID clientID,
			     final @Nullable URI postLogoutRedirectURI,
			     final @Nullable State state,
			     final @Nullable List<LangTag> uiLocales,
			     final Date exp) {
		// Subject SID and expiration are required; the other fields may be null.
		if (subjectSID == null) {
			throw new IllegalArgumentException("The subject SID must not be null");
		}
		this.subjectSID = subjectSID;
		this.clientID = clientID;
		this.postLogoutRedirectURI = postLogoutRedirectURI;
		this.state = state;
		this.uiLocales = uiLocales;
		if (exp == null) {
			throw new IllegalArgumentException("The expiration must not be null");
		}
		this.exp = exp;
	}
	
	
	/**
	 * Gets the subject session identifier (SID).
	 *
	 * @return The subject session identifier (SID).
	 */
	public SID getSubjectSID() {
		return subjectSID;
	}
	
	
	/**
	 * Gets the logged out client, from the ID token hint.
	 *
	 * @return The logged out client, from the ID token hint,
	 *         {@code null} if not specified.
	 */
	public @Nullable ClientID getClientID() {
		return clientID;
	}
	
	
	/**
	 * Gets the preferred URI to redirect the logged out user to.
	 *
	 * @return The preferred URI to redirect the logged out user to,
	 *         {@code null} if not specified.
	 */
	public @Nullable URI getPostLogoutRedirectURI() {
		return postLogoutRedirectURI;
	}
	
	
	/**
	 * Gets the client RP state, to be included in the post-logout
	 * redirect.
	 *
	 * @return The state, {@code null} if not specified or not
	 *         applicable.
	 */
	public @Nullable State getState() {
		return state;
	}
	
	
	/**
	 * Returns the preferred list of languages for the logout page UI.
	 *
	 * @return The preferred list of languages for the logout page UI,
	 *         {@code null} if not specified.
	 */
	public @Nullable List<LangTag> getUILocales() {
		return uiLocales;
	}
	
	
	/**
	 * Gets the expiration time.
	 *
	 * @return The expiration time.
	 */
	public Date getExpiration() {
		return exp;
	}
	
	
	/**
	 * Returns a JSON object serialisation of this logout session.
	 *
	 * @return The JSON object serialisation.
	 */
	public JSONObject toJSONObject() {
		// Claim names are short keys that parse reads back by the same names, so both must change
		// together. Null optional fields are left out rather than written as null.
		JSONObject o = new JSONObject();
		o.put("sub_sid", subjectSID.toString());
		if (clientID != null) {
			o.put("cid", clientID.getValue());
		}
		if (postLogoutRedirectURI != null) {
			o.put("rur", postLogoutRedirectURI.toString());
		}
		if (state != null) {
			o.put("state", state.getValue());
		}
		if (uiLocales != null) {
			o.put("uil", LangTagUtils.toStringList(uiLocales));
		}
		// Written as whole seconds since the epoch, so sub-second precision is lost on a round
		// trip; e.g. an expiration 1,500 ms after the epoch is written as 1.
		o.put("exp", DateUtils.toSecondsSinceEpoch(exp));
		return o;
	}
	
	
	/**
	 * Returns a JWT claims set serialisation of this logout session.
	 *
	 * @return The JWT claims set.
	 */
	public JWTClaimsSet toJWTClaimsSet() {
		try {
			// A failed parse is wrapped in the unchecked ProviderException so callers need not
			// handle ParseException.
			return JWTClaimsSet.parse(toJSONObject());
		} catch (ParseException e) {
			throw new ProviderException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Parses a logout session from the specified JWT claims set.
	 *
	 * @param claimsSet The JWT claims set. Required.
	 *
	 * @return The logout session.
	 *
	 * @throws ParseException If the claims set representation is
	 *                        invalid.
	 */
	public static LogoutSession parse(final JWTClaimsSet claimsSet)
		throws ParseException {
		
		// A missing sub_sid or exp claim rejects the claims set; the other fields become null when
		// their claim is absent.
		if (claimsSet.getStringClaim("sub_sid") == null) {
			throw new ParseException("Missing sub_sid claim", 0);
		}
		SID subjectSID = new SID(claimsSet.getStringClaim("sub_sid"));
		
		ClientID clientID = null;
		// Presence is tested with getClaim; a present value of the wrong type makes the typed
		// getter throw ParseException.
		if (claimsSet.getClaim("cid") != null) {
			clientID = new ClientID(claimsSet.getStringClaim("cid"));
		}
		
		URI postLogoutRedirectURI = null;
		if (claimsSet.getClaim("rur") != null) {
			postLogoutRedirectURI = claimsSet.getURIClaim("rur");
		}
		
		State state = null;
		if (claimsSet.getClaim("state") != null) {
			state = new State(claimsSet.getStringClaim("state"));
		}
		
		List<LangTag> uiLocales = null;
		if (claimsSet.getClaim("uil") != null) {
			try {
				// Invalid language tags are turned into ParseException, the only checked exception
				// this method declares.
				uiLocales = LangTagUtils.parseLangTagList(claimsSet.getStringListClaim("uil"));
			} catch (LangTagException e) {
				throw new ParseException(e.getMessage(), 0);
			}
		}
		
		if (claimsSet.getExpirationTime() == null) {
			throw new ParseException("Missing exp claim", 0);
		}
		Date exp = claimsSet.getExpirationTime();
		
		return new LogoutSession(subjectSID, clientID, postLogoutRedirectURI, state, uiLocales, exp);
	}
}
