/*
 * Converts LoginHintTokenAuthorization objects to and from a Protobuf message that has a single
 * string field. To write, it asks the adapter for the authorization's JSON string and stores it as
 * field 1. To read, it collects that string from the stream and passes it to the adapter's create
 * method, which rebuilds the object.
 */
package com.nimbusds.openid.connect.provider.sts.ciba.proto;

import com.nimbusds.openid.connect.provider.sts.ciba.LoginHintTokenAuthorization;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

/**
 * Protobuf marshaller for {@link LoginHintTokenAuthorization} objects.
 */
public final class LoginHintTokenAuthorizationProtoAdapter$___Marshaller_c80094846e380e0d2c7901de50d023e5fc0b1ed1466623b413d1f8f99872064e
	extends GeneratedMarshallerBase implements ProtobufTagMarshaller<LoginHintTokenAuthorization> {
	
	/**
	 * The marshaller adapter that actually performs the mapping between
	 * {@link LoginHintTokenAuthorization} objects and Protobuf fields.
	 */
	private final LoginHintTokenAuthorizationProtoAdapter adapter;
	
	
	{
		this.adapter = new LoginHintTokenAuthorizationProtoAdapter();
	}
	
	
	@Override
	public Class<LoginHintTokenAuthorization> getJavaClass() {
		
		return LoginHintTokenAuthorization.class;
	}
	
	
	@Override
	public String getTypeName() {
		
		// The schema package com.nimbusds.protostream.c2id_server plus the message name, which
		// must match the message declared in the registered schema.
		return "com.nimbusds.protostream.c2id_server.LoginHintTokenAuthorization";
	}
	
	
	@Override
	public LoginHintTokenAuthorization read(final ProtobufTagMarshaller.ReadContext ctx) throws IOException {
		
		TagReader in = ctx.getReader();
		
		String value = null;
		
		boolean done = false;
		
		while (! done) {
			
			// Tag 10 is field 1 with wire type 2, computed as (1 << 3) | 2, meaning a
			// length-delimited string; 0 means the input has ended.
			int tag = in.readTag();
			
			switch (tag) {
				
				case 0:
					done = true;
					break;
				
				case 10:
					value = in.readString();
					break;
				
				default:
					// Unknown fields are skipped so that extra fields do not stop the read, but
					// the loop ends as soon as skipField returns false.
					if (! in.skipField(tag)) {
						done = true;
					}
					break;
			}
		}
		
		// If field 1 never appeared, value is still null when it is passed to the adapter.
		return adapter.create(value);
	}
	
	
	@Override
	public void write(final ProtobufTagMarshaller.WriteContext ctx, final LoginHintTokenAuthorization authZ)
		throws IOException {
		
		TagWriter out = ctx.getWriter();
		
		LoginHintTokenAuthorization target = authZ;
		String value = adapter.getValue(target);
		
		if (value != null) {
			out.writeString(1, value);
		}
	}
}
