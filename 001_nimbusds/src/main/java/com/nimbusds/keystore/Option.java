package com.nimbusds.keystore;

import java.text.ParseException;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Key store options.
 */
public interface Option {


    /**
     * Parses a new key store option.
     *
     * @param param The option parameter name.
     * @param value The option parameter value.
     *
     * @return The option, {@code null} if not recognised.
     *
     * @throws ParseException If the input couldn't be parsed.
     */
    static @Nullable Option parse(final String param, final String value)
            throws ParseException {

        // Parameter names are compared case sensitively, and an unknown name yields null rather
        // than an error.
        if ("rsa".equals(param)) {
            return RSAKeyBitSize.parse(value);

        } else if ("ec".equals(param)) {
            return ECCurve.parse(value);

        } else if ("eddsa".equals(param)) {
            return EdDSACurve.parse(value);

        } else if ("no_eddsa".equals(param) && "true".equals(value)) {
            // Flag options are created only for the exact value "true". Any other value returns
            // null and is ignored.
            return NoEdDSAKey.INSTANCE;

        } else if ("revoke_all_as_compromised".equals(param) && "true".equals(value)) {
            return RevokeAllActiveKeysAsCompromised.INSTANCE;

        } else {
            return null;
        }
    }
}
