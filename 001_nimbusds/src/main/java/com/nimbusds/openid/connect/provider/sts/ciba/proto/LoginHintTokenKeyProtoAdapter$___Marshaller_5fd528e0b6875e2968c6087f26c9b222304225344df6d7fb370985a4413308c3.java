/*
 * Converts LoginHintTokenKey objects to and from a Protobuf message that has one string field,
 * holding the key's string form as field 1. To write, it takes that string from the adapter. To
 * read, it loops over the tags and keeps the last field 1 string it sees, then passes it to the
 * adapter's create method to rebuild the key.
 */
package com.nimbusds.openid.connect.provider.sts.ciba.proto;

import com.nimbusds.openid.connect.provider.sts.ciba.LoginHintTokenKey;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

/**
 * Protobuf marshaller for {@link LoginHintTokenKey} objects.
 */
public final class LoginHintTokenKeyProtoAdapter$___Marshaller_5fd528e0b6875e2968c6087f26c9b222304225344df6d7fb370985a4413308c3
	extends GeneratedMarshallerBase implements ProtobufTagMarshaller<LoginHintTokenKey> {
	
	/**
	 * The marshaller adapter that actually performs the mapping between
	 * {@link LoginHintTokenKey} objects and Protobuf fields.
	 */
	private final LoginHintTokenKeyProtoAdapter adapter;
	
	
	{
		this.adapter = new LoginHintTokenKeyProtoAdapter();
	}
	
	
	@Override
	public Class<LoginHintTokenKey> getJavaClass() {
		
		return LoginHintTokenKey.class;
	}
	
	
	@Override
	public String getTypeName() {
		
		return "com.nimbusds.protostream.c2id_server.LoginHintTokenKey";
	}
	
	
	@Override
	public LoginHintTokenKey read(final ProtobufTagMarshaller.ReadContext ctx) throws IOException {
		
		TagReader in = ctx.getReader();
		
		String value = null;
		
		boolean done = false;
		
		while (! done) {
			
			// 10 is (1 << 3) | 2, meaning field 1, length-delimited.
			int tag = in.readTag();
			
			switch (tag) {
				
				case 0:
					done = true;
					break;
				
				case 10:
					// A repeated field 1 overwrites the earlier value, so the last one wins.
					value = in.readString();
					break;
				
				default:
					if (! in.skipField(tag)) {
						done = true;
					}
					break;
			}
		}
		
		return adapter.create(value);
	}
	
	
	@Override
	public void write(final ProtobufTagMarshaller.WriteContext ctx, final LoginHintTokenKey key)
		throws IOException {
		
		TagWriter out = ctx.getWriter();
		
		LoginHintTokenKey target = key;
		String value = adapter.getValue(target);
		
		// A null from the adapter leaves the message empty, and read then gives create a null
		// argument.
		if (value != null) {
			out.writeString(1, value);
		}
	}
}
