/*
 * Declares the ProtoStream schema, generated as key-store.proto under /protostream in package
 * com.nimbusds.protostream.key_store, that registers the four adapters so their types can be
 * marshalled.
 */
package com.nimbusds.keystore.impl.proto;

import org.infinispan.protostream.GeneratedSchema;
import org.infinispan.protostream.annotations.ProtoSchema;

@ProtoSchema(includeClasses = { 
	TIDProtoAdapter.class,
	ContextKeyProtoAdapter.class,
	TimeStampedContextKeyProtoAdapter.class,
	TimeStampedEncryptedJWKSetProtoAdapter.class
},
schemaFileName = "key-store.proto", 
schemaFilePath = "/protostream",
schemaPackageName = "com.nimbusds.protostream.key_store")
public interface KeyStoreProtoInitializer extends GeneratedSchema {

}
