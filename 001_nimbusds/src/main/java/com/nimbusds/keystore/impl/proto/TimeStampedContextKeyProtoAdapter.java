/*
 * Lets ProtoStream marshal a TimeStampedContextKey as a single string field holding its toString
 * form, which create turns back into a key with TimeStampedContextKey.parse.
 */
package com.nimbusds.keystore.impl.proto;

import com.nimbusds.keystore.impl.TimeStampedContextKey;

import java.text.ParseException;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

@ProtoAdapter(TimeStampedContextKey.class)
public class TimeStampedContextKeyProtoAdapter {

	@ProtoFactory
	public TimeStampedContextKey create(final String value) {
		try {
			return TimeStampedContextKey.parse(value);
			
		} catch (ParseException e) {
			// An unparseable stored string is rethrown as a RuntimeException wrapping the
			// ParseException.
			throw new RuntimeException(e);
		}
	}

	@ProtoField(number = 1)
	public String getValue(final TimeStampedContextKey key) {
		return key.toString();
	}
}
