package com.nimbusds.openid.connect.provider.jwkset.gen;


import java.time.Duration;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Arguments for the self-signed X.509 certificates to put in the generated
 * asymmetric keys ({@code x5c} and {@code x5t#S256}).
 *
 * @param subject  The subject (and issuer) of the self-signed certificates,
 *                 {@code null} for no certificates.
 * @param lifetime The certificate lifetime, counted from the key
 *                 generation, {@code null} for no certificates.
 */
@Immutable
public record X509CertArgs(@Nullable X500Principal subject, @Nullable Duration lifetime) {


	/**
	 * No X.509 certificates.
	 */
	public static final X509CertArgs NONE = new X509CertArgs(null, null);


	/**
	 * Creates new X.509 certificate arguments.
	 *
	 * @throws IllegalArgumentException If only one of the subject and the
	 *                                  lifetime is specified, or the
	 *                                  lifetime isn't positive.
	 */
	public X509CertArgs {
		// Subject and lifetime must both be set or both be null. A half-set pair is rejected here
		// rather than when the certificates are made.
		if ((subject == null) != (lifetime == null)) {
			throw new IllegalArgumentException("The X.509 certificate subject and lifetime must be both specified or both null");
		}
		// A zero or negative lifetime would give a not-after time that is not later than the
		// not-before time.
		if (lifetime != null && (lifetime.isNegative() || lifetime.isZero())) {
			throw new IllegalArgumentException("The X.509 certificate lifetime must be positive");
		}
	}


	/**
	 * Returns {@code true} if self-signed X.509 certificates are to be
	 * generated.
	 *
	 * @return {@code true} if certificates are to be generated.
	 */
	public boolean isEnabled() {
		// Checking the subject is enough, because the constructor guarantees the lifetime is
		// non-null whenever the subject is.
		return Objects.nonNull(subject);
	}
}
