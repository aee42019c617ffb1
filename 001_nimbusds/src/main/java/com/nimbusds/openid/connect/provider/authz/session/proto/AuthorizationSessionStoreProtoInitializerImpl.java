/*
 * Supplies the authorization session Protobuf schema, read from a classpath resource, and
 * registers it with a serialization context together with the marshallers for consent and
 * authentication sessions. registerSchema needs to run before registerMarshallers, since each
 * marshaller's type name must resolve to a message in that schema.
 */
package com.nimbusds.openid.connect.provider.authz.session.proto;

import java.io.Reader;

import org.infinispan.protostream.FileDescriptorSource;
import org.infinispan.protostream.ResourceUtils;
import org.infinispan.protostream.SerializationContext;

public class AuthorizationSessionStoreProtoInitializerImpl implements AuthorizationSessionStoreProtoInitializer {


	@Override
	public String getProtoFileName() {
		// Must agree with the file name in the resource path used below.
		return "c2id-server-authz.proto";
	}


	@Override
	public String getProtoFile() {
		// The resource is read again on every call; nothing is cached.
		return ResourceUtils.getResourceAsString(getClass(), "/protostream/c2id-server-authz.proto");
	}


	@Override
	public Reader getProtoFileReader() {
		return ResourceUtils.getResourceAsReader(getClass(), "/protostream/c2id-server-authz.proto");
	}


	@Override
	public void registerSchema(SerializationContext serCtx) {
		// Registers the schema text from getProtoFile under the name from getProtoFileName.
		serCtx.registerProtoFiles(FileDescriptorSource.fromString(getProtoFileName(), getProtoFile()));
	}


	@Override
	public void registerMarshallers(SerializationContext serCtx) {
		serCtx.registerMarshaller(new ConsentSessionProtoAdapter$___Marshaller_229e2e7058f7c55d4a3fe1a56510cbdcd4fc6159ecc33617a05bd6cc2de1f40e());
		serCtx.registerMarshaller(new AuthenticationSessionProtoAdapter$___Marshaller_a5a5e2de74dfc679fc21705c300f3f7d57ac2d045354aeb6cc5f546b13f312e5());
	}
}
