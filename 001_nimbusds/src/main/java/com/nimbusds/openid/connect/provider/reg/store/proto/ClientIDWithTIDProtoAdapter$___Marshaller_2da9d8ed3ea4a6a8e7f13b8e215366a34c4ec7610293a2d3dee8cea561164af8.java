package com.nimbusds.openid.connect.provider.reg.store.proto;

import com.nimbusds.openid.connect.provider.reg.store.ClientIDWithTID;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

/*
 * @Generated
 */
public final class ClientIDWithTIDProtoAdapter$___Marshaller_2da9d8ed3ea4a6a8e7f13b8e215366a34c4ec7610293a2d3dee8cea561164af8 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<ClientIDWithTID> {
   private final ClientIDWithTIDProtoAdapter adapter = new ClientIDWithTIDProtoAdapter();

   @Override
   public Class<ClientIDWithTID> getJavaClass() {
      return ClientIDWithTID.class;
   }

   @Override
   public String getTypeName() {
      return "com.nimbusds.protostream.c2id_server.ClientIDWithTID";
   }

   @Override
   public ClientIDWithTID read(ReadContext ctx) throws IOException {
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
   public void write(WriteContext ctx, ClientIDWithTID instance) throws IOException {
      TagWriter writer = ctx.getWriter();
      ClientIDWithTID obj = (ClientIDWithTID) instance;
      String value = adapter.getValue(obj);
      if (value != null) {
         writer.writeString(1, value);
      }
   }
}
