/*
 * Option carrying the one supported EC curve. The compact constructor rejects any other curve.
 * parse turns every failure, bad syntax or an unsupported curve, into a ParseException. resolve
 * returns the ECCurve found in an option set, or null.
 */
package com.nimbusds.keystore;

import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.openid.connect.provider.jwkset.gen.OFKeyArgs;

import java.text.ParseException;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * EC curve.
 *
 * @param curve EC curve. Must be supported.
 */
public record ECCurve(Curve curve) implements Option {
	

	public ECCurve {
		if (! OFKeyArgs.SUPPORTED_EC_CURVE.equals(curve)) {
			throw new IllegalArgumentException("EC curve must be " + OFKeyArgs.SUPPORTED_EC_CURVE);
		}
	}


	public static ECCurve parse(String s)
		throws ParseException {

		try {
			// The catch takes both Curve.parse errors and the constructor's
			// IllegalArgumentException.
			return new ECCurve(Curve.parse(s));
		} catch (Exception e) {
			throw new ParseException("EC curve must be " + OFKeyArgs.SUPPORTED_EC_CURVE, 0);
		}
	}


	public static @Nullable ECCurve resolve(final Set<Option> options) {

		for (Option option : options) {

			// Only one curve value is admitted, so a Set holds at most one ECCurve.
			if (option instanceof ECCurve) {
				return (ECCurve) option;
			}
		}

		return null;
	}
}
