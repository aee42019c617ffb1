/*
 * Stores a registered OpenID Connect client as one JSON string in field 1. On write it uses
 * toJSONObject and then JSON.toJSON; on read it uses JSONObjectUtils.parse and then
 * OIDCClientInformation.parse.
 */
package com.nimbusds.openid.connect.provider.reg.store.proto;

import com.nimbusds.common.json.JSON;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * Protostream adapter / initialiser for a
 * {@link OIDCClientInformation OpenID Connect client}.
 */
@ProtoAdapter(OIDCClientInformation.class)
public class OIDCClientInformationProtoAdapter {
    
    
    @ProtoFactory
    public OIDCClientInformation create(final String value) {
        try {
            // Two steps can throw ParseException: reading the JSON text and reading the client
            // fields from it. Both are rethrown unchecked, since the factory declares none.
            return OIDCClientInformation.parse(JSONObjectUtils.parse(value));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }
    
    
    @ProtoField(number = 1)
    public String getValue(final OIDCClientInformation clientInfo) {
        return JSON.toJSON(clientInfo.toJSONObject());
    }
}
