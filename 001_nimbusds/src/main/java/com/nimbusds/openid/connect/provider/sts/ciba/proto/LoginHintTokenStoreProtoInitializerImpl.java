/*
 * Registers the login_hint_token store schema and its two marshallers with a protostream
 * SerializationContext. The schema text is loaded from the classpath resource under /protostream
 * and registered under the name that getProtoFileName returns. registerMarshallers adds one new
 * marshaller for the key type and one for the authorization type.
 */
package com.nimbusds.openid.connect.provider.sts.ciba.proto;

import java.io.Reader;

import org.infinispan.protostream.FileDescriptorSource;
import org.infinispan.protostream.ResourceUtils;
import org.infinispan.protostream.SerializationContext;

/**
 * Implementation for {@link LoginHintTokenStoreProtoInitializer}
 */
public class LoginHintTokenStoreProtoInitializerImpl implements LoginHintTokenStoreProtoInitializer {
	
	public String getProtoFileName() {
		return "c2id-server-login-hint-tokens.proto";
	}
	
	public String getProtoFile() {
		return ResourceUtils.getResourceAsString(getClass(), "/protostream/c2id-server-login-hint-tokens.proto");
	}
	
	public Reader getProtoFileReader() { return ResourceUtils.getResourceAsReader(getClass(),"/protostream/c2id-server-login-hint-tokens.proto"); }
	
	public void registerSchema(SerializationContext serCtx) {
		// getProtoFile reads the resource again on every call, and its text is paired with the
		// file name to form one descriptor source.
		serCtx.registerProtoFiles(FileDescriptorSource.fromString(getProtoFileName(), getProtoFile()));
	}
	
	public void registerMarshallers(SerializationContext serCtx) {
		// Each call creates fresh marshaller instances, and each of them builds its own adapter.
		serCtx.registerMarshaller(new LoginHintTokenKeyProtoAdapter$___Marshaller_5fd528e0b6875e2968c6087f26c9b222304225344df6d7fb370985a4413308c3());
		serCtx.registerMarshaller(new LoginHintTokenAuthorizationProtoAdapter$___Marshaller_c80094846e380e0d2c7901de50d023e5fc0b1ed1466623b413d1f8f99872064e());
	}
}
