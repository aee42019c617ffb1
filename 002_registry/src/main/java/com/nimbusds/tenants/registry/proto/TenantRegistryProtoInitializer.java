package com.nimbusds.tenants.registry.proto;

import org.infinispan.protostream.GeneratedSchema;
import org.infinispan.protostream.annotations.AutoProtoSchemaBuilder;

/**
 * Protobuf initializer for {@link TIDProtoAdapter} and
 * {@link TenantProtoAdapter}.
 *
 * <ul>
 * <li>{@code tenant-registry.proto} [schema file]
 * </ul>
 */
@AutoProtoSchemaBuilder(
	includeClasses = {
		TIDProtoAdapter.class,
		TenantProtoAdapter.class
	},
	schemaPackageName = "com.nimbusds.protostream.tenant_registry",
	schemaFileName = "tenant-registry.proto",
	schemaFilePath = "/protostream"
)
public interface TenantRegistryProtoInitializer extends GeneratedSchema {
}
