/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.auth;


import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.oauth2.sdk.id.Subject;
import net.jcip.annotations.Immutable;


/**
 * The claims of a client authentication JWT assertion (RFC 7523, section
 * 3): {@code iss} and {@code sub} set to the client ID, {@code aud},
 * {@code exp}, and optional {@code nbf}, {@code iat} and {@code jti}.
 */
@Immutable
public class JWTAuthenticationClaimsSet {


	private final Issuer iss;


	private final Subject sub;


	private final List<Audience> aud;


	private final Date exp;


	private final Date nbf;


	private final Date iat;


	private final JWTID jti;


	/**
	 * Creates a new JWT client authentication claims set.
	 *
	 * @param iss The issuer. Must not be {@code null}.
	 * @param sub The subject. Must not be {@code null}.
	 * @param aud The audience. Must not be {@code null} or empty.
	 * @param exp The expiration time. Must not be {@code null}.
	 * @param nbf The not-before time, {@code null} if none.
	 * @param iat The issue time, {@code null} if none.
	 * @param jti The JWT ID, {@code null} if none.
	 */
	public JWTAuthenticationClaimsSet(final Issuer iss,
					  final Subject sub,
					  final List<Audience> aud,
					  final Date exp,
					  final Date nbf,
					  final Date iat,
					  final JWTID jti) {

		if (iss == null || sub == null || exp == null) {
			throw new IllegalArgumentException("The iss, sub and exp must not be null");
		}
		if (aud == null || aud.isEmpty()) {
			throw new IllegalArgumentException("The aud must not be null or empty");
		}
		this.iss = iss;
		this.sub = sub;
		this.aud = Collections.unmodifiableList(new ArrayList<>(aud));
		this.exp = exp;
		this.nbf = nbf;
		this.iat = iat;
		this.jti = jti;
	}


	/**
	 * Returns the client ID, from the subject.
	 *
	 * @return The client ID.
	 */
	public ClientID getClientID() {

		return new ClientID(sub);
	}


	/**
	 * Returns the issuer ({@code iss}).
	 *
	 * @return The issuer.
	 */
	public Issuer getIssuer() {

		return iss;
	}


	/**
	 * Returns the subject ({@code sub}).
	 *
	 * @return The subject.
	 */
	public Subject getSubject() {

		return sub;
	}


	/**
	 * Returns the audience ({@code aud}).
	 *
	 * @return The audience values.
	 */
	public List<Audience> getAudience() {

		return aud;
	}


	/**
	 * Returns the expiration time ({@code exp}).
	 *
	 * @return The expiration time.
	 */
	public Date getExpirationTime() {

		return exp;
	}


	/**
	 * Returns the not-before time ({@code nbf}).
	 *
	 * @return The not-before time, {@code null} if none.
	 */
	public Date getNotBeforeTime() {

		return nbf;
	}


	/**
	 * Returns the issue time ({@code iat}).
	 *
	 * @return The issue time, {@code null} if none.
	 */
	public Date getIssueTime() {

		return iat;
	}


	/**
	 * Returns the JWT ID ({@code jti}).
	 *
	 * @return The JWT ID, {@code null} if none.
	 */
	public JWTID getJWTID() {

		return jti;
	}


	/**
	 * Returns the claims as a JWT claims set.
	 *
	 * @return The JWT claims set.
	 */
	public JWTClaimsSet toJWTClaimsSet() {

		JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder()
			.issuer(iss.getValue())
			.subject(sub.getValue())
			.audience(Audience.toStringList(aud))
			.expirationTime(exp)
			.notBeforeTime(nbf)
			.issueTime(iat);

		if (jti != null) {
			builder = builder.jwtID(jti.getValue());
		}

		return builder.build();
	}


	/**
	 * Parses a JWT client authentication claims set.
	 *
	 * @param jwtClaimsSet The JWT claims set. Must not be {@code null}.
	 *
	 * @return The claims set.
	 *
	 * @throws ParseException If a required claim is missing.
	 */
	public static JWTAuthenticationClaimsSet parse(final JWTClaimsSet jwtClaimsSet)
		throws ParseException {

		if (jwtClaimsSet.getIssuer() == null || jwtClaimsSet.getIssuer().isBlank()) {
			throw new ParseException("Missing iss claim");
		}
		if (jwtClaimsSet.getSubject() == null || jwtClaimsSet.getSubject().isBlank()) {
			throw new ParseException("Missing sub claim");
		}
		List<String> aud = jwtClaimsSet.getAudience();
		if (aud == null || aud.isEmpty()) {
			throw new ParseException("Missing aud claim");
		}
		for (String a: aud) {
			if (a == null || a.isBlank()) {
				throw new ParseException("Illegal aud claim");
			}
		}
		if (jwtClaimsSet.getExpirationTime() == null) {
			throw new ParseException("Missing exp claim");
		}

		String jti = jwtClaimsSet.getJWTID();

		return new JWTAuthenticationClaimsSet(
			new Issuer(jwtClaimsSet.getIssuer()),
			new Subject(jwtClaimsSet.getSubject()),
			Audience.create(aud),
			jwtClaimsSet.getExpirationTime(),
			jwtClaimsSet.getNotBeforeTime(),
			jwtClaimsSet.getIssueTime(),
			jti != null && ! jti.isBlank() ? new JWTID(jti) : null);
	}
}
