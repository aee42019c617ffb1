/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.claims;


import java.util.Date;
import java.util.List;

import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.oauth2.sdk.id.Subject;


/**
 * Logout token claims set (OpenID Connect Back-Channel Logout 1.0, section
 * 2.4): {@code iss}, {@code aud}, {@code iat}, {@code exp}, {@code jti},
 * {@code events}, and {@code sub} and / or {@code sid}.
 */
public class LogoutTokenClaimsSet extends ClaimsSet {


	/**
	 * The event type URI of a back-channel logout.
	 */
	public static final String EVENT_TYPE = "http://schemas.openid.net/event/backchannel-logout";


	/**
	 * Creates a new logout token claims set.
	 *
	 * @param iss The issuer. Must not be {@code null}.
	 * @param sub The subject, {@code null} if a session ID is given.
	 * @param aud The audience. Must not be {@code null}.
	 * @param iat The issue time. Must not be {@code null}.
	 * @param exp The expiration time, {@code null} if not specified.
	 * @param jti The JWT ID. Must not be {@code null}.
	 * @param sid The session ID, {@code null} if a subject is given.
	 */
	public LogoutTokenClaimsSet(final Issuer iss,
				    final Subject sub,
				    final List<Audience> aud,
				    final Date iat,
				    final Date exp,
				    final JWTID jti,
				    final SessionID sid) {

		if (sub == null && sid == null) {
			throw new IllegalArgumentException("Either the subject or the session ID must be set");
		}

		setClaim("iss", iss.getValue());
		if (sub != null) {
			setClaim("sub", sub.getValue());
		}
		setAudience(aud);
		setClaim("iat", iat);
		setClaim("exp", exp);
		setClaim("jti", jti.getValue());
		JSONObject events = new JSONObject();
		events.put(EVENT_TYPE, new JSONObject());
		setClaim("events", events);
		if (sid != null) {
			setClaim("sid", sid.getValue());
		}
	}
}
