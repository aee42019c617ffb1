package com.nimbusds.openid.connect.provider.ciba.queue.proto;

import org.infinispan.protostream.GeneratedSchema;
import org.infinispan.protostream.annotations.AutoProtoSchemaBuilder;

/**
 * Protostream adapters for the CIBA request queue.
 *
 * @see CIBARequestRecipientProtoAdapter
 * @see PendingCIBARequestProtoAdapter
 */
@AutoProtoSchemaBuilder(
	includeClasses = {
		CIBARequestRecipientProtoAdapter.class,
		PendingCIBARequestProtoAdapter.class
	},
	schemaFileName = "c2id-server-ciba-request-queue.proto",
	schemaFilePath = "/protostream",
	schemaPackageName = "com.nimbusds.protostream.c2id_server"
)
public interface CIBARequestQueueProtoInitializer extends GeneratedSchema {}
