/*
 * Protobuf adapter that carries a consent session as a single string field: getValue fills field 1
 * from the session's toString, and the factory create parses that string as a JSON object back
 * into a consent session.
 */
package com.nimbusds.openid.connect.provider.authz.session.proto;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.authz.session.ConsentSession;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * Protobuf adapter for a {@link ConsentSession consent session}
 * for Infinispan user marshalling.
 */
@ProtoAdapter(ConsentSession.class)
public class ConsentSessionProtoAdapter {


	@ProtoFactory
	public ConsentSession create(final String value) {

		try {
			// A ParseException is rethrown unchecked, since create declares no checked exceptions.
			return ConsentSession.parse(JSONObjectUtils.parse(value));
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}


	@ProtoField(1)
	public String getValue(final ConsentSession session) {

		// Must produce text that create can parse as a JSON object.
		return session.toString();
	}

}
