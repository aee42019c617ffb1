package com.nimbusds.openid.connect.provider.authz.messages.out;

import com.nimbusds.common.id.SID;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.Display;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.op.ACRRequest;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authentication prompt.
 */
@Immutable
public final class AuthenticationPrompt extends PromptMessage {


	/**
	 * The message type constant.
	 */
	public static final String TYPE = "auth";


	/**
	 * Optional required subject.
	 */
	private final @Nullable Subject requiredSubject;


	/**
	 * Optional login hint.
	 */
	private final @Nullable String loginHint;


	/**
	 * Optional {@code acr} request.
	 */
	private final @Nullable ACRRequest acrRequest;


	/**
	 * Select account flag.
	 */
	private final boolean selectAccount;


	/**
	 * Create account flag.
	 */
	private final boolean createAccount;


	/**
	 * Creates a new authentication prompt.
	 *
	 * @param sid              The session ID associated with the
	 *                         prompt message. Must not be
	 *                         {@code null}.
	 * @param display          The display configuration. Must not be
	 *                         {@code null}.
	 * @param uiLocales        The user interface locales. May be
	 *                         {@code null}.
	 * @param impersonatedSub  The subject to impersonate, {@code null}
	 *                         for none.
	 * @param subjectSession   The subject session. Must not be {@code
	 *                         null}.
	 * @param requiredSubject  The required subject (during
	 *                         re-authentication), {@code null} if not
	 *                         specified.
	 * @param loginHint        The login hint, {@code null} if not
	 *                         specified.
	 * @param acrRequest       The {@code acr} request as specified by
	 *                         the OIDC client, {@code null} if not
	 *                         specified.
	 * @param selectAccount    {@code true} if the OP is allowed to
	 *                         present an account selection interface
	 *                         to the End-User if an existing account
	 *                         matching the login hint is not found.
	 * @param createAccount    {@code true} if the OP is allowed to
	 *                         present the account selection interface
	 *                         configured to create a new account if an
	 *                         existing account matching the login hint
	 *                         is not found.
	 * @param client           The OIDC client information, {@code null}
	 *                         if not specified.
	 * @param requestSelection The inbound request parameter handing
	 *                         policy.
	 * @param data             Optional additional data, {@code null} if
	 *                         not specified.
	 */
	public AuthenticationPrompt(final SID sid,
				    final Display display,
				    final @Nullable List<LangTag> uiLocales,
				    final @Nullable Subject impersonatedSub,
				    final Map.Entry<SID, SubjectSession> subjectSession,
				    final @Nullable Subject requiredSubject,
				    final @Nullable String loginHint,
				    final @Nullable ACRRequest acrRequest,
				    final boolean selectAccount,
				    final boolean createAccount,
				    final @Nullable OIDCClientInformation client,
				    final RequestParameterSelection requestSelection,
				    final @Nullable JSONObject data) {

		// The session, client and request selection are handed to the superclass, which also
		// serialises them; this class only adds the login and acr fields.
		super(TYPE, sid, display, uiLocales, impersonatedSub, subjectSession, client, requestSelection, data);
		this.requiredSubject = requiredSubject;
		this.loginHint = loginHint;
		this.acrRequest = acrRequest;
		this.selectAccount = selectAccount;
		this.createAccount = createAccount;
	}


	/**
	 * Gets the required subject.
	 *
	 * @return The subject, {@code null} if none.
	 */
	public @Nullable Subject getRequiredSubject() {

		return requiredSubject;
	}


	/**
	 * Gets the login hint.
	 *
	 * @return The login hint, {@code null} if none.
	 */
	public @Nullable String getLoginHint() {

		return loginHint;
	}


	/**
	 * Gets the OIDC client {@code acr} request.
	 *
	 * @return The {@code acr} request, {@code null} if none.
	 */
	public @Nullable ACRRequest getACRRequest() {

		return acrRequest;
	}


	/**
	 * Returns {@code true} if account selection is requested.
	 *
	 * @return {@code true} if account selection is requested, else
	 *         {@code false}.
	 */
	public boolean selectAccount() {

		return selectAccount;
	}


	/**
	 * Returns {@code true} to request for new account creation if an
	 * existing account matching the login hint is not found.
	 *
	 * @return {@code true} to request for new account creation, else
	 *         {@code false}.
	 */
	public boolean createAccount() {

		return createAccount;
	}


	@Override
	public JSONObject toJSONObject() {

		// Keys here are added to the superclass object, so a key with the same name as a base
		// field would overwrite it.
		JSONObject o = super.toJSONObject();

		// Absent optional values are left out of the JSON rather than written as null.
		if (requiredSubject != null) {
			o.put("required_sub", requiredSubject.getValue());
		}

		if (loginHint != null) {
			o.put("login_hint", loginHint);
		}

		// An acr request with neither essential nor voluntary values produces no "acr" member at
		// all, not an empty object.
		if (acrRequest != null && ! acrRequest.isEmpty()) {

			JSONObject acrParams = new JSONObject();

			// Each list is written only when present, so "acr" may hold just "essential", just
			// "voluntary", or both.
			if (acrRequest.getEssentialACRs() != null) {
				List<String> list = new ArrayList<>();
				for (ACR v : acrRequest.getEssentialACRs()) {
					list.add(v.getValue());
				}
				acrParams.put("essential", list);
			}

			if (acrRequest.getVoluntaryACRs() != null) {
				List<String> list = new ArrayList<>();
				for (ACR v : acrRequest.getVoluntaryACRs()) {
					list.add(v.getValue());
				}
				acrParams.put("voluntary", list);
			}

			o.put("acr", acrParams);
		}

		// Both flags are always written, as false when not set, so readers never need a default
		// for them.
		o.put("select_account", selectAccount);
		o.put("create_account", createAccount);

		return o;
	}
}
