package com.nimbusds.openid.connect.provider.jwkset.gen;


import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.openid.connect.provider.jwkset.CommonRSASpec;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Arguments for generating or rotating the signing keys of an OpenID
 * Federation entity JWK set. At least one key type must be included.
 *
 * @param includeRSA    If {@code true} an RSA signing key is included.
 * @param rsaKeyBitSize The RSA key bit size, must be in
 *                      {@link CommonRSASpec#RSA_KEY_BIT_SIZES} if an RSA
 *                      key is included.
 * @param includeEC     If {@code true} an EC signing key is included.
 * @param ecCurve       The EC curve, must be {@link #SUPPORTED_EC_CURVE}
 *                      if an EC key is included, else ignored.
 * @param includeEdDSA  If {@code true} an EdDSA signing key is included.
 * @param edDSACurve    The EdDSA curve, must be
 *                      {@link #SUPPORTED_EDDSA_CURVE} if an EdDSA key is
 *                      included, else ignored.
 */
@Immutable
public record OFKeyArgs(boolean includeRSA,
			int rsaKeyBitSize,
			boolean includeEC,
			@Nullable Curve ecCurve,
			boolean includeEdDSA,
			@Nullable Curve edDSACurve) {


	/**
	 * The supported EC curve, P-256 (for ES256).
	 */
	public static final Curve SUPPORTED_EC_CURVE = Curve.P_256;


	/**
	 * The supported EdDSA curve, Ed25519.
	 */
	public static final Curve SUPPORTED_EDDSA_CURVE = Curve.Ed25519;


	/**
	 * Creates new OpenID Federation entity key arguments.
	 *
	 * @throws IllegalArgumentException If no key type is included, the
	 *                                  RSA key size or a curve isn't
	 *                                  supported.
	 */
	public OFKeyArgs {
		// With nothing included the kind list would be empty. Generation would then give an empty
		// JWK set, and a rotation would revoke nothing.
		if (! includeRSA && ! includeEC && ! includeEdDSA) {
			throw new IllegalArgumentException("At least one RSA, EC or EdDSA key must be included");
		}
		// The size is only checked when an RSA key is included; otherwise any value passes.
		if (includeRSA && ! CommonRSASpec.RSA_KEY_BIT_SIZES.contains(rsaKeyBitSize)) {
			throw new IllegalArgumentException(CommonRSASpec.UNSUPPORTED_RSA_KEY_SIZE_MESSAGE);
		}
		// Calling equals on the constant makes a null curve fail this check and throw
		// IllegalArgumentException rather than a NullPointerException.
		if (includeEC && ! SUPPORTED_EC_CURVE.equals(ecCurve)) {
			throw new IllegalArgumentException("EC curve must be " + SUPPORTED_EC_CURVE);
		}
		// As with the EC curve, a null EdDSA curve fails the check instead of throwing a
		// NullPointerException.
		if (includeEdDSA && ! SUPPORTED_EDDSA_CURVE.equals(edDSACurve)) {
			throw new IllegalArgumentException("EdDSA curve must be " + SUPPORTED_EDDSA_CURVE);
		}
	}
}
