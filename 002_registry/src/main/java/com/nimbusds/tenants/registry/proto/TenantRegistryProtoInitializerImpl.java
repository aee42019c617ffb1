/*
 * Serves the tenant-registry.proto schema from the classpath under /protostream and registers it
 * with a protostream SerializationContext, together with the TID and Tenant marshallers.
 */
package com.nimbusds.tenants.registry.proto;

import java.io.Reader;

import org.infinispan.protostream.FileDescriptorSource;
import org.infinispan.protostream.SerializationContext;
import org.infinispan.protostream.impl.ResourceUtils;

public class TenantRegistryProtoInitializerImpl implements TenantRegistryProtoInitializer {

	@Override
	public String getProtoFileName() {
		return "tenant-registry.proto";
	}

	@Override
	public String getProtoFile() {
		return ResourceUtils.getResourceAsString(getClass(), "/protostream/tenant-registry.proto");
	}

	@Override
	public Reader getProtoFileReader() {
		return ResourceUtils.getResourceAsReader(getClass(), "/protostream/tenant-registry.proto");
	}

	@Override
	public void registerSchema(SerializationContext serCtx) {
		// Registers the schema text from getProtoFile under the name from getProtoFileName.
		serCtx.registerProtoFiles(FileDescriptorSource.fromString(getProtoFileName(), getProtoFile()));
	}

	@Override
	public void registerMarshallers(SerializationContext serCtx) {
		// Each marshaller creates its own adapter instance when it is constructed here.
		serCtx.registerMarshaller(new TIDProtoAdapter$___Marshaller_8090b835194ffd14de3f20c6ffd998fc27dcf3285a4aa3fd88d5a384d68bfdd0());
		serCtx.registerMarshaller(new TenantProtoAdapter$___Marshaller_d3101af642250f4089824fd4c7b2a9290df19ee6282fa236c80604fc4b46b04());
	}
}
