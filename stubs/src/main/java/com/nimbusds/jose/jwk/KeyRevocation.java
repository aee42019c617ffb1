/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.jwk;


import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.util.DateUtils;

import net.jcip.annotations.Immutable;


/**
 * Key revocation, the {@code revoked} JWK member: the time of revocation
 * ({@code revoked_at}, seconds since the epoch) and an optional reason
 * ({@code reason}), as for the JWK sets of OpenID Federation.
 */
@Immutable
public final class KeyRevocation implements Serializable {


	private static final long serialVersionUID = 1L;


	/**
	 * Key revocation reason.
	 */
	@Immutable
	public static final class Reason implements Serializable {


		private static final long serialVersionUID = 1L;


		/**
		 * General or unspecified reason.
		 */
		public static final Reason UNSPECIFIED = new Reason("unspecified");


		/**
		 * The private key is believed to have been compromised.
		 */
		public static final Reason COMPROMISED = new Reason("compromised");


		/**
		 * The key is superseded by another one.
		 */
		public static final Reason SUPERSEDED = new Reason("superseded");


		/**
		 * The reason value.
		 */
		private final String value;


		/**
		 * Creates a new reason.
		 *
		 * @param value The reason value. Must not be {@code null}.
		 */
		public Reason(final String value) {
			this.value = Objects.requireNonNull(value);
		}


		/**
		 * Gets the reason value.
		 *
		 * @return The value.
		 */
		public String getValue() {
			return value;
		}


		@Override
		public String toString() {
			return value;
		}


		@Override
		public boolean equals(final Object o) {
			return o instanceof Reason && value.equals(((Reason) o).value);
		}


		@Override
		public int hashCode() {
			return value.hashCode();
		}


		/**
		 * Parses a reason.
		 *
		 * @param s The string. Must not be {@code null}.
		 *
		 * @return The reason, a constant if registered.
		 */
		public static Reason parse(final String s) {
			for (Reason r: new Reason[]{UNSPECIFIED, COMPROMISED, SUPERSEDED}) {
				if (r.value.equals(s)) {
					return r;
				}
			}
			return new Reason(s);
		}
	}


	/**
	 * The revocation time.
	 */
	private final Date revokedAt;


	/**
	 * The reason, {@code null} if not specified.
	 */
	private final Reason reason;


	/**
	 * Creates a new key revocation.
	 *
	 * @param revokedAt The revocation time. Must not be {@code null}.
	 * @param reason    The reason, {@code null} if not specified.
	 */
	public KeyRevocation(final Date revokedAt, final Reason reason) {
		this.revokedAt = Objects.requireNonNull(revokedAt);
		this.reason = reason;
	}


	/**
	 * Gets the revocation time.
	 *
	 * @return The revocation time.
	 */
	public Date getRevocationTime() {
		return revokedAt;
	}


	/**
	 * Gets the reason.
	 *
	 * @return The reason, {@code null} if not specified.
	 */
	public Reason getReason() {
		return reason;
	}


	/**
	 * Returns the JSON object representation.
	 *
	 * @return The JSON object.
	 */
	public Map<String,Object> toJSONObject() {
		Map<String,Object> o = JSONObjectUtils.newJSONObject();
		o.put("revoked_at", DateUtils.toSecondsSinceEpoch(revokedAt));
		if (reason != null) {
			o.put("reason", reason.getValue());
		}
		return o;
	}


	@Override
	public boolean equals(final Object o) {
		return o instanceof KeyRevocation
			&& revokedAt.equals(((KeyRevocation) o).revokedAt)
			&& Objects.equals(reason, ((KeyRevocation) o).reason);
	}


	@Override
	public int hashCode() {
		return Objects.hash(revokedAt, reason);
	}


	/**
	 * Parses a key revocation from a JSON object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The key revocation.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static KeyRevocation parse(final Map<String,Object> jsonObject)
		throws ParseException {

		if (! jsonObject.containsKey("revoked_at")) {
			throw new ParseException("Missing revoked_at", 0);
		}
		Date revokedAt = DateUtils.fromSecondsSinceEpoch(JSONObjectUtils.getLong(jsonObject, "revoked_at"));
		String reason = JSONObjectUtils.getString(jsonObject, "reason");
		return new KeyRevocation(revokedAt, reason != null ? Reason.parse(reason) : null);
	}
}
