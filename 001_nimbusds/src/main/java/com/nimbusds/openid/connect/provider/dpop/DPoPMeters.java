package com.nimbusds.openid.connect.provider.dpop;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.util.DateUtils;
import com.nimbusds.oauth2.sdk.dpop.verifiers.InvalidDPoPProofException;

import java.text.ParseException;
import java.time.Instant;
import java.util.Date;

import net.jcip.annotations.ThreadSafe;

/**
 * DPoP meters.
 */
@ThreadSafe
public class DPoPMeters {


	/**
	 * Histogram of the IAT offsets of received proofs.
	 */
	public final Histogram iatOffset;


	/**
	 * Counts proofs with a too old IAT.
	 */
	public final Meter tooOld;


	/**
	 * Counts proofs with IAT in future.
	 */
	public final Meter inFuture;


	/**
	 * Counts proofs rejected with JTI replay.
	 */
	public final Meter rejectedReplay;


	/**
	 * Creates a new DPoP meters instance.
	 *
	 * @param registry The metrics registry. Must not be {@code null}.
	 */
	public DPoPMeters(final MetricRegistry registry) {

		// The registry returns the existing metric when the name is already registered, so several
		// instances share the same counters.
		iatOffset = registry.histogram("dPoP.iatOffset");

		tooOld = registry.meter("dPoP.iatTooOld");

		inFuture = registry.meter("dPoP.iatInFuture");

		rejectedReplay = registry.meter("dPoP.rejectedReplay");
	}


	/**
	 * Calculates and logs to the DPoP meters the time offset between
	 * the IAT in a received DPoP proof and the current time.
	 *
	 * @param dPoPProof     The received DPoP proof. Must not be
	 *                      {@code null}.
	 * @param maxClockSkew  The effective maximum acceptable clock skew,
	 *                      in seconds.
	 * @param maxAge        The effective maximum acceptable age, in
	 *                      seconds.
	 * @param now           The date-time now, as an UTC instant.
	 */
	public void meterIAT(final SignedJWT dPoPProof, final long maxClockSkew, final long maxAge, final Instant now) {

		JWTClaimsSet claims;
		try {
			claims = dPoPProof.getJWTClaimsSet();

		} catch (ParseException e) {
			// Unparsable claims, skip metering
			return;
		}

		Date iat = claims.getIssueTime();

		if (iat == null) {
			// No IAT, skip metering
			return;
		}

		// A positive offset means the IAT is in the past. With now at 1000 s and an IAT of 880 s,
		// the offset is 120.
		long offset = now.getEpochSecond() - DateUtils.toSecondsSinceEpoch(iat);

		iatOffset.update(offset);

		// Negative offsets are clamped to 0 so that a future IAT is never also counted as too old.
		// An offset of 121 with a max age of 120 counts as too old.
		if (Math.max(0, offset) > maxAge) {
			tooOld.mark();
		}

		// A future IAT counts only beyond the skew: with a skew of 120, an offset of -121 is
		// marked and -120 is not.
		if (offset < -maxClockSkew) {
			inFuture.mark();
		}
	}


	/**
	 * Meters a rejected replay.
	 *
	 * @param e The DPoP proof verification exception. Must not be
	 *          {@code null}.
	 */
	public void meterRejectedReplay(final InvalidDPoPProofException e) {

		// Replays are recognised by the verifier's message text only, so a change in that wording
		// stops this meter from counting.
		if (e.getMessage() != null && e.getMessage().contains("The jti was already used")) {
			// Replay detected from the verifier's exception message
			rejectedReplay.mark();
		}
	}
}
