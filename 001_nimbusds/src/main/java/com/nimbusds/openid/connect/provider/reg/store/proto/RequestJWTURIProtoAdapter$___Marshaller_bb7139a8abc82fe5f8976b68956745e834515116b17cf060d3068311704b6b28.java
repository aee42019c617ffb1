package com.nimbusds.openid.connect.provider.reg.store.proto;

import com.nimbusds.openid.connect.provider.reg.store.RequestJWTURI;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

/*
 * @Generated
 */
public final class RequestJWTURIProtoAdapter$___Marshaller_bb7139a8abc82fe5f8976b68956745e834515116b17cf060d3068311704b6b28 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<RequestJWTURI> {
   private final RequestJWTURIProtoAdapter adapter = new RequestJWTURIProtoAdapter();

   @Override
   public Class<RequestJWTURI> getJavaClass() {
      return RequestJWTURI.class;
   }

   @Override
   public String getTypeName() {
      return "com.nimbusds.protostream.c2id_server.RequestJWTURI";
   }

   @Override
   public RequestJWTURI read(ReadContext ctx) throws IOException {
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
   public void write(WriteContext ctx, RequestJWTURI instance) throws IOException {
      TagWriter writer = ctx.getWriter();
      RequestJWTURI obj = (RequestJWTURI) instance;
      String value = adapter.getValue(obj);
      if (value != null) {
         writer.writeString(1, value);
      }
   }
}
