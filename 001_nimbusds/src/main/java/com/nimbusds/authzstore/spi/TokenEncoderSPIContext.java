package com.nimbusds.authzstore.spi;


import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSession;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.util.Objects;
import java.util.function.Supplier;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Context for encoding the tokens of an authorisation: the client they
 * are issued to, the subject session (if any) and the claims source, for
 * the claims fed into self-contained access tokens.
 */
@Immutable
public final class TokenEncoderSPIContext {


	/**
	 * The client information.
	 */
	private final OIDCClientInformation clientInfo;


	/**
	 * The subject session supplier.
	 */
	private final Supplier<SubjectSession> subjectSessionSupplier;


	/**
	 * The claims source.
	 */
	private final AdvancedClaimsSource claimsSource;


	/**
	 * Creates a new token encoder context without a subject session.
	 *
	 * @param clientInfo   The client information. Must not be
	 *                     {@code null}.
	 * @param claimsSource The claims source. Must not be {@code null}.
	 */
	public TokenEncoderSPIContext(final OIDCClientInformation clientInfo,
				      final AdvancedClaimsSource claimsSource) {
		// The supplier always yields null, so getSubjectSession() returns null for every context
		// made by this constructor.
		this(clientInfo, () -> null, claimsSource);
	}


	/**
	 * Creates a new token encoder context.
	 *
	 * @param clientInfo             The client information. Must not be
	 *                               {@code null}.
	 * @param subjectSessionSupplier Supplier of the subject session,
	 *                               which may supply {@code null}. Must
	 *                               not be {@code null}.
	 * @param claimsSource           The claims source. Must not be
	 *                               {@code null}.
	 */
	public TokenEncoderSPIContext(final OIDCClientInformation clientInfo,
				      final Supplier<SubjectSession> subjectSessionSupplier,
				      final AdvancedClaimsSource claimsSource) {
		// These throw NullPointerException at construction rather than on first use; only the
		// supplier itself is checked, not what it supplies.
		this.clientInfo = Objects.requireNonNull(clientInfo);
		this.subjectSessionSupplier = Objects.requireNonNull(subjectSessionSupplier);
		this.claimsSource = Objects.requireNonNull(claimsSource);
	}


	/**
	 * Returns the client information.
	 *
	 * @return The client information.
	 */
	public OIDCClientInformation getOIDCClientInformation() {
		return clientInfo;
	}


	/**
	 * Returns the subject session, obtained on each call.
	 *
	 * @return The subject session, {@code null} if none.
	 */
	public @Nullable SubjectSession getSubjectSession() {
		// The supplier is invoked on every call and its result is not kept, so any work it does is
		// repeated and successive calls may return different sessions, even though the context
		// itself is immutable.
		return subjectSessionSupplier.get();
	}


	/**
	 * Returns the claims source.
	 *
	 * @return The claims source.
	 */
	public AdvancedClaimsSource getClaimsSource() {
		return claimsSource;
	}
}
