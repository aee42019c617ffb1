package com.nimbusds.openid.connect.provider.authz.session.proto;

import org.infinispan.protostream.GeneratedSchema;
import org.infinispan.protostream.annotations.AutoProtoSchemaBuilder;

/**
 * Authorization session store Protobuf schema initialiser for Infinispan.
 */
@AutoProtoSchemaBuilder(
	includeClasses = {
		AuthenticationSessionProtoAdapter.class,
		ConsentSessionProtoAdapter.class
	},
	schemaFileName = "c2id-server-authz.proto",
	schemaFilePath = "/protostream",
	schemaPackageName = "com.nimbusds.protostream.c2id_server")
public interface AuthorizationSessionStoreProtoInitializer extends GeneratedSchema {
	// empty
}
