package com.nimbusds.openid.connect.provider.sso;

import com.nimbusds.sessionstore.SubjectSessionStore;

import java.util.Objects;

abstract class AbstractNativeClientGroupSSOHandler {
	
	
	/**
	 * The subject session store.
	 */
	protected final SubjectSessionStore sessionStore;
	
	
	/**
	 * Creates a new native client group SSO handler.
	 *
	 * @param sessionStore The subject session store.
	 */
	public AbstractNativeClientGroupSSOHandler(final SubjectSessionStore sessionStore) {
		// The store is required at construction, so subclasses can use it without null checks.
		this.sessionStore = Objects.requireNonNull(sessionStore);
	}
}
