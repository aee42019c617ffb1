package com.nimbusds.sessionstore;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.AMR;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The authentication of a subject (end-user). Also the subject
 * authentication of the service provider interface (SPI).
 *
 * <p>JSON object representation:
 *
 * <pre>
 * {
 *   "sub"       : "alice",
 *   "auth_time" : 1533816230,
 *   "acr"       : "https://loa.example.com/high",
 *   "amr"       : [ "pwd", "otp" ]
 * }
 * </pre>
 */
@Immutable
public final class SubjectAuthentication implements com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectAuthentication {


	/**
	 * The authenticated subject.
	 */
	private final Subject subject;


	/**
	 * The time of the authentication, {@code null} if not specified.
	 */
	private final @Nullable Instant time;


	/**
	 * The Authentication Context Class Reference (ACR), {@code null} if
	 * not specified.
	 */
	private final @Nullable ACR acr;


	/**
	 * The Authentication Methods References (AMRs), {@code null} if not
	 * specified.
	 */
	private final @Nullable List<AMR> amrList;


	/**
	 * Creates a new subject authentication.
	 *
	 * @param subject The authenticated subject. Must not be
	 *                {@code null}.
	 * @param time    The time of the authentication, {@code null} if not
	 *                specified (such as for a CIBA authentication that
	 *                didn't report it).
	 * @param acr     The Authentication Context Class Reference (ACR),
	 *                {@code null} if not specified.
	 * @param amrList The Authentication Methods References (AMRs),
	 *                {@code null} if not specified.
	 */
	public SubjectAuthentication(final Subject subject,
				     final @Nullable Instant time,
				     final @Nullable ACR acr,
				     final @Nullable List<AMR> amrList) {

		// Only the subject is required. The time, ACR and AMR list may each be null.
		this.subject = Objects.requireNonNull(subject, "The subject must not be null");
		this.time = time;
		this.acr = acr;
		// The list is copied, so later changes to the caller's list don't show here. List.copyOf
		// throws NullPointerException on a null element.
		this.amrList = amrList != null ? Collections.unmodifiableList(List.copyOf(amrList)) : null;
	}


	/**
	 * Returns the authenticated subject.
	 *
	 * @return The subject.
	 */
	@Override
	public Subject getSubject() {
		return subject;
	}


	/**
	 * Returns the time of the authentication.
	 *
	 * @return The authentication time, {@code null} if not specified.
	 */
	@Override
	public @Nullable Instant getTime() {
		return time;
	}


	/**
	 * Returns the Authentication Context Class Reference (ACR).
	 *
	 * @return The ACR, {@code null} if not specified.
	 */
	@Override
	public @Nullable ACR getACR() {
		return acr;
	}


	/**
	 * Returns the Authentication Methods References (AMRs).
	 *
	 * @return The AMR list, {@code null} if not specified.
	 */
	@Override
	public @Nullable List<AMR> getAMRList() {
		return amrList;
	}


	/**
	 * Returns a JSON object representation of this subject
	 * authentication.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {

		JSONObject o = new JSONObject();
		o.put("sub", subject.getValue());

		if (time != null) {
			// Written as whole epoch seconds, so the fraction is lost on a round trip. For
			// example, 1533816230.7 s comes back as 1533816230.
			o.put("auth_time", time.getEpochSecond());
		}

		if (acr != null) {
			o.put("acr", acr.getValue());
		}

		if (amrList != null) {
			// An empty list is still written, as []. Only a null list omits amr.
			JSONArray amrArray = new JSONArray();
			amrArray.addAll(AMR.toStringList(amrList));
			o.put("amr", amrArray);
		}

		return o;
	}


	/**
	 * Parses a subject authentication from the specified JSON object. The
	 * "sub" member is required.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The subject authentication.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static SubjectAuthentication parse(final JSONObject jsonObject)
		throws ParseException {

		// sub must be present and non-blank, otherwise parsing fails with ParseException.
		Subject subject = new Subject(JSONObjectUtils.getNonBlankString(jsonObject, "sub"));

		Instant time = null;
		// An explicit JSON null counts as absent here, for this member and for acr and amr below.
		if (jsonObject.get("auth_time") != null) {
			// A value outside the range of Instant throws DateTimeException rather than
			// ParseException.
			time = Instant.ofEpochSecond(JSONObjectUtils.getLong(jsonObject, "auth_time"));
		}

		ACR acr = null;
		if (jsonObject.get("acr") != null) {
			// When present, acr must be a non-blank string.
			acr = new ACR(JSONObjectUtils.getNonBlankString(jsonObject, "acr"));
		}

		List<AMR> amrList = null;
		if (jsonObject.get("amr") != null) {
			try {
				// An invalid AMR value is rethrown as ParseException, so callers handle a single
				// failure type.
				amrList = AMR.parseList(JSONObjectUtils.getStringList(jsonObject, "amr"));
			} catch (IllegalArgumentException e) {
				throw new ParseException("Invalid amr: " + e.getMessage(), e);
			}
		}

		return new SubjectAuthentication(subject, time, acr, amrList);
	}
}
