/*
 * Converts a pending CIBA request to and from a protobuf message with a single string field,
 * number 1, that holds the request as JSON text. Writing serialises the request through the
 * adapter's JSON form. Reading collects field 1, skips any other fields and hands the text to the
 * adapter, which parses it back and raises a provider exception on malformed content.
 */
package com.nimbusds.openid.connect.provider.ciba.queue.proto;

import com.nimbusds.openid.connect.provider.ciba.queue.PendingCIBARequest;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class PendingCIBARequestProtoAdapter$___Marshaller_96d1986c6c1194f1c3c98e9de947ce394c12ea3c260d6cb0d4da92759cddef2 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<PendingCIBARequest> {
   /**
    * The adapter is stateless and shared by read and write.
    */
   private final PendingCIBARequestProtoAdapter adapter = new PendingCIBARequestProtoAdapter();

   public Class<PendingCIBARequest> getJavaClass() {
      return PendingCIBARequest.class;
   }

   public String getTypeName() {
      return "com.nimbusds.protostream.c2id_server.PendingCIBARequest";
   }

   public PendingCIBARequest read(ProtobufTagMarshaller.ReadContext readContext) throws IOException {
      TagReader reader = readContext.getReader();
      String value = null;
      boolean done = false;

      while(!done) {
         int tag = reader.readTag();
         switch (tag) {
            // Tag 0 means no more input, which ends the loop.
            case 0:
               done = true;
               break;
            // Field 1 with wire type 2 gives tag (1 << 3) | 2 = 10. A repeated field 1 overwrites
            // the earlier value.
            case 10:
               value = reader.readString();
               break;
            default:
               // Unrecognised fields are skipped. A false result from skipField ends the loop.
               if (!reader.skipField(tag)) {
                  done = true;
               }
         }
      }

      // A message without field 1 reaches the adapter with a null value.
      return this.adapter.create(value);
   }

   public void write(ProtobufTagMarshaller.WriteContext writeContext, PendingCIBARequest request) throws IOException {
      TagWriter writer = writeContext.getWriter();
      PendingCIBARequest value = request;
      String stringValue = this.adapter.getValue(value);
      // When the adapter yields null, nothing is written, and reading then sees an absent field 1.
      if (stringValue != null) {
         writer.writeString(1, stringValue);
      }

   }
}
