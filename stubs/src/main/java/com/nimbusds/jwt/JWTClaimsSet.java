/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jwt;


import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.nimbusds.jose.Payload;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.util.DateUtils;

import net.jcip.annotations.Immutable;


/**
 * JSON Web Token (JWT) claims set (RFC 7519, section 4). The registered
 * date-time claims are held as {@link Date}, the audience as a string
 * list.
 */
@Immutable
public final class JWTClaimsSet implements Serializable {


	private static final long serialVersionUID = 1L;


	private static final String ISSUER_CLAIM = "iss";


	private static final String SUBJECT_CLAIM = "sub";


	private static final String AUDIENCE_CLAIM = "aud";


	private static final String EXPIRATION_TIME_CLAIM = "exp";


	private static final String NOT_BEFORE_CLAIM = "nbf";


	private static final String ISSUED_AT_CLAIM = "iat";


	private static final String JWT_ID_CLAIM = "jti";


	/**
	 * Builder of JWT claims sets.
	 */
	public static class Builder {


		private final Map<String,Object> claims = new LinkedHashMap<>();


		/**
		 * Creates a new builder.
		 */
		public Builder() {
		}


		/**
		 * Creates a new builder with the claims of the specified claims
		 * set.
		 *
		 * @param jwtClaimsSet The claims set. Must not be {@code null}.
		 */
		public Builder(final JWTClaimsSet jwtClaimsSet) {
			claims.putAll(jwtClaimsSet.claims);
		}


		/**
		 * Sets the issuer ({@code iss}) claim.
		 *
		 * @param iss The issuer, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder issuer(final String iss) {
			return claim(ISSUER_CLAIM, iss);
		}


		/**
		 * Sets the subject ({@code sub}) claim.
		 *
		 * @param sub The subject, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder subject(final String sub) {
			return claim(SUBJECT_CLAIM, sub);
		}


		/**
		 * Sets the audience ({@code aud}) claim.
		 *
		 * @param aud The audience list, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder audience(final List<String> aud) {
			return claim(AUDIENCE_CLAIM, aud != null ? new ArrayList<>(aud) : null);
		}


		/**
		 * Sets a single-valued audience ({@code aud}) claim.
		 *
		 * @param aud The audience, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder audience(final String aud) {
			return claim(AUDIENCE_CLAIM, aud != null ? Collections.singletonList(aud) : null);
		}


		/**
		 * Sets the expiration time ({@code exp}) claim.
		 *
		 * @param exp The expiration time, {@code null} if not
		 *            specified.
		 *
		 * @return This builder.
		 */
		public Builder expirationTime(final Date exp) {
			return claim(EXPIRATION_TIME_CLAIM, exp);
		}


		/**
		 * Sets the not-before ({@code nbf}) claim.
		 *
		 * @param nbf The not-before time, {@code null} if not
		 *            specified.
		 *
		 * @return This builder.
		 */
		public Builder notBeforeTime(final Date nbf) {
			return claim(NOT_BEFORE_CLAIM, nbf);
		}


		/**
		 * Sets the issued-at ({@code iat}) claim.
		 *
		 * @param iat The issue time, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder issueTime(final Date iat) {
			return claim(ISSUED_AT_CLAIM, iat);
		}


		/**
		 * Sets the JWT ID ({@code jti}) claim.
		 *
		 * @param jti The JWT ID, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder jwtID(final String jti) {
			return claim(JWT_ID_CLAIM, jti);
		}


		/**
		 * Sets the specified claim, registered or custom.
		 *
		 * @param name  The claim name. Must not be {@code null}.
		 * @param value The claim value, {@code null} to remove it.
		 *
		 * @return This builder.
		 */
		public Builder claim(final String name, final Object value) {
			// A null value drops the claim here; the library's builder keeps the name with a null
			// value, so it still shows in getClaims and getClaimNames.
			if (value == null) {
				claims.remove(name);
			} else {
				claims.put(name, value);
			}
			return this;
		}


		/**
		 * Builds a new JWT claims set.
		 *
		 * @return The JWT claims set.
		 */
		public JWTClaimsSet build() {
			return new JWTClaimsSet(claims);
		}
	}


	/**
	 * The claims, in insertion order.
	 */
	private final Map<String,Object> claims;


	private JWTClaimsSet(final Map<String,Object> claims) {
		this.claims = Collections.unmodifiableMap(new LinkedHashMap<>(claims));
	}


	/**
	 * Gets the names of the claims.
	 *
	 * @return The claim names.
	 */
	public Set<String> getClaimNames() {
		return claims.keySet();
	}


	/**
	 * Gets the claims, as an unmodifiable map.
	 *
	 * @return The claims.
	 */
	public Map<String,Object> getClaims() {
		return claims;
	}


	/**
	 * Gets the specified claim.
	 *
	 * @param name The claim name. Must not be {@code null}.
	 *
	 * @return The claim value, {@code null} if not specified.
	 */
	public Object getClaim(final String name) {
		return claims.get(name);
	}


	/**
	 * Gets the issuer ({@code iss}) claim.
	 *
	 * @return The issuer, {@code null} if not specified.
	 */
	public String getIssuer() {
		Object v = claims.get(ISSUER_CLAIM);
		return v instanceof String ? (String) v : null;
	}


	/**
	 * Gets the subject ({@code sub}) claim.
	 *
	 * @return The subject, {@code null} if not specified.
	 */
	public String getSubject() {
		Object v = claims.get(SUBJECT_CLAIM);
		return v instanceof String ? (String) v : null;
	}


	/**
	 * Gets the audience ({@code aud}) claim.
	 *
	 * @return The audience list, empty if not specified.
	 */
	public List<String> getAudience() {
		Object v = claims.get(AUDIENCE_CLAIM);
		if (v instanceof String) {
			return Collections.singletonList((String) v);
		}
		try {
			List<String> list = getStringListClaim(AUDIENCE_CLAIM);
			return list != null ? Collections.unmodifiableList(list) : Collections.emptyList();
		} catch (ParseException e) {
			return Collections.emptyList();
		}
	}


	/**
	 * Gets the expiration time ({@code exp}) claim.
	 *
	 * @return The expiration time, {@code null} if not specified.
	 */
	public Date getExpirationTime() {
		return dateOrNull(EXPIRATION_TIME_CLAIM);
	}


	/**
	 * Gets the not-before ({@code nbf}) claim.
	 *
	 * @return The not-before time, {@code null} if not specified.
	 */
	public Date getNotBeforeTime() {
		return dateOrNull(NOT_BEFORE_CLAIM);
	}


	/**
	 * Gets the issued-at ({@code iat}) claim.
	 *
	 * @return The issue time, {@code null} if not specified.
	 */
	public Date getIssueTime() {
		return dateOrNull(ISSUED_AT_CLAIM);
	}


	/**
	 * Gets the JWT ID ({@code jti}) claim.
	 *
	 * @return The JWT ID, {@code null} if not specified.
	 */
	public String getJWTID() {
		Object v = claims.get(JWT_ID_CLAIM);
		return v instanceof String ? (String) v : null;
	}


	private Date dateOrNull(final String name) {
		try {
			return getDateClaim(name);
		} catch (ParseException e) {
			return null;
		}
	}


	/**
	 * Gets a string claim.
	 *
	 * @param name The claim name. Must not be {@code null}.
	 *
	 * @return The value, {@code null} if not specified.
	 *
	 * @throws ParseException If the claim isn't a string.
	 */
	public String getStringClaim(final String name)
		throws ParseException {

		Object v = claims.get(name);
		if (v == null || v instanceof String) {
			return (String) v;
		}
		throw new ParseException("The " + name + " claim is not a String", 0);
	}


	/**
	 * Gets a string list claim.
	 *
	 * @param name The claim name. Must not be {@code null}.
	 *
	 * @return The value, {@code null} if not specified.
	 *
	 * @throws ParseException If the claim isn't a list of strings.
	 */
	public List<String> getStringListClaim(final String name)
		throws ParseException {

		Object v = claims.get(name);
		if (v == null) {
			return null;
		}
		if (! (v instanceof List)) {
			throw new ParseException("The " + name + " claim is not a list / JSON array", 0);
		}
		List<String> out = new ArrayList<>();
		for (Object item: (List<?>) v) {
			if (item != null && ! (item instanceof String)) {
				throw new ParseException("The " + name + " claim is not a list / JSON array of strings", 0);
			}
			out.add((String) item);
		}
		return out;
	}


	/**
	 * Gets a URI claim.
	 *
	 * @param name The claim name. Must not be {@code null}.
	 *
	 * @return The value, {@code null} if not specified.
	 *
	 * @throws ParseException If the claim isn't a URI string.
	 */
	public URI getURIClaim(final String name)
		throws ParseException {

		String s = getStringClaim(name);
		if (s == null) {
			return null;
		}
		try {
			return new URI(s);
		} catch (URISyntaxException e) {
			throw new ParseException("The " + name + " claim is not a URI: " + e.getMessage(), 0);
		}
	}


	/**
	 * Gets a boolean claim.
	 *
	 * @param name The claim name. Must not be {@code null}.
	 *
	 * @return The value, {@code null} if not specified.
	 *
	 * @throws ParseException If the claim isn't a boolean.
	 */
	public Boolean getBooleanClaim(final String name)
		throws ParseException {

		Object v = claims.get(name);
		if (v == null || v instanceof Boolean) {
			return (Boolean) v;
		}
		throw new ParseException("The " + name + " claim is not a Boolean", 0);
	}


	/**
	 * Gets a long claim.
	 *
	 * @param name The claim name. Must not be {@code null}.
	 *
	 * @return The value, {@code null} if not specified.
	 *
	 * @throws ParseException If the claim isn't a number.
	 */
	public Long getLongClaim(final String name)
		throws ParseException {

		Object v = claims.get(name);
		if (v == null) {
			return null;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		throw new ParseException("The " + name + " claim is not a Number", 0);
	}


	/**
	 * Gets a date claim, from a {@link Date} or a number of seconds since
	 * the epoch.
	 *
	 * @param name The claim name. Must not be {@code null}.
	 *
	 * @return The value, {@code null} if not specified.
	 *
	 * @throws ParseException If the claim isn't a date.
	 */
	public Date getDateClaim(final String name)
		throws ParseException {

		Object v = claims.get(name);
		if (v == null) {
			return null;
		}
		if (v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof Number) {
			return DateUtils.fromSecondsSinceEpoch(((Number) v).longValue());
		}
		throw new ParseException("The " + name + " claim is not a Date", 0);
	}


	/**
	 * Gets a JSON object claim.
	 *
	 * @param name The claim name. Must not be {@code null}.
	 *
	 * @return The value, {@code null} if not specified.
	 *
	 * @throws ParseException If the claim isn't a JSON object.
	 */
	@SuppressWarnings("unchecked")
	public Map<String,Object> getJSONObjectClaim(final String name)
		throws ParseException {

		Object v = claims.get(name);
		if (v == null) {
			return null;
		}
		if (v instanceof Map) {
			return (Map<String,Object>) v;
		}
		throw new ParseException("The " + name + " claim is not a JSON object", 0);
	}


	/**
	 * Returns the JSON object representation of this claims set. Dates
	 * are written as seconds since the epoch, a single audience as a
	 * string.
	 *
	 * @return The JSON object.
	 */
	public Map<String,Object> toJSONObject() {
		Map<String,Object> o = JSONObjectUtils.newJSONObject();
		for (Map.Entry<String,Object> en: claims.entrySet()) {
			Object v = en.getValue();
			if (v instanceof Date) {
				o.put(en.getKey(), DateUtils.toSecondsSinceEpoch((Date) v));
			} else if (AUDIENCE_CLAIM.equals(en.getKey()) && v instanceof List && ((List<?>) v).size() == 1) {
				o.put(en.getKey(), ((List<?>) v).get(0));
			} else {
				o.put(en.getKey(), v);
			}
		}
		return o;
	}


	/**
	 * Returns this claims set as a JOSE payload.
	 *
	 * @return The payload.
	 */
	public Payload toPayload() {
		return new Payload(toJSONObject());
	}


	/**
	 * Returns the JSON string of this claims set.
	 *
	 * @return The JSON string.
	 */
	@Override
	public String toString() {
		return JSONObjectUtils.toJSONString(toJSONObject());
	}


	@Override
	public boolean equals(final Object o) {
		return o instanceof JWTClaimsSet && toJSONObject().equals(((JWTClaimsSet) o).toJSONObject());
	}


	@Override
	public int hashCode() {
		return toJSONObject().hashCode();
	}


	/**
	 * Parses a claims set from a JSON object.
	 *
	 * @param json The JSON object. Must not be {@code null}.
	 *
	 * @return The claims set.
	 *
	 * @throws ParseException If the registered claims are of the wrong
	 *                        type.
	 */
	public static JWTClaimsSet parse(final Map<String,Object> json)
		throws ParseException {

		if (json == null) {
			throw new ParseException("The JSON object must not be null", 0);
		}
		Builder builder = new Builder();
		for (Map.Entry<String,Object> en: json.entrySet()) {
			String name = en.getKey();
			Object v = en.getValue();
			switch (name) {
				case ISSUER_CLAIM:
				case SUBJECT_CLAIM:
				case JWT_ID_CLAIM:
					builder.claim(name, JSONObjectUtils.getString(json, name));
					break;
				case AUDIENCE_CLAIM:
					if (v instanceof String) {
						builder.audience((String) v);
					} else if (v instanceof List) {
						builder.audience(JSONObjectUtils.getStringList(json, name));
					} else if (v != null) {
						throw new ParseException("Unexpected type of aud claim", 0);
					}
					break;
				case EXPIRATION_TIME_CLAIM:
				case NOT_BEFORE_CLAIM:
				case ISSUED_AT_CLAIM:
					if (v != null) {
						if (! (v instanceof Number)) {
							throw new ParseException("Unexpected type of " + name + " claim", 0);
						}
						builder.claim(name, DateUtils.fromSecondsSinceEpoch(((Number) v).longValue()));
					}
					break;
				default:
					builder.claim(name, v);
			}
		}
		return builder.build();
	}


	/**
	 * Parses a claims set from a JSON object string.
	 *
	 * @param s The JSON object string. Must not be {@code null}.
	 *
	 * @return The claims set.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static JWTClaimsSet parse(final String s)
		throws ParseException {

		return parse(JSONObjectUtils.parse(s));
	}
}
