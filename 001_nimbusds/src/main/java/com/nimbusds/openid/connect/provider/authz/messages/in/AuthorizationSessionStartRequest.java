package com.nimbusds.openid.connect.provider.authz.messages.in;

import com.nimbusds.common.id.SID;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.common.WebAPIMessage;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorisation session start request.
 */
@Immutable
public final class AuthorizationSessionStartRequest extends WebAPIMessage {
	
	
	/**
	 * The URI query string.
	 */
	private final String queryString;
	
	
	/**
	 * The subject session identifier, null if unauthenticated session.
	 */
	private final @Nullable SID subjectSID;


	/**
	 * The optional SHA-256 user-agent (UA) fingerprint.
	 */
	private final @Nullable Base64URL uaFpt;
	
	
	/**
	 * The optional custom data.
	 */
	private final @Nullable JSONObject data;
	
	
	/**
	 * The redirection URI template custom parameter.
	 */
	private final @Nullable String redirectURITemplateParam;
	
	
	/**
	 * Creates a new authorisation start request.
	 *
	 * @param queryString The URI query string. Must not be {@code null}.
	 * @param subjectSID  The subject SID, {@code null} if
	 *                    unauthenticated session.
	 */
	@Deprecated
	public AuthorizationSessionStartRequest(final String queryString, final SID subjectSID) {
		// Delegates with no fingerprint, custom data or redirect template parameter.
		this(queryString, subjectSID, null, null);
	}
	
	
	/**
	 * Creates a new authorisation start request.
	 *
	 * @param queryString            The URI query string. Must not be
	 *                               {@code null}.
	 * @param subjectSID             The subject SID, {@code null} if
	 *                               unauthenticated session.
	 * @param data                   The optional custom data,
	 *                               {@code null} if not specified.
	 * @param redirectURIParam       The optional redirection URI
	 *                               template custom parameter,
	 *                               {@code null} if not specified.
	 */
	public AuthorizationSessionStartRequest(final String queryString,
						@Nullable final SID subjectSID,
						@Nullable final JSONObject data,
						@Nullable final String redirectURIParam) {
		
		// Delegates with no fingerprint.
		this(queryString, subjectSID, null, data, redirectURIParam);
	}
	
	
	/**
	 * Creates a new authorisation start request.
	 *
	 * @param queryString            The URI query string. Must not be
	 *                               {@code null}.
	 * @param subjectSID             The subject SID, {@code null} if
	 *                               unauthenticated session.
	 * @param uaFpt                  The optional SHA-256 user-agent (UA)
	 *                               fingerprint, {@code null} if not
	 *                               specified.
	 * @param data                   The optional custom data,
	 *                               {@code null} if not specified.
	 * @param redirectURIParam       The optional redirection URI
	 *                               template custom parameter,
	 *                               {@code null} if not specified.
	 */
	public AuthorizationSessionStartRequest(final String queryString,
						@Nullable final SID subjectSID,
						@Nullable final Base64URL uaFpt,
						@Nullable final JSONObject data,
						@Nullable final String redirectURIParam) {
		// Only an assertion guards queryString; with assertions off a null is stored and the
		// "query" member is then put as null in JSON.
		assert queryString != null;
		this.queryString = queryString;
		this.subjectSID = subjectSID;
		// A SHA-256 digest is 32 bytes, which is 43 characters in unpadded Base64URL, so any other
		// length cannot be a SHA-256 fingerprint.
		if (uaFpt != null && uaFpt.toString().length() != 43) {
			throw new IllegalArgumentException("Illegal SHA-256 UA fingerprint length");
		}
		this.uaFpt = uaFpt;
		this.data = data;
		this.redirectURITemplateParam = redirectURIParam;
	}
	
	
	/**
	 * Gets the URI query string.
	 *
	 * @return The URI query string.
	 */
	public String getURIQueryString() {
		return queryString;
	}
	
	
	/**
	 * Returns the subject session identifier.
	 *
	 * @return The subject SID, {@code null} if unauthenticated session.
	 */
	public @Nullable SID getSubjectSID() {
		return subjectSID;
	}


	/**
	 * Returns the possible user-agent (UA) fingerprint.
	 *
	 * @return The user-agent fingerprint, {@code null} if not specified.
	 */
	public @Nullable Base64URL getUAFingerprint() {
		return uaFpt;
	}
	
	
	/**
	 * Gets the custom data.
	 *
	 * @return The custom data, {@code null} if not specified.
	 */
	public @Nullable JSONObject getData() {
		return data;
	}
	
	
	/**
	 * Gets the redirection URI template custom parameter.
	 *
	 * @return The custom parameter, {@code null} if not specified.
	 */
	public @Nullable String getRedirectURITemplateParam() {
		return redirectURITemplateParam;
	}
	
	
	@Override
	public JSONObject toJSONObject() {
		
		JSONObject o = new JSONObject();
		
		// The query string is always written without a leading '?'; parse strips one if an older
		// writer left it.
		o.put("query", queryString);
		
		// Optional members are left out, not written as null, and parse treats an absent member
		// and a null one alike.
		if (subjectSID != null) {
			o.put("sub_sid", subjectSID.toString());
		}

		if (uaFpt != null) {
			o.put("fpt", uaFpt.toString());
		}
		
		if (data != null) {
			o.put("data", data);
		}
		
		if (redirectURITemplateParam != null) {
			o.put("redirect_uri_template_param", redirectURITemplateParam);
		}
		
		return o;
	}
	
	
	/**
	 * Parses a new authorisation start request from the specified JSON
	 * object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The authorisation start request.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static AuthorizationSessionStartRequest parse(final JSONObject jsonObject)
		throws ParseException {
		
		String queryString = JSONObjectUtils.getString(jsonObject, "query");
		
		// backwards compatibility, strip leading '?'
		if (queryString.startsWith("?")) {
			// Only a single leading '?' is removed; "??a=b" becomes "?a=b".
			queryString = queryString.substring(1);
		}
		
		SID subjectSID = null;
		// A present but non-string sub_sid makes getString throw a ParseException.
		if (jsonObject.get("sub_sid") != null) {
			subjectSID = new SID(JSONObjectUtils.getString(jsonObject, "sub_sid"));
		}

		Base64URL uaFpt = null;
		if (jsonObject.get("fpt") != null) {
			uaFpt = new Base64URL(JSONObjectUtils.getString(jsonObject, "fpt"));
		}
		
		// Missing custom data and template parameter default to null; wrong member types throw a
		// ParseException.
		JSONObject data = JSONObjectUtils.getJSONObject(jsonObject, "data", null);

		String redirectURITemplateParam = JSONObjectUtils.getString(jsonObject, "redirect_uri_template_param", null);
		
		
		try {
			// A fingerprint that is not 43 characters long surfaces here as
			// IllegalArgumentException and is turned into a ParseException, so callers see one
			// failure type.
			return new AuthorizationSessionStartRequest(queryString, subjectSID, uaFpt, data, redirectURITemplateParam);
			
		} catch (IllegalArgumentException e) {
		
			throw new ParseException(e.getMessage());
		}
	}
	
	
	/**
	 * Parses a new authorisation start request from the specified JSON
	 * string.
	 *
	 * @param jsonObjectString The JSON object string. Must not be
	 *                         {@code null}.
	 *
	 * @return The authorisation start request.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static AuthorizationSessionStartRequest parse(final String jsonObjectString)
		throws ParseException {
		
		// Malformed JSON or a non-object top level fails with a ParseException before any member
		// is read.
		return parse(JSONObjectUtils.parse(jsonObjectString));
	}
}
