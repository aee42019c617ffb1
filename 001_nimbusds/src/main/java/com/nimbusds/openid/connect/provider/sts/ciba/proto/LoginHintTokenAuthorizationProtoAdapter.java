package com.nimbusds.openid.connect.provider.sts.ciba.proto;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.sts.ciba.LoginHintTokenAuthorization;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * Protobuf adapter for {@link LoginHintTokenAuthorization} objects. The JSON 
 * object is encoded as a string.
 */
@ProtoAdapter(LoginHintTokenAuthorization.class)
public class LoginHintTokenAuthorizationProtoAdapter {
	
	
	/**
	 * Protobuf constructor for {@link LoginHintTokenAuthorization} objects.
	 *
	 * @param oauth2AuthorizationStr The OAuth 2.0 authorisation as JSON
	 *                               object string.  Not {@code null}.
	 *
	 * @return The authorisation.
	 */
	@ProtoFactory
	public LoginHintTokenAuthorization create(final String oauth2AuthorizationStr) {
		
		try {
			// The stored string must be a JSON object that LoginHintTokenAuthorization.parse
			// accepts; a parse failure in either step surfaces as ParseException.
			return LoginHintTokenAuthorization.parse(JSONObjectUtils.parse(oauth2AuthorizationStr));
		} catch (ParseException e) {
			// Converts the checked parse error to ProviderException so the unmarshalling path can
			// propagate it without declaring ParseException.
			throw new ProviderException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Protobuf get for {@link LoginHintTokenAuthorization} objects.
	 *
	 * @param authorization The OAuth 2.0 authorisation. Not
	 *                      {@code null}.
	 *
	 * @return The OAuth 2.0 authorisation JSON object string.
	 */
	@ProtoField(1)
	public String getValue(final LoginHintTokenAuthorization authorization) {
		
		// Field 1 carries the whole authorisation as one JSON string, so new JSON members need no
		// change to the Protobuf schema.
		return authorization.toJSONObject().toJSONString();
	}
}
