package com.nimbusds.openid.connect.provider.ciba.queue;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.keys.CompoundKeyWithTID;

import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * CIBA request queue key. Comprises the subject and an incremental integer
 * to support at most 2 pending CIBA requests per subject.
 */
@Immutable
public final class CIBARequestRecipient extends CompoundKeyWithTID {
	
	
	/**
	 * The subject of the pending CIBA request.
	 */
	private final Subject subject;
	
	
	/**
	 * The incremental integer.
	 */
	private final int n;
	
	
	/**
	 * Creates a new CIBA request queue key.
	 *
	 * @param subject The subject. Must not be {@code null}.
	 * @param n       The incremental integer, must be greater than zero.
	 * @param tenantID The tenant ID, {@code null} if not specified.
	 */
	public CIBARequestRecipient(final Subject subject, final int n, final @Nullable TID tenantID) {
		super(tenantID);
		assert subject != null;
		this.subject = subject;
		// Slots start at 1, matching the loops in CIBARequestQueue. The asserts only take effect
		// when the JVM runs with assertions enabled.
		assert n > 0;
		this.n = n;
	}
	
	
	/**
	 * Returns the subject of the queue key.
	 *
	 * @return The subject.
	 */
	public Subject getSubject() {
		return subject;
	}
	
	
	/**
	 * Returns the incremental integer of the queue key.
	 *
	 * @return The integer.
	 */
	public int getN() {
		return n;
	}
	
	
	/**
	 * Returns a clone of this queue key without a tenant ID.
	 *
	 * @return The cloned queue key.
	 */
	public CIBARequestRecipient withoutTenantID() {
		return new CIBARequestRecipient(getSubject(), getN(), null);
	}
	
	
	/**
	 * Returns a compact JSON array serialisation of the queue key.
	 *
	 * @return The JSON array serialisation, of the format:
	 *         {@code ["sub", n]} or
	 *         {@code ["sub", n, "tenantID"]}.
	 */
	public JSONArray toJSONArray() {
		
		JSONArray jsonArray = new JSONArray();
		jsonArray.add(subject.getValue());
		jsonArray.add(n);
		// The tenant ID is written only when present, giving a two-element array for keys without
		// a tenant and a three-element array otherwise.
		if (getTenantID() != null) {
			jsonArray.add(getTenantID().getValue());
		}
		return jsonArray;
	}
	
	
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (! (o instanceof CIBARequestRecipient)) {
			return false;
		}
		
		CIBARequestRecipient queueKey = (CIBARequestRecipient) o;
		// The tenant ID is part of equals, consistent with the hash code.
		return  getN() == queueKey.getN() &&
			Objects.equals(getSubject(), queueKey.getSubject()) &&
			Objects.equals(getTenantID(), queueKey.getTenantID());
	}

	@Override
	public int hashCode() {
		
		return Objects.hash(super.hashCode(), getSubject(), getN());
	}
	
	
	/**
	 * Parses a CIBA request queue key from its compact JSON array
	 * serialisation.
	 *
	 * @param s The serialised JSON string to parse. Must not be
	 *          {@code null}.
	 *
	 * @return The CIBA request queue key.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static CIBARequestRecipient parse(final String s)
		throws ParseException {
		
		try {
			JSONArray jsonArray = JSONArrayUtils.parse(s);
			
			Subject subject = new Subject((String) jsonArray.get(0));
			// JSON integers parse as Long; a number beyond the int range is truncated by
			// intValue(), and a value of 0 or below fails only the assertion.
			int num = ((Long)jsonArray.get(1)).intValue();
			TID tenantID = null;
			// Elements beyond the third are ignored.
			if (jsonArray.size() >= 3) {
				tenantID = new TID((String) jsonArray.get(2));
			}
			
			return new CIBARequestRecipient(subject, num, tenantID);
			
		} catch (Exception e) {
			throw new ParseException("Illegal queue key: " + e.getMessage(), e);
		}
	}
}
