/*
 * Keeps request JWT claims as the JSON string from toJSONString in field 1 and rebuilds them with
 * parse, so a read turns back the text a write produced.
 */
package com.nimbusds.openid.connect.provider.reg.store.proto;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTClaims;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * Protostream adapter / initialiser for {@link RequestJWTClaims}.
 */
@ProtoAdapter(RequestJWTClaims.class)
public class RequestJWTClaimsProtoAdapter {
    
    
    @ProtoFactory
    public RequestJWTClaims create(final String value) {
        try {
            return RequestJWTClaims.parse(value);
        } catch (ParseException e) {
            // A stored string that parse rejects becomes an unchecked RuntimeException wrapping
            // the ParseException.
            throw new RuntimeException(e);
        }
    }
    
    
    @ProtoField(number = 1)
    public String getValue(final RequestJWTClaims requestJWTURI) {
        return requestJWTURI.toJSONString();
    }
}
