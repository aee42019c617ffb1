package com.nimbusds.openid.connect.provider.jwkset.gen;


import com.nimbusds.openid.connect.provider.jwkset.CommonRSASpec;

import java.util.Objects;

import net.jcip.annotations.Immutable;


/**
 * Arguments for generating or rotating the keys of an OpenID provider /
 * authorisation server JWK set.
 *
 * @param rsaKeyBitSize    The bit size of the RSA signing and encryption
 *                         keys, must be in
 *                         {@link CommonRSASpec#RSA_KEY_BIT_SIZES}.
 * @param includeSECP256K1 If {@code true} an EC signing key on the
 *                         secp256k1 curve (for ES256K) is included. The
 *                         curve needs a JCA provider that supports it.
 * @param noEdDSA          If {@code true} no Ed25519 signing key is
 *                         generated / rotated.
 * @param noRSASigning     If {@code true} no RSA signing key is generated
 *                         / rotated, for a static JWK set that
 *                         complements a PKCS#11 token holding the RSA
 *                         signing keys.
 * @param x509CertArgs     The self-signed X.509 certificate arguments for
 *                         the asymmetric keys, {@link X509CertArgs#NONE}
 *                         for none. Must not be {@code null}.
 */
@Immutable
public record OPKeyArgs(int rsaKeyBitSize,
			boolean includeSECP256K1,
			boolean noEdDSA,
			boolean noRSASigning,
			X509CertArgs x509CertArgs) {


	/**
	 * Creates new OpenID provider key arguments.
	 *
	 * @throws IllegalArgumentException If the RSA key size isn't
	 *                                  supported.
	 */
	public OPKeyArgs {
		// The size is checked even with noRSASigning, because the RSA encryption key is always
		// generated at this size.
		if (! CommonRSASpec.RSA_KEY_BIT_SIZES.contains(rsaKeyBitSize)) {
			throw new IllegalArgumentException(CommonRSASpec.UNSUPPORTED_RSA_KEY_SIZE_MESSAGE);
		}
		// A null value fails here, at construction, rather than later when a key generator reads
		// the certificate arguments.
		Objects.requireNonNull(x509CertArgs);
	}
}
