package com.nimbusds.authzstore;


import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Wrapper of an authorisation record that may be missing. Returned on a
 * successful revocation: the wrapper itself tells that something was
 * revoked, the wrapped record (if any) what.
 */
@Immutable
public final class OptionalAuthorizationRecord {


	/**
	 * The authorisation record, {@code null} if not available.
	 */
	private final @Nullable AuthorizationRecord record;


	/**
	 * Creates a new optional authorisation record.
	 *
	 * @param record The authorisation record, {@code null} if not
	 *               available.
	 */
	public OptionalAuthorizationRecord(final @Nullable AuthorizationRecord record) {
		// A null record still stands for a successful revocation. Callers must test the wrapper,
		// not get(), to learn whether anything was revoked.
		this.record = record;
	}


	/**
	 * Returns the authorisation record.
	 *
	 * @return The authorisation record, {@code null} if not available.
	 */
	public @Nullable AuthorizationRecord get() {
		return record;
	}
}
