/*
 * Lets ProtoStream store a TimeStampedEncryptedJWKSet as a single string field: getValue writes
 * its toString form and create rebuilds the object with parse, so both forms must round-trip.
 */
package com.nimbusds.keystore.impl.proto;

import com.nimbusds.keystore.impl.TimeStampedEncryptedJWKSet;

import java.text.ParseException;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

@ProtoAdapter(TimeStampedEncryptedJWKSet.class)
public class TimeStampedEncryptedJWKSetProtoAdapter {
	
	@ProtoFactory
	public TimeStampedEncryptedJWKSet create(final String value) {
		try {
			return TimeStampedEncryptedJWKSet.parse(value);
			
		} catch (ParseException e) {
			// The checked ParseException is wrapped, so a corrupt stored value fails the read with
			// an unchecked exception.
			throw new RuntimeException(e);
		}
	}

	@ProtoField(number = 1)
	public String getValue(final TimeStampedEncryptedJWKSet timeStampedEncryptedJWKSet) {
		return timeStampedEncryptedJWKSet.toString();
	}
}
