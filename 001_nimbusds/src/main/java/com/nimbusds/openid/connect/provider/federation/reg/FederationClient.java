package com.nimbusds.openid.connect.provider.federation.reg;

import com.nimbusds.common.json.JSON;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.util.StringUtils;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONAware;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Representation of a client in the client index.
 */
@Immutable
public final class FederationClient implements JSONAware {
	
	
	/**
	 * Index entry fields. The client ID is kept only when it differs from the entity ID, and iat
	 * and exp have one-second resolution once serialised.
	 */
	private final EntityID entityID;
	private final EntityID anchorID;
	private final ClientRegistrationType registrationType;
	@Nullable
	private final ClientID clientID;
	private final Instant iat;
	private final Instant exp;
	@Nullable
	private final JSONObject misc;
	
	
	/**
	 * Creates a new OpenID Connect Federation client index entry.
	 *
	 * @param entityID         The entity ID of the client. Must not be
	 *                         {@code null}.
	 * @param anchorID         The ID of the trust anchor (from within
	 *                         the trust chain was registered). Must not
	 *                         be {@code null}.
	 * @param registrationType The registration type. Must not be
	 *                         {@code null}.
	 * @param clientID         The OAuth 2.0 client ID of the client,
	 *                         {@code null} if not assigned.
	 * @param iat              The issue time of the client's
	 *                         registration. Must not be {@code null}.
	 * @param exp              The expiration time of the client's
	 *                         registration. Must not be {@code null}.
	 * @param misc             Endpoint-specific information attached to
	 *                         the index entry, {@code null} if none.
	 */
	public FederationClient(final EntityID entityID,
				final EntityID anchorID,
				final ClientRegistrationType registrationType,
				@Nullable final ClientID clientID,
				final Instant iat,
				final Instant exp,
				@Nullable final JSONObject misc) {
		this.entityID = entityID;
		// Non-null checks run only with assertions enabled, so a null can otherwise slip through
		// until first use.
		assert entityID != null;
		this.anchorID = anchorID;
		assert anchorID != null;
		this.registrationType = registrationType;
		assert registrationType != null;
		this.clientID = clientID;
		this.iat = iat;
		assert iat != null;
		this.exp = exp;
		assert exp != null;
		this.misc = misc;
	}
	
	
	/**
	 * Returns the entity ID of the client.
	 *
	 * @return The entity ID of the client.
	 */
	public EntityID getEntityID() {
		return entityID;
	}
	
	
	/**
	 * Returns the ID of the trust anchor (from within the trust chain
	 * was registered).
	 *
	 * @return The ID of the trust anchor.
	 */
	public EntityID getTrustAnchorID() {
		return anchorID;
	}
	
	
	/**
	 * Retrives the registration type.
	 *
	 * @return The registration type.
	 */
	public ClientRegistrationType getRegistrationType() {
		return registrationType;
	}
	
	
	/**
	 * Returns the OAuth 2.0 client ID associated with the client.
	 *
	 * @return The OAuth 2.0 client ID, {@code null} if the client ID is
	 *         the same as the entity ID.
	 */
	@Nullable
	public ClientID getClientID() {
		return clientID;
	}
	
	
	/**
	 * Returns the effective OAuth 2 client ID that was or will be
	 * registered.
	 *
	 * <p>Will be the entity ID if not explicitly assigned.
	 *
	 * @return The effective OAuth 2.0 client ID.
	 */
	public ClientID getEffectiveClientID() {
		// A null client ID means the client was registered under its entity ID, so the entity ID
		// value is used.
		return clientID != null ? clientID : new ClientID(entityID);
	}
	
	
	/**
	 * Returns the issue time of the client's registration.
	 *
	 * @return The client registration issue time.
	 */
	public Instant getIssueTime() {
		return iat;
	}
	
	
	/**
	 * Returns the expiration time of the client's registration.
	 *
	 * @return The client registration expiration time.
	 */
	public Instant getExpirationTime() {
		return exp;
	}
	
	
	/**
	 * Checks the expiration client entry in the client index for the
	 * specified reference time.
	 *
	 * @param now The reference time. Must not be {@code null}.
	 *
	 * @return {@code true} if the client entry is expired, else
	 *         {@code false}.
	 */
	public boolean isExpired(final Instant now) {
		// Expiry is strict: at exactly exp the entry is still not expired.
		return now.isAfter(getExpirationTime());
	}
	
	
	/**
	 * Computes the remaining client entry lifetime for the specified
	 * reference time.
	 *
	 * <p>If the client entry is expired the lifetime will be negative.
	 *
	 * @param now      The reference time. Must not be {@code null}.
	 * @param timeUnit The time unit. Must not be {@code null}.
	 *
	 * @return The remaining client entry lifetime.
	 */
	public long getRemainingLifetime(final Instant now, final TimeUnit timeUnit) {
		
		Duration lifetime = Duration.between(now, getExpirationTime());
		// TimeUnit.convert truncates toward zero. For example, 1500 ms remaining in SECONDS gives
		// 1, and -1500 ms gives -1.
		return timeUnit.convert(lifetime);
	}
	
	
	/**
	 * Returns the endpoint-specific information attached to the index
	 * entry.
	 *
	 * @return The endpoint-specific information attached to the index
	 *         entry, {@code null} if none.
	 */
	@Nullable
	public JSONObject getMisc() {
		return misc;
	}
	
	
	/**
	 * Returns the JSON object representation of this client index entry.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {
		
		JSONObject o = new JSONObject();
		// Short keys "eid", "aid", "reg", "cid", "iat" and "exp" must stay in step with parse().
		o.put("eid", getEntityID().getValue());
		o.put("aid", getTrustAnchorID().getValue());
		o.put("reg", getRegistrationType().getValue());
		
		if (getClientID() != null) {
			// "cid" is written only when set, matching the null meaning of getClientID.
			o.put("cid", getClientID().getValue());
		}
		// Times are stored as epoch seconds, so sub-second precision is lost on a round trip.
		o.put("iat", getIssueTime().getEpochSecond());
		o.put("exp", getExpirationTime().getEpochSecond());

		if (misc != null) {
			o.put("misc", getMisc());
		}
		
		return o;
	}
	
	
	/**
	 * Returns the JSON string representation of this client index entry.
	 *
	 * @return The JSON string.
	 */
	@Override
	public String toJSONString() {
		return JSON.toJSON(toJSONObject());
	}
	
	
	/**
	 * Returns the string representation of this index client entry.
	 *
	 * @return The JSON string.
	 */
	@Override
	public String toString() {
		return toJSONString();
	}
	
	
	/**
	 * Parses a Federation client from the specified JSON object.
	 *
	 * @param o The JSON object to parse. Must not be {@code null}.
	 *
	 * @return The Federation client.
	 *
	 * @throws ParseException If the JSON object couldn't be
	 *                        successfully parsed to an index client
	 *                        entry.
	 */
	public static FederationClient parse(final JSONObject o)
		throws ParseException {
	
		EntityID entityID = new EntityID(JSONObjectUtils.getString(o, "eid"));
		EntityID anchorID = new EntityID(JSONObjectUtils.getString(o, "aid"));
		ClientRegistrationType registrationType = new ClientRegistrationType(JSONObjectUtils.getString(o, "reg"));
		
		ClientID clientID = null;
		
		String stringValue = JSONObjectUtils.getString(o, "cid", null);
		
		// A blank "cid" is treated like an absent one, so the entity ID becomes the effective
		// client ID.
		if (StringUtils.isNotBlank(stringValue)) {
			clientID = new ClientID(stringValue);
		}
		
		Instant iat = Instant.ofEpochSecond(JSONObjectUtils.getLong(o, "iat"));
		Instant exp = Instant.ofEpochSecond(JSONObjectUtils.getLong(o, "exp"));
		
		JSONObject misc = JSONObjectUtils.getJSONObject(o, "misc", null);
		
		return new FederationClient(entityID, anchorID, registrationType, clientID, iat, exp, misc);
	}
	
	
	/**
	 * Parses a Federation client from the specified JSON string.
	 *
	 * @param json The JSON string to parse. Must not be {@code null}.
	 *
	 * @return The Federation client.
	 *
	 * @throws ParseException If the JSON string couldn't be
	 *                        successfully parsed to an index client
	 *                        entry.
	 */
	public static FederationClient parse(final String json)
		throws ParseException {
		
		return parse(JSONObjectUtils.parse(json));
	}
	
	
	/**
	 * Selects the least recently issued Federation client registration
	 * from the specified array.
	 *
	 * @param clients The Federation clients to select from. Must not be
	 *                {@code null}.
	 *
	 * @return The Federation client, or {@code null} if the array was
	 *         empty.
	 */
	public static FederationClient selectLeastRecentlyIssued(final FederationClient... clients) {
		
		// An empty array returns null. When issue times are equal, the earliest element in the
		// array wins, because only a strictly earlier time replaces the current pick.
		FederationClient leastRecentlyIssued = null;
		
		for (FederationClient client: clients) {
			
			if (leastRecentlyIssued == null) {
				leastRecentlyIssued = client;
			} else if (client.getIssueTime().isBefore(leastRecentlyIssued.getIssueTime())) {
				leastRecentlyIssued = client;
			}
		}
		
		return leastRecentlyIssued;
	}
}
