/*
 * Stores a request JWT URI as the string from its toString in field 1 and rebuilds it by turning
 * that string into a java.net.URI.
 */
package com.nimbusds.openid.connect.provider.reg.store.proto;

import com.nimbusds.openid.connect.provider.reg.store.RequestJWTURI;

import java.net.URI;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * Protostream adapter / initialiser for {@link RequestJWTURI}.
 */
@ProtoAdapter(RequestJWTURI.class)
public class RequestJWTURIProtoAdapter {
    
    
    @ProtoFactory
    public RequestJWTURI create(final String value) {
        // URI.create throws an unchecked IllegalArgumentException on bad syntax, so no try block
        // is needed here.
        return new RequestJWTURI(URI.create(value));
    }
    
    @ProtoField(number = 1)
    public String getValue(final RequestJWTURI requestJWTURI) {
        return requestJWTURI.toString();
    }
}
