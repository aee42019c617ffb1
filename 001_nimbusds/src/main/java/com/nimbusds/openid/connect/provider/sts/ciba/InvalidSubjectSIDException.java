package com.nimbusds.openid.connect.provider.sts.ciba;

import com.nimbusds.common.id.SID;

import java.util.Objects;

/**
 * Invalid user subject session identifier (SID) exception.
 */
public class InvalidSubjectSIDException extends Exception {


	/**
	 * The user subject session identifier.
	 */
	private final SID sid;


	/**
	 * Creates a new invalid user subject session ID (SID) exception
	 * with the specified user subject session ID (SID).
	 *
	 * @param sid The user subject session ID (SID). Must not
	 *            be {@code null}.
	 */
	public InvalidSubjectSIDException(final SID sid) {

		super();

		// The session ID is required because callers read it back through getSID.
		this.sid = Objects.requireNonNull(sid);
	}


	/**
	 * Returns the user subject session ID (SID).
	 *
	 * @return The user subject session ID (SID).
	 */
	public SID getSID() {

		return sid;
	}
}
