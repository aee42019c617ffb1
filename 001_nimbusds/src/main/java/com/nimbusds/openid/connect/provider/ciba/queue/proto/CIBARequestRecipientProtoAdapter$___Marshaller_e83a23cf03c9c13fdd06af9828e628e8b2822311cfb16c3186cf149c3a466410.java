/*
 * Converts a CIBA request recipient to and from a protobuf message that holds one string field,
 * number 1. Writing asks the adapter for the recipient's string form. Reading scans tags until
 * input ends, keeps the string found in field 1 and passes it to the adapter's factory to rebuild
 * the recipient.
 */
package com.nimbusds.openid.connect.provider.ciba.queue.proto;

import com.nimbusds.openid.connect.provider.ciba.queue.CIBARequestRecipient;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class CIBARequestRecipientProtoAdapter$___Marshaller_e83a23cf03c9c13fdd06af9828e628e8b2822311cfb16c3186cf149c3a466410 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<CIBARequestRecipient> {
   /**
    * A single adapter is used for both reading and writing. It has no fields, so sharing it across
    * calls keeps no state between them.
    */
   private final CIBARequestRecipientProtoAdapter adapter = new CIBARequestRecipientProtoAdapter();

   public Class<CIBARequestRecipient> getJavaClass() {
      return CIBARequestRecipient.class;
   }

   public String getTypeName() {
      return "com.nimbusds.protostream.c2id_server.CIBARequestRecipient";
   }

   public CIBARequestRecipient read(ProtobufTagMarshaller.ReadContext readContext) throws IOException {
      TagReader reader = readContext.getReader();
      String value = null;
      boolean done = false;

      while(!done) {
         int tag = reader.readTag();
         switch (tag) {
            // A tag of 0 marks the end of the message input.
            case 0:
               done = true;
               break;
            // Tag 10 is field 1 with wire type 2 (length-delimited): (1 << 3) | 2 = 10. If the
            // field repeats, the last value wins.
            case 10:
               value = reader.readString();
               break;
            default:
               // Unknown fields are skipped so that messages with extra fields can still be read.
               // When skipField returns false, reading stops.
               if (!reader.skipField(tag)) {
                  done = true;
               }
         }
      }

      // If field 1 never appeared, value is still null here and is passed to the adapter as is.
      return this.adapter.create(value);
   }

   public void write(ProtobufTagMarshaller.WriteContext writeContext, CIBARequestRecipient recipient) throws IOException {
      TagWriter writer = writeContext.getWriter();
      CIBARequestRecipient value = recipient;
      String stringValue = this.adapter.getValue(value);
      // A null string leaves field 1 out entirely, and the reader then treats it as absent.
      if (stringValue != null) {
         writer.writeString(1, stringValue);
      }

   }
}
