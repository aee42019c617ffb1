package com.nimbusds.openid.connect.provider.reg.store.proto;

import java.io.Reader;

import org.infinispan.protostream.FileDescriptorSource;
import org.infinispan.protostream.ResourceUtils;
import org.infinispan.protostream.SerializationContext;

/**
 * Implementation class for protostream.
 */
public class ClientStoreProtoInitializerImpl implements ClientStoreProtoInitializer {
   /**
    * Returns the name of the Protobuf file with extra custom marshallers, as defined in the {@link
    * AutoProtoSchemaBuilder} annotation.
    *
    * @return the name of the Protobuf file; all implementations must return the proto filename
    * 'c2id-server-clients.proto'.
    */
   @Override
   public String getProtoFileName() {
      // Must match schemaFileName on ClientStoreProtoInitializer, or the schema and marshallers
      // won't line up.
      return "c2id-server-clients.proto";
   }

   /**
    * Returns the Protobuf file with extra custom marshallers, as defined in the {@link
    * AutoProtoSchemaBuilder} annotation.
    *
    * @return the Protobuf schema file
    */
   @Override
   public String getProtoFile() {
      // Loads the schema from the classpath resource at schemaFilePath plus the file name. The
      // resource must be bundled with this class.
      return ResourceUtils.getResourceAsString(this.getClass(), "/protostream/c2id-server-clients.proto");
   }

   /**
    * Returns the Protobuf file with extra custom marshallers as a Reader, as defined in the {@link
    * AutoProtoSchemaBuilder} annotation.
    *
    * @return the reader for the proto schema file
    */
   @Override
   public Reader getProtoFileReader() {
      return ResourceUtils.getResourceAsReader(this.getClass(), "/protostream/c2id-server-clients.proto");
   }

   /**
    * Registers the schema under its file name so that the type names returned by each marshaller
    * resolve within package com.nimbusds.protostream.c2id_server.
    */
   @Override
   public void registerSchema(final SerializationContext serializationContext) {
      // The schema must be registered before the marshallers, since each marshaller's type name is
      // looked up in it.
      serializationContext.registerProtoFiles(FileDescriptorSource.fromString(getProtoFileName(), getProtoFile()));
   }

   /**
    * Registers one marshaller for each adapter listed in includeClasses. Adding an adapter there
    * without a line here leaves its type without a marshaller.
    */
   @Override
   public void registerMarshallers(final SerializationContext serializationContext) {
      serializationContext.registerMarshaller(new RequestJWTURIProtoAdapter$___Marshaller_bb7139a8abc82fe5f8976b68956745e834515116b17cf060d3068311704b6b28());
      serializationContext.registerMarshaller(new ClientIDWithTIDProtoAdapter$___Marshaller_2da9d8ed3ea4a6a8e7f13b8e215366a34c4ec7610293a2d3dee8cea561164af8());
      serializationContext.registerMarshaller(new JWKSetProtoAdapter$___Marshaller_74bea98b55d4098fb2cebdd47887cc3ea3ecddc23683e9fad00c440c732e20d7());
      serializationContext.registerMarshaller(new RequestJWTClaimsProtoAdapter$___Marshaller_893e771c9e09ebd30cbddca77eb7a0585581754e0ff6b100531308900ae3d42c());
      serializationContext.registerMarshaller(new AccessTokenHashProtoAdapter$___Marshaller_c3744174dd3477ad035119671be40e530e992e64c4c9e1042c6e9216b71ef3f2());
      serializationContext.registerMarshaller(new OIDCClientInformationProtoAdapter$___Marshaller_7c63f714c3e033ce54863484e96823cef6768c81df623708eff9c19b00e604ad());
   }
}
