/*
 * Maps an access token hash to and from one string field, number 1, which the generated marshaller
 * writes on save and reads back on load.
 */
package com.nimbusds.openid.connect.provider.reg.store.proto;

import com.nimbusds.openid.connect.sdk.claims.AccessTokenHash;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * Protostream adapter / initialiser for {@link AccessTokenHash}.
 */
@ProtoAdapter(AccessTokenHash.class)
public class AccessTokenHashProtoAdapter {
    
    @ProtoFactory
    public AccessTokenHash create(final String value) {
        // Receives null when a loaded message has no field 1.
        return new AccessTokenHash(value);
    }
    
    @ProtoField(number = 1)
    public String getValue(final AccessTokenHash clientID) {
        return clientID.getValue();
    }
}
