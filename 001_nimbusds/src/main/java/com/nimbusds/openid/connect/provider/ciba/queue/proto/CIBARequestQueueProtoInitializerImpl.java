/*
 * Supplies the Protostream schema for the CIBA request queue and registers marshallers for pending
 * requests and recipients. The schema text is read from a classpath resource whose folder and file
 * name match those on the implemented interface's annotation. registerSchema parses that text into
 * a file descriptor. registerMarshallers adds one marshaller per queued type, and each marshaller
 * stores its object as a single string field.
 */
package com.nimbusds.openid.connect.provider.ciba.queue.proto;

import java.io.Reader;

import org.infinispan.protostream.FileDescriptorSource;
import org.infinispan.protostream.ResourceUtils;
import org.infinispan.protostream.SerializationContext;

/**
 * @see CIBARequestQueueProtoInitializer
 */
public class CIBARequestQueueProtoInitializerImpl implements CIBARequestQueueProtoInitializer {


	@Override
	public String getProtoFileName() {

		return "c2id-server-ciba-request-queue.proto";
	}


	@Override
	public String getProtoFile() {

		// The text is re-read from the classpath on every call. The path joins the annotation's
		// schemaFilePath and schemaFileName, so renaming either one means changing it here too.
		return ResourceUtils.getResourceAsString(getClass(), "/protostream/c2id-server-ciba-request-queue.proto");
	}


	@Override
	public Reader getProtoFileReader() {

		return ResourceUtils.getResourceAsReader(getClass(), "/protostream/c2id-server-ciba-request-queue.proto");
	}


	@Override
	public void registerSchema(final SerializationContext serCtx) {

		serCtx.registerProtoFiles(FileDescriptorSource.fromString(getProtoFileName(), getProtoFile()));
	}


	@Override
	public void registerMarshallers(final SerializationContext serCtx) {

		serCtx.registerMarshaller(new PendingCIBARequestProtoAdapter$___Marshaller_96d1986c6c1194f1c3c98e9de947ce394c12ea3c260d6cb0d4da92759cddef2());
		serCtx.registerMarshaller(new CIBARequestRecipientProtoAdapter$___Marshaller_e83a23cf03c9c13fdd06af9828e628e8b2822311cfb16c3186cf149c3a466410());
	}
}
