/*
 * Option holding an RSA key size restricted to the supported sizes. parse maps any failure to a
 * ParseException, for example "abc", which throws NumberFormatException. resolveBitSize returns a
 * size found in the options, else the default.
 */
package com.nimbusds.keystore;

import com.nimbusds.openid.connect.provider.jwkset.CommonRSASpec;

import java.text.ParseException;
import java.util.Set;

/**
 * RSA key bit size.
 *
 * @param bitSize RSA key bit size.
 */
public record RSAKeyBitSize(int bitSize) implements Option {


    public RSAKeyBitSize {
        if (! CommonRSASpec.RSA_KEY_BIT_SIZES.contains(bitSize)) {
            throw new IllegalArgumentException(CommonRSASpec.UNSUPPORTED_RSA_KEY_SIZE_MESSAGE);
        }
    }


    public static RSAKeyBitSize parse(String s)
            throws ParseException {

        try {
            return new RSAKeyBitSize(Integer.parseInt(s));
        } catch (Exception e) {
            throw new ParseException(CommonRSASpec.UNSUPPORTED_RSA_KEY_SIZE_MESSAGE, 0);
        }
    }


    public static int resolveBitSize(final Set<Option> options, final int defaultSize) {

        // Checked only when assertions are enabled.
        assert CommonRSASpec.RSA_KEY_BIT_SIZES.contains(defaultSize);

        for (Option option : options) {

            // Unlike the curve options, different sizes can coexist here. When the set holds
            // several, which one is returned depends on the set's iteration order.
            if (option instanceof RSAKeyBitSize) {
                return ((RSAKeyBitSize) option).bitSize;
            }
        }

        return defaultSize;
    }
}
