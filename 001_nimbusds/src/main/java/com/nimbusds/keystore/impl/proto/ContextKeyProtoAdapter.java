/*
 * Lets Infinispan ProtoStream marshal a ContextKey as a single string field: getValue writes its
 * toString form and create turns that string back into a key with ContextKey.parse.
 */
package com.nimbusds.keystore.impl.proto;

import com.nimbusds.keystore.impl.ContextKey;

import java.text.ParseException;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

@ProtoAdapter(ContextKey.class)
public class ContextKeyProtoAdapter {

	@ProtoFactory
	public ContextKey create(final String value) {
		try {
			return ContextKey.parse(value);
			
		} catch (ParseException e) {
			// A stored string that no longer parses fails the read as a RuntimeException wrapping
			// the ParseException.
			throw new RuntimeException(e);
		}
	}

	@ProtoField(number = 1)
	public String getValue(final ContextKey contextKey) {
		return contextKey.toString();
	}
}
