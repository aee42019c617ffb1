package com.nimbusds.openid.connect.provider.sts.ciba.proto;

import org.infinispan.protostream.GeneratedSchema;
import org.infinispan.protostream.annotations.AutoProtoSchemaBuilder;

/**
 * Protobuf AutoProtoSchemaBuilder for the login_hint_token store.
 */
@AutoProtoSchemaBuilder(
	includeClasses = {
		LoginHintTokenKeyProtoAdapter.class,
		LoginHintTokenAuthorizationProtoAdapter.class
	
	},
	schemaFileName = "c2id-server-login-hint-tokens.proto",
	schemaFilePath = "/protostream",
	schemaPackageName = "com.nimbusds.protostream.c2id_server")
public interface LoginHintTokenStoreProtoInitializer extends GeneratedSchema {}
