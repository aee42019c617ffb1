/*
 * Protobuf adapter that carries an authentication session as a single string field: getValue fills
 * field 1 from the session's toString, and the factory create parses that string as a JSON object
 * back into a session.
 */
package com.nimbusds.openid.connect.provider.authz.session.proto;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.authz.session.AuthenticationSession;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * Protobuf adapter for an {@link AuthenticationSession authentication session}
 * for Infinispan user marshalling.
 */
@ProtoAdapter(AuthenticationSession.class)
public class AuthenticationSessionProtoAdapter {


	@ProtoFactory
	public AuthenticationSession create(final String value) {

		try {
			// create declares no checked exceptions, so a ParseException is rethrown unchecked
			// with the original as cause.
			return AuthenticationSession.parse(JSONObjectUtils.parse(value));
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}


	@ProtoField(1)
	public String getValue(final AuthenticationSession session) {

		// Whatever this returns must parse as a JSON object in create.
		return session.toString();
	}

}
