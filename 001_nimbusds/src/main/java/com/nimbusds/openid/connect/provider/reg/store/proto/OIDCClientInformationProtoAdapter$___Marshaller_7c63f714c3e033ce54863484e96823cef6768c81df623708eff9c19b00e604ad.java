package com.nimbusds.openid.connect.provider.reg.store.proto;

import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

/*
 * @Generated
 */
public final class OIDCClientInformationProtoAdapter$___Marshaller_7c63f714c3e033ce54863484e96823cef6768c81df623708eff9c19b00e604ad extends GeneratedMarshallerBase implements ProtobufTagMarshaller<OIDCClientInformation> {
   private final OIDCClientInformationProtoAdapter adapter = new OIDCClientInformationProtoAdapter();

   @Override
   public Class<OIDCClientInformation> getJavaClass() {
      return OIDCClientInformation.class;
   }

   @Override
   public String getTypeName() {
      return "com.nimbusds.protostream.c2id_server.OIDCClientInformation";
   }

   @Override
   public OIDCClientInformation read(ReadContext ctx) throws IOException {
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
   public void write(WriteContext ctx, OIDCClientInformation instance) throws IOException {
      TagWriter writer = ctx.getWriter();
      OIDCClientInformation obj = (OIDCClientInformation) instance;
      String value = adapter.getValue(obj);
      if (value != null) {
         writer.writeString(1, value);
      }
   }
}
