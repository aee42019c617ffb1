/*
 * Option carrying the one supported EdDSA curve. The compact constructor rejects every other
 * curve. parse maps each failure, unparseable text or an unsupported curve, to a ParseException.
 * resolve picks the EdDSACurve from an option set, or returns null when none is present.
 */
package com.nimbusds.keystore;

import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.openid.connect.provider.jwkset.gen.OFKeyArgs;

import java.text.ParseException;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * EdDSA curve.
 *
 * @param curve EdDSA curve. Must be supported.
 */
public record EdDSACurve(Curve curve) implements Option {


	public EdDSACurve {
		if (! OFKeyArgs.SUPPORTED_EDDSA_CURVE.equals(curve)) {
			throw new IllegalArgumentException("EdDSA curve must be " + OFKeyArgs.SUPPORTED_EDDSA_CURVE);
		}
	}


	public static EdDSACurve parse(String s)
		throws ParseException {

		try {
			// Curve parse errors and the constructor's IllegalArgumentException both land in the
			// catch below.
			return new EdDSACurve(Curve.parse(s));
		} catch (Exception e) {
			throw new ParseException("EdDSA curve must be " + OFKeyArgs.SUPPORTED_EDDSA_CURVE, 0);
		}
	}


	public static @Nullable EdDSACurve resolve(final Set<Option> options) {

		for (Option option : options) {

			// All instances carry the same curve, so the set cannot hold two.
			if (option instanceof EdDSACurve) {
				return (EdDSACurve) option;
			}
		}

		return null;
	}
}
