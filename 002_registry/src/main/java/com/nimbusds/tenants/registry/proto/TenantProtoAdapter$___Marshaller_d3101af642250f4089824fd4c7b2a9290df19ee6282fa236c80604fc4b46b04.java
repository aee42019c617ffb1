/*
 * Serialises a Tenant as a protobuf message whose only field is string field 1. TenantProtoAdapter
 * turns a Tenant into that string on write and builds a Tenant from it on read.
 */
package com.nimbusds.tenants.registry.proto;

import com.nimbusds.tenants.manager.Tenant;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

public final class TenantProtoAdapter$___Marshaller_d3101af642250f4089824fd4c7b2a9290df19ee6282fa236c80604fc4b46b04 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<Tenant> {
  
  private final TenantProtoAdapter adapter;
  
  public TenantProtoAdapter$___Marshaller_d3101af642250f4089824fd4c7b2a9290df19ee6282fa236c80604fc4b46b04() { this.adapter = new TenantProtoAdapter(); }
  
  @Override
  public Class<Tenant> getJavaClass() { return Tenant.class; }
  
  @Override
  public String getTypeName() { return "com.nimbusds.protostream.tenant_registry.Tenant"; }
  
  @Override
  public Tenant read(ReadContext ctx) throws IOException {
    TagReader in = ctx.getReader();
    String ret_value = null;
    boolean isDone = false;
    while (!isDone) {
      int tag = in.readTag();
      switch (tag) {
        case 0:
          isDone = true;
          break;
        // Field 1 arrives as tag 10, since protobuf tags combine the field number with wire type 2
        // for strings; a repeated field overwrites the earlier value.
        case 10:
          ret_value = in.readString();
          break;
        default: {
          // Unrecognised tags are passed over; a false result from skipField ends the loop early.
          if (!in.skipField(tag)) {
            isDone = true;
          }
        }
      }
    }
    return adapter.create(ret_value);
  }
  
  @Override
  public void write(WriteContext ctx, Tenant tenant) throws IOException {
    TagWriter out = ctx.getWriter();
    String value = adapter.getValue(tenant);
    // A null value writes nothing, so reading that message hands null to create.
    if (value != null) {
      out.writeString(1, value);
    }
  }
}
