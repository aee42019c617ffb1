/*
 * Turns serialized signed JWT trust marks into trust mark entries, each keyed by the ID in its
 * claims set. A null list gives null, and the first unparseable JWT ends the call with a
 * ParseException.
 */
package com.nimbusds.openid.connect.provider.federation.trust.marks;

import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.sdk.federation.trust.marks.TrustMarkClaimsSet;
import com.nimbusds.openid.connect.sdk.federation.trust.marks.TrustMarkEntry;

import java.util.LinkedList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

public class TrustMarkUtils {


	public static @Nullable List<TrustMarkEntry> parse(final @Nullable List<String> jwtStrings)
		throws ParseException {

		// A null input returns null, while an empty list yields an empty list.
		if (jwtStrings == null) {
			return null;
		}

		List<TrustMarkEntry> marks = new LinkedList<>();

		for (String jwtString : jwtStrings) {

			SignedJWT jwt;
			TrustMarkClaimsSet tmClaimsSet;

			try {
				jwt = SignedJWT.parse(jwtString);

				tmClaimsSet = new TrustMarkClaimsSet(jwt.getJWTClaimsSet());

			} catch (java.text.ParseException e) {
				// The JWT library's checked exception is rewrapped as the declared SDK
				// ParseException, keeping the cause.
				throw new ParseException("Invalid trust mark: " + e.getMessage(), e);
			}

			marks.add(new TrustMarkEntry(tmClaimsSet.getID(), jwt));
		}

		return marks;
	}


	private TrustMarkUtils() {}
}
