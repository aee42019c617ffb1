/*
 * Protobuf marshaller for consent sessions that delegates to the consent proto adapter, which
 * carries a session as one string, field number 1. Writing asks the adapter for that string and
 * writes nothing when it is null. Reading scans tags until the end of input, keeps the last value
 * of field 1, and lets the adapter rebuild the consent session from it.
 */
package com.nimbusds.openid.connect.provider.authz.session.proto;

import com.nimbusds.openid.connect.provider.authz.session.ConsentSession;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class ConsentSessionProtoAdapter$___Marshaller_229e2e7058f7c55d4a3fe1a56510cbdcd4fc6159ecc33617a05bd6cc2de1f40e extends GeneratedMarshallerBase implements ProtobufTagMarshaller<ConsentSession> {


	private final ConsentSessionProtoAdapter adapter = new ConsentSessionProtoAdapter();


	@Override
	public Class<ConsentSession> getJavaClass() {
		return ConsentSession.class;
	}


	@Override
	public String getTypeName() {
		return "com.nimbusds.protostream.c2id_server.ConsentSession";
	}


	@Override
	public ConsentSession read(ReadContext readContext) throws IOException {

		final TagReader in = readContext.getReader();
		String keyValue = null;

		boolean done = false;
		while (!done) {
			// Tag 10 is field 1 with the length-delimited wire type (1 << 3 | 2); tag 0 signals
			// the end of input.
			final int tag = in.readTag();
			switch (tag) {
				case 0:
					done = true;
					break;
				case 10: {
					keyValue = in.readString();
					break;
				}
				default: {
					// Unknown fields are skipped; an end-group tag makes skipField return false
					// and stops the loop.
					if (!in.skipField(tag)) {
						done = true;
					}
					break;
				}
			}
		}

		// A message without field 1 passes null to the adapter.
		return adapter.create(keyValue);
	}


	@Override
	public void write(WriteContext writeContext, ConsentSession exchange) throws IOException {

		final TagWriter out = writeContext.getWriter();
		final ConsentSession o = exchange;
		String keyValue = adapter.getValue(o);
		// A null string leaves field 1 out, so a later read passes null to the adapter.
		if (keyValue != null) {
			out.writeString(1, keyValue);
		}
	}
}
