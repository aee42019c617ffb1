package com.nimbusds.openid.connect.provider.sts.ciba.proto;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.sts.ciba.LoginHintTokenKey;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * Protobuf adapter for {@link LoginHintTokenKey} objects. Encodes them as a 
 * string.
 */
@ProtoAdapter(LoginHintTokenKey.class)
public class LoginHintTokenKeyProtoAdapter {
	
	
	/**
	 * Protobuf constructor for {@link LoginHintTokenKey} objects.
	 *
	 * @param key64UrlEnc The login_hint_token key Base64URL-encoded.
	 *                    Not {@code null}.
	 *
	 * @return The login_hint_token key.
	 */
	@ProtoFactory
	public LoginHintTokenKey create(final String key64UrlEnc) {
		
		try {
			// The stored string is the Base64URL form produced by LoginHintTokenKey.toString;
			// malformed input fails here.
			return LoginHintTokenKey.parse(key64UrlEnc);
		} catch (ParseException e) {
			// Converts the checked parse error to ProviderException, so unmarshalling can throw it
			// without a checked exception.
			throw new ProviderException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Protobuf get for {@link LoginHintTokenKey} objects.
	 *
	 * @param key The login_hint_token key. Not {@code null}.
	 *
	 * @return The Base64URL-encoded key.
	 */
	@ProtoField(1)
	public String getValue(final LoginHintTokenKey key) {
		
		// Must produce the exact form that LoginHintTokenKey.parse reads back in create, or stored
		// keys will not round-trip.
		return key.toString();
	}
}
