package com.nimbusds.sessionstore;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Subject (end-user) session. Also the subject session of the service
 * provider interface (SPI).
 *
 * <p>The lifetimes are in minutes: a positive value is the limit, a
 * negative value means no limit, zero means not specified, in which case
 * the default of the tenant's {@link TenantConfiguration} applies when the
 * session is added to the {@link SubjectSessionStore store}.
 *
 * <ul>
 *     <li>The maximum lifetime counts from the session creation time.
 *     <li>The authentication lifetime counts from the subject
 *         authentication time; when it has expired the session remains,
 *         but the subject must authenticate again.
 *     <li>The maximum idle time counts from the last use of the session.
 * </ul>
 *
 * <p>JSON object representation:
 *
 * <pre>
 * {
 *   "sub"       : "alice",
 *   "auth_time" : 1533816230,
 *   "acr"       : "https://loa.example.com/high",
 *   "amr"       : [ "pwd" ],
 *   "ctx"       : "web",
 *   "iat"       : 1533816230,
 *   "max_life"  : 1440,
 *   "auth_life" : -1,
 *   "max_idle"  : 60,
 *   "rps"       : [ "123", "456" ],
 *   "claims"    : { "email" : "alice@example.com" },
 *   "data"      : { "login_ip" : "192.168.0.1" },
 *   "jkt"       : "0ZcOCORZNYy-DWpqq30jZyJGHTN0d2HglBV3uiguA4I"
 * }
 * </pre>
 */
@Immutable
public final class SubjectSession implements com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSession {


	/**
	 * The subject authentication.
	 */
	private final SubjectAuthentication subjectAuth;


	/**
	 * The session context.
	 */
	private final SessionContext context;


	/**
	 * The session creation time.
	 */
	private final Instant creationTime;


	/**
	 * The maximum session lifetime, in minutes.
	 */
	private final long maxLifetime;


	/**
	 * The authentication lifetime, in minutes.
	 */
	private final long authLifetime;


	/**
	 * The maximum idle time, in minutes.
	 */
	private final long maxIdleTime;


	/**
	 * The relying parties that the subject has logged into.
	 */
	private final Set<ClientID> relyingParties;


	/**
	 * The claims about the subject, {@code null} if none.
	 */
	private final @Nullable JSONObject claims;


	/**
	 * Additional data, {@code null} if none.
	 */
	private final @Nullable JSONObject data;


	/**
	 * The JWK SHA-256 thumbprint of the DPoP key that the session is
	 * bound to, {@code null} if none.
	 */
	private final @Nullable Base64URL jwkThumbprint;


	/**
	 * Builder of subject sessions.
	 */
	public static class Builder {


		/**
		 * The subject authentication.
		 */
		private SubjectAuthentication subjectAuth;


		/**
		 * The session context.
		 */
		private SessionContext context = SessionContext.WEB;


		/**
		 * The creation time, {@code null} for the time of
		 * {@link #build}.
		 */
		private @Nullable Instant creationTime;


		/**
		 * The maximum lifetime, in minutes.
		 */
		private long maxLifetime;


		/**
		 * The authentication lifetime, in minutes.
		 */
		private long authLifetime;


		/**
		 * The maximum idle time, in minutes.
		 */
		private long maxIdleTime;


		/**
		 * The relying parties.
		 */
		private final Set<ClientID> relyingParties = new LinkedHashSet<>();


		/**
		 * The claims.
		 */
		private @Nullable JSONObject claims;


		/**
		 * The data.
		 */
		private @Nullable JSONObject data;


		/**
		 * The JWK thumbprint.
		 */
		private @Nullable Base64URL jwkThumbprint;


		/**
		 * Creates a new builder of a subject session in the
		 * {@link SessionContext#WEB web} context, with lifetimes not
		 * specified.
		 *
		 * @param subjectAuth The subject authentication, with its time.
		 *                    Must not be {@code null}.
		 *
		 * @throws IllegalArgumentException If the authentication time
		 *                                  is not specified.
		 */
		public Builder(final SubjectAuthentication subjectAuth) {
			// Goes through the setter so the null and time checks apply here too.
			subjectAuthentication(subjectAuth);
		}


		/**
		 * Creates a new builder starting from the specified session,
		 * its creation time included.
		 *
		 * @param session The session. Must not be {@code null}.
		 */
		public Builder(final SubjectSession session) {
			// Copies the fields one by one, so the builder keeps the creation time and build()
			// doesn't reset it to now. The relying parties go into the builder's own set, so
			// adding to it leaves the session unchanged. The claims and data objects are the same
			// instances as the session's.
			subjectAuth = session.subjectAuth;
			context = session.context;
			creationTime = session.creationTime;
			maxLifetime = session.maxLifetime;
			authLifetime = session.authLifetime;
			maxIdleTime = session.maxIdleTime;
			relyingParties.addAll(session.relyingParties);
			claims = session.claims;
			data = session.data;
			jwkThumbprint = session.jwkThumbprint;
		}


		/**
		 * Sets the subject authentication.
		 *
		 * @param subjectAuth The subject authentication, with its time.
		 *                    Must not be {@code null}.
		 *
		 * @return This builder.
		 *
		 * @throws IllegalArgumentException If the authentication time
		 *                                  is not specified.
		 */
		public Builder subjectAuthentication(final SubjectAuthentication subjectAuth) {
			Objects.requireNonNull(subjectAuth, "The subject authentication must not be null");
			// A time is required because authLifetimeHasExpired() adds the authentication lifetime
			// to it.
			if (subjectAuth.getTime() == null) {
				throw new IllegalArgumentException("The subject authentication time must be specified");
			}
			this.subjectAuth = subjectAuth;
			return this;
		}


		/**
		 * Sets the session context.
		 *
		 * @param context The session context. Must not be
		 *                {@code null}.
		 *
		 * @return This builder.
		 */
		public Builder context(final SessionContext context) {
			this.context = Objects.requireNonNull(context, "The session context must not be null");
			return this;
		}


		/**
		 * Sets the maximum session lifetime.
		 *
		 * @param maxLifetime The maximum lifetime in minutes, negative
		 *                    for no limit, zero for the default.
		 *
		 * @return This builder.
		 */
		public Builder maxLifetime(final long maxLifetime) {
			this.maxLifetime = maxLifetime;
			return this;
		}


		/**
		 * Sets the lifetime of the subject authentication.
		 *
		 * @param authLifetime The authentication lifetime in minutes,
		 *                     negative for no limit, zero for the
		 *                     default.
		 *
		 * @return This builder.
		 */
		public Builder authLifetime(final long authLifetime) {
			this.authLifetime = authLifetime;
			return this;
		}


		/**
		 * Sets the maximum session idle time.
		 *
		 * @param maxIdleTime The maximum idle time in minutes, negative
		 *                    for no limit, zero for the default.
		 *
		 * @return This builder.
		 */
		public Builder maxIdleTime(final long maxIdleTime) {
			this.maxIdleTime = maxIdleTime;
			return this;
		}


		/**
		 * Adds a relying party that the subject has logged into.
		 *
		 * @param clientID The client ID of the relying party. Must
		 *                 not be {@code null}.
		 *
		 * @return This builder.
		 */
		public Builder addRelyingParty(final ClientID clientID) {
			// Duplicates are ignored and insertion order is kept, which is also the order of "rps"
			// when parsing.
			relyingParties.add(Objects.requireNonNull(clientID));
			return this;
		}


		/**
		 * Sets the claims about the subject.
		 *
		 * @param claims The claims, {@code null} if none.
		 *
		 * @return This builder.
		 */
		public Builder claims(final @Nullable JSONObject claims) {
			this.claims = claims;
			return this;
		}


		/**
		 * Sets the additional data.
		 *
		 * @param data The data, {@code null} if none.
		 *
		 * @return This builder.
		 */
		public Builder data(final @Nullable JSONObject data) {
			this.data = data;
			return this;
		}


		/**
		 * Binds the session to a DPoP key.
		 *
		 * @param jwkThumbprint The JWK SHA-256 thumbprint of the DPoP
		 *                      key, {@code null} if none.
		 *
		 * @return This builder.
		 */
		public Builder jwkThumbprint(final @Nullable Base64URL jwkThumbprint) {
			this.jwkThumbprint = jwkThumbprint;
			return this;
		}


		/**
		 * Builds the subject session. The creation time is now,
		 * unless the builder started from a session.
		 *
		 * @return The subject session.
		 */
		public SubjectSession build() {
			return new SubjectSession(
				subjectAuth,
				context,
				creationTime != null ? creationTime : Instant.now(),
				maxLifetime,
				authLifetime,
				maxIdleTime,
				relyingParties,
				claims,
				data,
				jwkThumbprint);
		}
	}


	/**
	 * Creates a new subject session.
	 */
	private SubjectSession(final SubjectAuthentication subjectAuth,
			       final SessionContext context,
			       final Instant creationTime,
			       final long maxLifetime,
			       final long authLifetime,
			       final long maxIdleTime,
			       final Set<ClientID> relyingParties,
			       final @Nullable JSONObject claims,
			       final @Nullable JSONObject data,
			       final @Nullable Base64URL jwkThumbprint) {

		this.subjectAuth = subjectAuth;
		this.context = context;
		this.creationTime = creationTime;
		this.maxLifetime = maxLifetime;
		this.authLifetime = authLifetime;
		this.maxIdleTime = maxIdleTime;
		// A copy, so later changes to the builder's set don't reach the built session. The
		// LinkedHashSet keeps the order in which parties were added.
		this.relyingParties = Collections.unmodifiableSet(new LinkedHashSet<>(relyingParties));
		this.claims = claims;
		this.data = data;
		this.jwkThumbprint = jwkThumbprint;
	}


	/**
	 * Returns the session subject.
	 *
	 * @return The subject.
	 */
	@Override
	public Subject getSubject() {
		return subjectAuth.getSubject();
	}


	/**
	 * Returns the subject authentication.
	 *
	 * @return The subject authentication.
	 */
	@Override
	public SubjectAuthentication getSubjectAuthentication() {
		return subjectAuth;
	}


	/**
	 * Returns the session context.
	 *
	 * @return The session context.
	 */
	@Override
	public SessionContext getContext() {
		return context;
	}


	/**
	 * Returns the session creation time.
	 *
	 * @return The creation time.
	 */
	@Override
	public Instant getCreationTime() {
		return creationTime;
	}


	/**
	 * Returns the maximum session lifetime.
	 *
	 * @return The maximum lifetime in minutes, negative for no limit,
	 *         zero if not specified.
	 */
	@Override
	public long getMaxLifetime() {
		return maxLifetime;
	}


	/**
	 * Returns the lifetime of the subject authentication.
	 *
	 * @return The authentication lifetime in minutes, negative for no
	 *         limit, zero if not specified.
	 */
	@Override
	public long getAuthLifetime() {
		return authLifetime;
	}


	/**
	 * Returns the maximum session idle time.
	 *
	 * @return The maximum idle time in minutes, negative for no limit,
	 *         zero if not specified.
	 */
	@Override
	public long getMaxIdleTime() {
		return maxIdleTime;
	}


	/**
	 * Returns the relying parties (clients) that the subject has logged
	 * into during the session.
	 *
	 * @return The client IDs of the relying parties, unmodifiable.
	 */
	@Override
	public Set<ClientID> getRelyingParties() {
		return relyingParties;
	}


	/**
	 * Returns the claims about the subject stored with the session.
	 *
	 * @return The claims, {@code null} if none.
	 */
	@Override
	public @Nullable JSONObject getClaims() {
		return claims;
	}


	/**
	 * Returns the additional data stored with the session.
	 *
	 * @return The data, {@code null} if none.
	 */
	@Override
	public @Nullable JSONObject getData() {
		return data;
	}


	/**
	 * Returns the JWK SHA-256 thumbprint of the DPoP key that the
	 * session is bound to.
	 *
	 * @return The JWK thumbprint, {@code null} if none.
	 */
	public @Nullable Base64URL getJWKThumbprint() {
		return jwkThumbprint;
	}


	/**
	 * Returns {@code true} if the subject authentication lifetime has
	 * expired at the specified time.
	 *
	 * @param now The time. Must not be {@code null}.
	 *
	 * @return {@code true} if the authentication lifetime has expired,
	 *         {@code false} if not or not limited.
	 */
	public boolean authLifetimeHasExpired(final Instant now) {

		// Zero (not specified, no tenant default applied yet) and negative (no limit) both mean
		// the authentication never expires.
		if (authLifetime <= 0) {
			return false;
		}

		// Expired only once now is strictly after auth time plus lifetime. For example, with auth
		// at 10:00:00 and 30 minutes, 10:30:00 is not expired but any later instant is. getTime()
		// is non-null here because the builder rejects an authentication without a time.
		return now.isAfter(subjectAuth.getTime().plus(authLifetime, ChronoUnit.MINUTES));
	}


	/**
	 * Returns a JSON object representation of this subject session.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {

		// Starts from the authentication's members ("sub", "auth_time", "acr", "amr"), and the
		// session members are added to them.
		JSONObject o = subjectAuth.toJSONObject();
		o.put("ctx", context.value());
		// Stored as whole epoch seconds, so parse() gets back the creation time without its
		// fraction of a second.
		o.put("iat", creationTime.getEpochSecond());

		// Zero lifetimes are left out and parse() leaves absent ones at zero, so "not specified"
		// survives a round trip.
		if (maxLifetime != 0) {
			o.put("max_life", maxLifetime);
		}
		if (authLifetime != 0) {
			o.put("auth_life", authLifetime);
		}
		if (maxIdleTime != 0) {
			o.put("max_idle", maxIdleTime);
		}

		JSONArray rpArray = new JSONArray();
		for (ClientID clientID: relyingParties) {
			rpArray.add(clientID.getValue());
		}
		// Always written, as an empty array when there are no relying parties.
		o.put("rps", rpArray);

		if (claims != null) {
			o.put("claims", claims);
		}
		if (data != null) {
			o.put("data", data);
		}
		if (jwkThumbprint != null) {
			o.put("jkt", jwkThumbprint.toString());
		}

		return o;
	}


	/**
	 * Parses a subject session from the specified JSON object. The
	 * subject authentication ("sub", "auth_time", optional "acr" and
	 * "amr") is required; the other members are optional: the context
	 * defaults to web, the creation time to now, the lifetimes to not
	 * specified.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The subject session.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static SubjectSession parse(final JSONObject jsonObject)
		throws ParseException {

		SubjectAuthentication subjectAuth = SubjectAuthentication.parse(jsonObject);

		// Checked before the Builder, whose constructor would throw IllegalArgumentException
		// instead of ParseException.
		if (subjectAuth.getTime() == null) {
			throw new ParseException("Missing auth_time");
		}

		Builder builder = new Builder(subjectAuth);

		if (jsonObject.get("ctx") != null) {
			try {
				// Turns the IllegalArgumentException from the context parse into a ParseException.
				builder.context(SessionContext.parse(JSONObjectUtils.getString(jsonObject, "ctx")));
			} catch (IllegalArgumentException e) {
				throw new ParseException(e.getMessage(), e);
			}
		}

		if (jsonObject.get("iat") != null) {
			// Set on the field directly because the builder has no setter for it. When "iat" is
			// absent, build() uses now.
			builder.creationTime = Instant.ofEpochSecond(JSONObjectUtils.getLong(jsonObject, "iat"));
		}

		if (jsonObject.get("max_life") != null) {
			builder.maxLifetime(JSONObjectUtils.getLong(jsonObject, "max_life"));
		}
		if (jsonObject.get("auth_life") != null) {
			builder.authLifetime(JSONObjectUtils.getLong(jsonObject, "auth_life"));
		}
		if (jsonObject.get("max_idle") != null) {
			builder.maxIdleTime(JSONObjectUtils.getLong(jsonObject, "max_idle"));
		}

		if (jsonObject.get("rps") != null) {
			for (String clientID: JSONObjectUtils.getStringList(jsonObject, "rps")) {
				// A single null or blank entry fails the whole parse. Duplicate IDs collapse in
				// the builder's set.
				if (clientID == null || clientID.isBlank()) {
					throw new ParseException("Invalid rps: Blank or null client ID");
				}
				builder.addRelyingParty(new ClientID(clientID));
			}
		}

		// Absent members give null, meaning none.
		builder.claims(JSONObjectUtils.getJSONObject(jsonObject, "claims", null));
		builder.data(JSONObjectUtils.getJSONObject(jsonObject, "data", null));

		if (jsonObject.get("jkt") != null) {
			// A blank "jkt" fails the parse rather than giving an empty thumbprint.
			builder.jwkThumbprint(new Base64URL(JSONObjectUtils.getNonBlankString(jsonObject, "jkt")));
		}

		return builder.build();
	}
}
