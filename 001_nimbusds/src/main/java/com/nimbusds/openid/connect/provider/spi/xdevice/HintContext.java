package com.nimbusds.openid.connect.provider.spi.xdevice;

import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSession;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSessionID;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Context of the hint of a CIBA request. For a {@code login_hint_token}
 * issued by the server, the session and the data bound to the token.
 */
public interface HintContext {


	/**
	 * Returns the ID of the subject session bound to the login hint
	 * token.
	 *
	 * @return The subject session ID, {@code null} if none.
	 */
	@Nullable SubjectSessionID getLoginHintTokenSessionID();


	/**
	 * Returns the subject session bound to the login hint token.
	 *
	 * @return The subject session, {@code null} if none.
	 */
	@Nullable SubjectSession getLoginHintTokenSession();


	/**
	 * Returns the data bound to the login hint token.
	 *
	 * @return The data, {@code null} if none.
	 */
	@Nullable JSONObject getLoginHintTokenData();
}
