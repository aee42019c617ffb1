package com.nimbusds.openid.connect.provider.reg.store.proto;

import com.nimbusds.openid.connect.sdk.claims.AccessTokenHash;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

/*
 * @Generated
 */
public final class AccessTokenHashProtoAdapter$___Marshaller_c3744174dd3477ad035119671be40e530e992e64c4c9e1042c6e9216b71ef3f2 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<AccessTokenHash> {
   private final AccessTokenHashProtoAdapter adapter = new AccessTokenHashProtoAdapter();

   @Override
   public Class<AccessTokenHash> getJavaClass() {
      return AccessTokenHash.class;
   }

   @Override
   public String getTypeName() {
      return "com.nimbusds.protostream.c2id_server.AccessTokenHash";
   }

   @Override
   public AccessTokenHash read(ReadContext ctx) throws IOException {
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
   public void write(WriteContext ctx, AccessTokenHash instance) throws IOException {
      TagWriter writer = ctx.getWriter();
      AccessTokenHash obj = (AccessTokenHash) instance;
      String value = adapter.getValue(obj);
      if (value != null) {
         writer.writeString(1, value);
      }
   }
}
