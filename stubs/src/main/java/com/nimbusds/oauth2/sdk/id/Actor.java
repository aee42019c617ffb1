/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.id;


import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;


/**
 * Actor, the {@code act} claim of token exchange (RFC 8693, section 4.1):
 * a subject, an optional issuer and an optional parent (prior) actor.
 */
@Immutable
public final class Actor implements Serializable, Comparable<Actor> {


	private static final long serialVersionUID = 1L;


	/**
	 * The subject.
	 */
	private final Subject subject;


	/**
	 * The issuer, {@code null} if not specified.
	 */
	private final Issuer issuer;


	/**
	 * The parent actor, {@code null} if none.
	 */
	private final Actor parent;


	/**
	 * Creates a new actor.
	 *
	 * @param subject The subject. Must not be {@code null}.
	 */
	public Actor(final Subject subject) {
		this(subject, null, null);
	}


	/**
	 * Creates a new actor.
	 *
	 * @param subject The subject. Must not be {@code null}.
	 * @param issuer  The issuer, {@code null} if not specified.
	 * @param parent  The parent actor, {@code null} if none.
	 */
	public Actor(final Subject subject, final Issuer issuer, final Actor parent) {
		this.subject = Objects.requireNonNull(subject);
		this.issuer = issuer;
		this.parent = parent;
	}


	/**
	 * Returns the subject.
	 *
	 * @return The subject.
	 */
	public Subject getSubject() {
		return subject;
	}


	/**
	 * Returns the issuer.
	 *
	 * @return The issuer, {@code null} if not specified.
	 */
	public Issuer getIssuer() {
		return issuer;
	}


	/**
	 * Returns the JSON object for the {@code act} claim.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		o.put("sub", subject.getValue());
		if (issuer != null) {
			o.put("iss", issuer.getValue());
		}
		if (parent != null) {
			o.put("act", parent.toJSONObject());
		}
		return o;
	}


	/**
	 * Returns the JSON object string.
	 */
	@Override
	public String toString() {
		return toJSONObject().toJSONString();
	}


	@Override
	public int compareTo(final Actor other) {
		return toString().compareTo(other.toString());
	}


	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (! (o instanceof Actor)) return false;
		Actor actor = (Actor) o;
		return subject.equals(actor.subject) && Objects.equals(issuer, actor.issuer) && Objects.equals(parent, actor.parent);
	}


	@Override
	public int hashCode() {
		return Objects.hash(subject, issuer, parent);
	}


	/**
	 * Parses an actor from the JSON object of an {@code act} claim.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The actor.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static Actor parse(final JSONObject jsonObject)
		throws ParseException {

		Subject sub = new Subject(JSONObjectUtils.getNonBlankString(jsonObject, "sub"));
		Issuer iss = null;
		if (jsonObject.containsKey("iss")) {
			iss = new Issuer(JSONObjectUtils.getNonBlankString(jsonObject, "iss"));
		}
		Actor parent = parseTopLevel(jsonObject);
		return new Actor(sub, iss, parent);
	}


	/**
	 * Parses the actor of the top-level {@code act} member of the
	 * specified JSON object (e.g. a JWT claims set).
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The actor, {@code null} if there is no {@code act} member.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static Actor parseTopLevel(final JSONObject jsonObject)
		throws ParseException {

		JSONObject actSpec = JSONObjectUtils.getJSONObject(jsonObject, "act", null);
		if (actSpec == null) {
			return null;
		}
		return parse(actSpec);
	}
}
