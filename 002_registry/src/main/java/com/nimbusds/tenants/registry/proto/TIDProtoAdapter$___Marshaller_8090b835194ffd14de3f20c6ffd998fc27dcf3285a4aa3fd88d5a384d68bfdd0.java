/*
 * Converts a TID to and from a protobuf message with a single string field, numbered 1.
 * TIDProtoAdapter maps between the object and that string: read gathers the string from the tag
 * stream and passes it to create, and write gets it from getValue and writes it back.
 */
package com.nimbusds.tenants.registry.proto;

import com.nimbusds.tenants.manager.TID;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

public final class TIDProtoAdapter$___Marshaller_8090b835194ffd14de3f20c6ffd998fc27dcf3285a4aa3fd88d5a384d68bfdd0 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<TID> {
  
  private final TIDProtoAdapter adapter;
  
  public TIDProtoAdapter$___Marshaller_8090b835194ffd14de3f20c6ffd998fc27dcf3285a4aa3fd88d5a384d68bfdd0() { this.adapter = new TIDProtoAdapter(); }
  
  @Override
  public Class<TID> getJavaClass() { return TID.class; }
  
  @Override
  public String getTypeName() { return "com.nimbusds.protostream.tenant_registry.TID"; }
  
  @Override
  public TID read(ReadContext ctx) throws IOException {
    TagReader in = ctx.getReader();
    String ret_value = null;
    boolean isDone = false;
    while (!isDone) {
      int tag = in.readTag();
      switch (tag) {
        case 0:
          isDone = true;
          break;
        // Tag 10 is field 1 with the length-delimited wire type ((1 << 3) | 2); if the field
        // repeats, the last value wins.
        case 10:
          ret_value = in.readString();
          break;
        default: {
          // Other fields are skipped; if skipField returns false, reading stops as though the
          // message had ended.
          if (!in.skipField(tag)) {
            isDone = true;
          }
        }
      }
    }
    // If field 1 never appeared, create receives null.
    return adapter.create(ret_value);
  }
  
  @Override
  public void write(WriteContext ctx, TID tID) throws IOException {
    TagWriter out = ctx.getWriter();
    String value = adapter.getValue(tID);
    if (value != null) {
      out.writeString(1, value);
    }
  }
}
