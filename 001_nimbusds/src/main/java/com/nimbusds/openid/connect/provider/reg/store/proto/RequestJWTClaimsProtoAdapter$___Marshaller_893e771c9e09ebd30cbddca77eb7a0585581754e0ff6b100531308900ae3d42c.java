package com.nimbusds.openid.connect.provider.reg.store.proto;

import com.nimbusds.openid.connect.provider.reg.store.RequestJWTClaims;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

/*
 * @Generated
 */
public final class RequestJWTClaimsProtoAdapter$___Marshaller_893e771c9e09ebd30cbddca77eb7a0585581754e0ff6b100531308900ae3d42c extends GeneratedMarshallerBase implements ProtobufTagMarshaller<RequestJWTClaims> {
   private final RequestJWTClaimsProtoAdapter adapter = new RequestJWTClaimsProtoAdapter();

   @Override
   public Class<RequestJWTClaims> getJavaClass() {
      return RequestJWTClaims.class;
   }

   @Override
   public String getTypeName() {
      return "com.nimbusds.protostream.c2id_server.RequestJWTClaims";
   }

   @Override
   public RequestJWTClaims read(ReadContext ctx) throws IOException {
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
   public void write(WriteContext ctx, RequestJWTClaims instance) throws IOException {
      TagWriter writer = ctx.getWriter();
      RequestJWTClaims obj = (RequestJWTClaims) instance;
      String value = adapter.getValue(obj);
      if (value != null) {
         writer.writeString(1, value);
      }
   }
}
