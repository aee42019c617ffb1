package com.nimbusds.openid.connect.provider.spi.internal.sessionstore;

import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.AMR;

import java.time.Instant;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The authentication of a subject (end-user).
 */
public interface SubjectAuthentication {


	/**
	 * Returns the authenticated subject.
	 *
	 * @return The subject.
	 */
	Subject getSubject();


	/**
	 * Returns the time of the subject authentication.
	 *
	 * @return The authentication time.
	 */
	Instant getTime();


	/**
	 * Returns the Authentication Context Class Reference (ACR).
	 *
	 * @return The ACR, {@code null} if not specified.
	 */
	@Nullable ACR getACR();


	/**
	 * Returns the Authentication Methods References (AMRs).
	 *
	 * @return The AMR list, {@code null} if not specified.
	 */
	@Nullable List<AMR> getAMRList();
}
