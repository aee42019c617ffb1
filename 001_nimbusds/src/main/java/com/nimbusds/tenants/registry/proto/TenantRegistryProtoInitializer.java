/*
 * Declares a generated Protostream schema from the tenant ID and tenant adapters, so each type is
 * marshalled as one string field.
 */
package com.nimbusds.tenants.registry.proto;

import org.infinispan.protostream.GeneratedSchema;
import org.infinispan.protostream.annotations.ProtoSchema;

/**
 * The schema is written as tenant-registry.proto under /protostream.
 */
@ProtoSchema(
	includeClasses = {
		TIDProtoAdapter.class,
		TenantProtoAdapter.class
	},
	schemaPackageName = "com.nimbusds.protostream.tenant_registry",
	schemaFileName = "tenant-registry.proto",
	schemaFilePath = "/protostream"
)
public interface TenantRegistryProtoInitializer extends GeneratedSchema {}
