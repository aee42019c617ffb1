package com.nimbusds.openid.connect.provider.reg.store.proto;

import com.nimbusds.jose.jwk.JWKSet;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

/*
 * @Generated
 */
public final class JWKSetProtoAdapter$___Marshaller_74bea98b55d4098fb2cebdd47887cc3ea3ecddc23683e9fad00c440c732e20d7 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<JWKSet> {
   private final JWKSetProtoAdapter adapter = new JWKSetProtoAdapter();

   @Override
   public Class<JWKSet> getJavaClass() {
      return JWKSet.class;
   }

   @Override
   public String getTypeName() {
      return "com.nimbusds.protostream.c2id_server.JWKSet";
   }

   @Override
   public JWKSet read(ReadContext ctx) throws IOException {
      TagReader reader = ctx.getReader();
      String value = null;

      boolean done = false;
      while (!done){
         int tag = reader.readTag();
         switch(tag) {
         case 10:
            value = reader.readString();
            break;
         case 0:
            done = true;
            break;
         default:
            if (!reader.skipField(tag)) done = true;
         }
      }
      return adapter.create(value);
   }

   @Override
   public void write(WriteContext ctx, JWKSet instance) throws IOException {
      TagWriter writer = ctx.getWriter();
      JWKSet obj = (JWKSet) instance;
      String value = adapter.getValue(obj);
      if (value != null) {
         writer.writeString(1, value);
      }
   }
}
