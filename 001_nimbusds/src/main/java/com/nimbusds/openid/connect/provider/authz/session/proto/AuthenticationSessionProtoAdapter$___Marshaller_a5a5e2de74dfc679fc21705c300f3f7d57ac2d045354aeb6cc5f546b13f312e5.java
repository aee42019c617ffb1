/*
 * Protobuf marshaller for authentication sessions that delegates to the proto adapter, which
 * carries a session as one string, field number 1. Writing asks the adapter for that string and
 * omits the field when it is null. Reading scans tags until the end of input, keeps the last value
 * of field 1, and hands it to the adapter to rebuild the session.
 */
package com.nimbusds.openid.connect.provider.authz.session.proto;

import com.nimbusds.openid.connect.provider.authz.session.AuthenticationSession;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class AuthenticationSessionProtoAdapter$___Marshaller_a5a5e2de74dfc679fc21705c300f3f7d57ac2d045354aeb6cc5f546b13f312e5 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<com.nimbusds.openid.connect.provider.authz.session.AuthenticationSession> {


	/**
	 * The adapter has no fields, so a single instance serves every call.
	 */
	private final AuthenticationSessionProtoAdapter adapter = new AuthenticationSessionProtoAdapter();


	@Override
	public Class<com.nimbusds.openid.connect.provider.authz.session.AuthenticationSession> getJavaClass() {
		return com.nimbusds.openid.connect.provider.authz.session.AuthenticationSession.class;
	}


	@Override
	public String getTypeName() {
		// Must name a message defined in the registered schema, or registration and lookup fail.
		return "com.nimbusds.protostream.c2id_server.AuthenticationSession";
	}


	@Override
	public com.nimbusds.openid.connect.provider.authz.session.AuthenticationSession read(ReadContext readContext) throws IOException {

		final TagReader in = readContext.getReader();
		String value = null;

		boolean done = false;
		while (!done) {
			// Tag 10 is field 1 with the length-delimited wire type (1 << 3 | 2); tag 0 means the
			// input is exhausted.
			final int tag = in.readTag();
			switch (tag) {
				case 0:
					done = true;
					break;
				case 10: {
					value = in.readString();
					break;
				}
				default: {
					// Unknown fields are skipped; skipField returns false on an end-group tag,
					// which also ends the loop.
					if (!in.skipField(tag)) {
						done = true;
					}
					break;
				}
			}
		}

		// If field 1 never appeared, null reaches the adapter.
		return adapter.create(value);
	}


	@Override
	public void write(WriteContext writeContext, com.nimbusds.openid.connect.provider.authz.session.AuthenticationSession c2ServerAuthenticationSession) throws IOException {

		final TagWriter out = writeContext.getWriter();
		final com.nimbusds.openid.connect.provider.authz.session.AuthenticationSession o = c2ServerAuthenticationSession;

		String value = adapter.getValue(o);
		// A null string writes no field at all, so reading it back passes null to the adapter.
		if (value != null) {
			out.writeString(1, value);
		}
	}
}
