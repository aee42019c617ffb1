package com.nimbusds.openid.connect.provider.authz.messages.out;


import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.sessionstore.SubjectSession;

import java.util.Map;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Error message of the authorisation session web API for an error that
 * must not be sent back to the client, because the client or its
 * redirection URI couldn't be established. The login page is expected to
 * show it to the end-user.
 *
 * <pre>
 * {
 *   "type"              : "error",
 *   "error"             : "invalid_request",
 *   "error_description" : "Invalid request: Missing client_id parameter"
 * }
 * </pre>
 */
@Immutable
public final class NonRedirectingError extends MessageWithDetails {
	
	
	/**
	 * The message type.
	 */
	public static final String TYPE = "error";
	
	
	/**
	 * The error object.
	 */
	private final ErrorObject errorObject;
	
	
	/**
	 * Creates a new non-redirecting error message.
	 *
	 * @param e              The exception. Must not be {@code null}.
	 * @param subjectSession The subject session with its ID,
	 *                       {@code null} if not included.
	 * @param data           Optional data, {@code null} if none.
	 */
	public NonRedirectingError(final GeneralException e,
				   final Map.@Nullable Entry<SID, SubjectSession> subjectSession,
				   final @Nullable JSONObject data) {
		
		// No client is ever included, since this error is for cases where the client could not be
		// established.
		super(TYPE, subjectSession, null, data);
		
		// An exception without an error object is reported as invalid_request.
		ErrorObject eo = e.getErrorObject() != null ? e.getErrorObject() : OAuth2Error.INVALID_REQUEST;
		
		// An existing description is kept. The exception message only fills a missing one, and
		// setDescription returns a new object, so shared constants are not altered.
		if (eo.getDescription() == null && e.getMessage() != null) {
			eo = eo.setDescription(e.getMessage());
		}
		
		errorObject = eo;
	}
	
	
	/**
	 * Returns the error object.
	 *
	 * @return The error object.
	 */
	public ErrorObject getErrorObject() {
		return errorObject;
	}
	
	
	@Override
	public JSONObject toJSONObject() {
		
		JSONObject o = super.toJSONObject();
		// The error members are added to the base message's type, session and data members.
		o.put("error", errorObject.getCode());
		if (errorObject.getDescription() != null) {
			o.put("error_description", errorObject.getDescription());
		}
		return o;
	}
}
