/*
 * Stores a JWK set as its JSON text in field 1 and parses that text back into a set when the
 * marshaller reads it.
 */
package com.nimbusds.openid.connect.provider.reg.store.proto;

import com.nimbusds.jose.jwk.JWKSet;

import java.text.ParseException;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * Protostream adapter / initialiser for {@link JWKSet}.
 */
@ProtoAdapter(JWKSet.class)
public class JWKSetProtoAdapter {
    
    
    @ProtoFactory
    public JWKSet create(final String value) {
        try {
            return JWKSet.parse(value);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }
    
    @ProtoField(number = 1)
    public String getValue(final JWKSet jwkSet) {
        // The true argument asks for public keys only, so private key parts are left out of the
        // stored text.
        return jwkSet.toString(true);
    }
}
