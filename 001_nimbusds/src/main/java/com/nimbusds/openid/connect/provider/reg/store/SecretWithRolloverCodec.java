package com.nimbusds.openid.connect.provider.reg.store;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.reg.SecretWithRollover;

import java.time.Instant;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Serialises a {@link SecretWithRollover secret with rollover} to a plain
 * secret for storage, and parses it back.
 *
 * <p>A secret without a previous secret is stored as its plain value, so
 * plain stored secrets parse back as secrets with no rollover. A secret
 * with a previous secret is stored as a compact JSON object:
 * {@code {"c":"current","p":"previous","r":rollover-epoch-seconds}}. The
 * expiration date of the stored secret is that of the current secret.
 */
@ThreadSafe
final class SecretWithRolloverCodec {
	
	
	/**
	 * The start of the JSON form.
	 */
	private static final String JSON_START = "{\"c\":";
	
	
	/**
	 * Serialises the specified secret with rollover.
	 *
	 * @param secret The secret with rollover. Must not be {@code null}.
	 *
	 * @return The secret to store.
	 */
	static Secret serialize(final SecretWithRollover secret) {
		
		Secret current = secret.getCurrent();
		Secret previous = secret.getPrevious();
		
		// With no previous secret the plain value is stored, so parse() reads it back as a secret
		// without rollover.
		if (previous == null) {
			return new Secret(current.getValue(), current.getExpirationDate());
		}
		
		// The members are written in a fixed order, so the stored form
		// always starts with JSON_START
		StringBuilder sb = new StringBuilder(JSON_START);
		// Escaping keeps quotes or backslashes in a secret value from breaking the JSON form.
		sb.append('"').append(JSONValue.escape(current.getValue())).append('"');
		sb.append(",\"p\":\"").append(JSONValue.escape(previous.getValue())).append('"');
		if (secret.getRolloverDate() != null) {
			// Stored as whole epoch seconds, so any sub-second part of the rollover date is lost.
			sb.append(",\"r\":").append(secret.getRolloverDate().getEpochSecond());
		}
		sb.append('}');
		
		return new Secret(sb.toString(), current.getExpirationDate());
	}
	
	
	/**
	 * Parses a stored secret.
	 *
	 * @param storedSecret The stored secret. Must not be {@code null}.
	 *
	 * @return The secret with rollover.
	 */
	static SecretWithRollover parse(final Secret storedSecret) {
		
		// An object that is already a secret with rollover needs no parsing.
		if (storedSecret instanceof SecretWithRollover) {
			return (SecretWithRollover) storedSecret;
		}
		
		String value = storedSecret.getValue();
		
		// Only values with the JSON prefix are tried as JSON. A value that has the prefix but
		// fails to parse falls through and is read as a plain secret.
		if (value.startsWith(JSON_START)) {
			try {
				JSONObject o = JSONObjectUtils.parse(value);
				// Only the current secret gets the stored expiration. The previous secret is
				// restored without one.
				Secret current = new Secret(JSONObjectUtils.getString(o, "c"), storedSecret.getExpirationDate());
				Secret previous = o.containsKey("p") ? new Secret(JSONObjectUtils.getString(o, "p")) : null;
				Instant rolloverDate = o.containsKey("r") ? Instant.ofEpochSecond(JSONObjectUtils.getLong(o, "r")) : null;
				return new SecretWithRollover(current, previous, rolloverDate);
			} catch (ParseException | IllegalArgumentException e) {
				// Not the JSON form, a plain secret value
			}
		}
		
		// A plain stored value becomes a secret with no previous secret and no rollover date.
		return new SecretWithRollover(new Secret(value, storedSecret.getExpirationDate()));
	}
	
	
	/**
	 * Prevents instantiation.
	 */
	private SecretWithRolloverCodec() { }
}
