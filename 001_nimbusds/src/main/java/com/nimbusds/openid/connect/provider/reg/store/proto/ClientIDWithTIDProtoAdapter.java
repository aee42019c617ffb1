/*
 * Stores a client ID with TID key as the JSON string from toJSONString in field 1 and rebuilds the
 * key with parse when the marshaller reads it back.
 */
package com.nimbusds.openid.connect.provider.reg.store.proto;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.provider.reg.store.ClientIDWithTID;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * Protostream adapter / initialiser for {@link ClientIDWithTID}.
 */
@ProtoAdapter(ClientIDWithTID.class)
public class ClientIDWithTIDProtoAdapter {
    
    
    @ProtoFactory
    public ClientIDWithTID create(final String value) {
        try {
            return ClientIDWithTID.parse(value);
        } catch (ParseException e) {
            // The factory declares no checked exceptions, so a stored string that fails to parse
            // surfaces as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }
    
    
    @ProtoField(number = 1)
    public String getValue(final ClientIDWithTID key) {
        return key.toJSONString();
    }
}
