package com.nimbusds.openid.connect.provider.spi.xdevice;

import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSession;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSessionID;

import java.util.Map;

/**
 * Loader of the sessions of the subject (end-user) of a CIBA request.
 */
@FunctionalInterface
public interface SubjectSessionContext {


	/**
	 * Loads the sessions of the subject. Each call looks them up anew.
	 *
	 * @return The subject sessions, keyed by session ID, empty map if
	 *         none.
	 */
	Map<SubjectSessionID, SubjectSession> getSubjectSessions();
}
