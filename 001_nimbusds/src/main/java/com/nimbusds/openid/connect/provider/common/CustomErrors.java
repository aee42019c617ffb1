package com.nimbusds.openid.connect.provider.common;

import com.nimbusds.oauth2.sdk.ErrorObject;

/**
 * Custom errors.
 */
public final class CustomErrors {


	/**
	 * Invalid client ID.
	 */
	public static final ErrorObject INVALID_CLIENT_ID = new ErrorObject(
		"invalid_client_id",
		"Invalid client ID",
		460);


	/**
	 * Invalid subject session ID.
	 */
	public static final ErrorObject INVALID_SUBJECT_SESSION_ID = new ErrorObject(
		"invalid_subject_session_id",
		"Invalid / expired subject session ID",
		461);


	/**
	 * Client metadata conflict / inconsistency.
	 */
	public static final ErrorObject CLIENT_METADATA_CONFLICT = new ErrorObject(
		"client_metadata_conflict",
		"Client metadata conflict / inconsistency",
		409);
}
