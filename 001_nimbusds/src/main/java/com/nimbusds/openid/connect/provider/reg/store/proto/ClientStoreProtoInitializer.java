package com.nimbusds.openid.connect.provider.reg.store.proto;

import org.infinispan.protostream.GeneratedSchema;
import org.infinispan.protostream.annotations.AutoProtoSchemaBuilder;

/**
 * Protostream adapter / initialiser.
 */
@AutoProtoSchemaBuilder(
    includeClasses = {
        // Key and value
        ClientIDWithTIDProtoAdapter.class,
        OIDCClientInformationProtoAdapter.class,
        // JWK sets and references
        JWKSetProtoAdapter.class,
        RequestJWTURIProtoAdapter.class,
        RequestJWTClaimsProtoAdapter.class,
        // Hashes
        AccessTokenHashProtoAdapter.class },
    schemaFileName = "c2id-server-clients.proto",
    schemaFilePath = "/protostream",
    schemaPackageName = "com.nimbusds.protostream.c2id_server"
)
public interface ClientStoreProtoInitializer extends GeneratedSchema {
}
