package com.nimbusds.openid.connect.provider.authz.messages.out;


import com.nimbusds.common.id.SID;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.Display;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Base class of the prompt messages of the authorisation session web API,
 * asking the login page to authenticate the subject or to obtain the
 * subject's consent.
 */
public abstract class PromptMessage extends MessageWithDetails {
	
	
	/**
	 * The authorisation session ID.
	 */
	private final SID sid;
	
	
	/**
	 * The display type.
	 */
	private final Display display;
	
	
	/**
	 * The preferred UI locales, {@code null} if not specified.
	 */
	private final @Nullable List<LangTag> uiLocales;
	
	
	/**
	 * The impersonated subject, {@code null} if none.
	 */
	private final @Nullable Subject impersonatedSub;
	
	
	/**
	 * The selected request parameters.
	 */
	private final RequestParameterSelection requestSelection;
	
	
	/**
	 * Creates a new prompt message.
	 *
	 * @param type             The message type.
	 * @param sid              The authorisation session ID. Must not be
	 *                         {@code null}.
	 * @param display          The display type. Must not be
	 *                         {@code null}.
	 * @param uiLocales        The preferred UI locales, {@code null} if
	 *                         not specified.
	 * @param impersonatedSub  The impersonated subject, {@code null} if
	 *                         none.
	 * @param subjectSession   The subject session with its ID,
	 *                         {@code null} if none.
	 * @param client           The client, {@code null} if not included.
	 * @param requestSelection The selected request parameters,
	 *                         {@code null} for none.
	 * @param data             Optional data, {@code null} if none.
	 */
	protected PromptMessage(final String type,
				final SID sid,
				final Display display,
				final @Nullable List<LangTag> uiLocales,
				final @Nullable Subject impersonatedSub,
				final Map.@Nullable Entry<SID, SubjectSession> subjectSession,
				final @Nullable OIDCClientInformation client,
				final @Nullable RequestParameterSelection requestSelection,
				final @Nullable JSONObject data) {
		
		// The base constructor runs first, as Java requires, so the session ID check comes after
		// the base has taken the subject session, client and data.
		super(type, subjectSession, client, data);
		if (sid == null) {
			throw new IllegalArgumentException("The authorization session ID must not be null");
		}
		this.sid = sid;
		// A null display falls back to the default, so toJSONObject can always write one.
		this.display = display != null ? display : Display.getDefault();
		// Kept by reference, not copied here, so later changes to the caller's list show up in the
		// JSON.
		this.uiLocales = uiLocales;
		this.impersonatedSub = impersonatedSub;
		// The empty selection replaces null, so toJSONObject needs no null check.
		this.requestSelection = requestSelection != null ? requestSelection : RequestParameterSelection.NONE;
	}
	
	
	/**
	 * Returns the authorisation session ID.
	 *
	 * @return The authorisation session ID.
	 */
	public SID getSessionID() {
		return sid;
	}
	
	
	/**
	 * Returns the display type.
	 *
	 * @return The display type.
	 */
	public Display getDisplay() {
		return display;
	}
	
	
	/**
	 * Returns the preferred UI locales.
	 *
	 * @return The UI locales, {@code null} if not specified.
	 */
	public @Nullable List<LangTag> getUILocales() {
		return uiLocales;
	}
	
	
	/**
	 * Returns the impersonated subject.
	 *
	 * @return The impersonated subject, {@code null} if none.
	 */
	public @Nullable Subject getImpersonatedSubject() {
		return impersonatedSub;
	}
	
	
	@Override
	public JSONObject toJSONObject() {
		
		JSONObject o = super.toJSONObject();
		// Put after the base entries, so these keys replace any same-named ones in the base
		// object.
		o.put("sid", sid.getValue());
		o.put("display", display.toString());
		
		// An empty locale list is left out, the same as null.
		if (uiLocales != null && ! uiLocales.isEmpty()) {
			List<String> list = new ArrayList<>();
			for (LangTag tag: uiLocales) {
				// Each tag in its string form, so two tags give a two-item string array.
				list.add(tag.toString());
			}
			o.put("ui_locales", list);
		}
		
		if (impersonatedSub != null) {
			o.put("impersonated_sub", impersonatedSub.getValue());
		}
		
		// The request member appears only if at least one selected parameter was present.
		if (! requestSelection.isEmpty()) {
			o.put("request", requestSelection.toJSONObject());
		}
		
		return o;
	}
}
