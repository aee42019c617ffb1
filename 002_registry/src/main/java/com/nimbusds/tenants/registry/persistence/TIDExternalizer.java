/*
 * Serializes a tenant ID for Infinispan as its string value written with writeUTF, and rebuilds it
 * by passing the string read back to the TID constructor. The registry registers it under ID 10400
 * when no externalizer is set for that ID.
 */
package com.nimbusds.tenants.registry.persistence;

import com.nimbusds.tenants.manager.TID;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * Tenant ID externalizer for Infinispan.
 */
public class TIDExternalizer implements AdvancedExternalizer<TID> {


	/**
	 * The externalizer ID (Infinispan), must be
	 * unique across the application.
	 */
	public static final int ID = 10_400;

	@Override
	public Set<Class<? extends TID>> getTypeClasses() {

		Set<Class<? extends TID>> types = new HashSet<>();
		types.add(TID.class);
		return types;
	}


	@Override
	public Integer getId() {
		return ID;
	}


	@Override
	public void writeObject(final ObjectOutput output, final TID tid)
		throws IOException {

		// writeUTF throws UTFDataFormatException when the modified UTF-8 form is longer than 65535
		// bytes.
		output.writeUTF(tid.getValue());
	}


	@Override
	public TID readObject(final ObjectInput input)
		throws IOException {

		String value = input.readUTF();

		try {
			return new TID(value);

		} catch (Exception e) {
			// Any exception from the constructor is rethrown as an IOException carrying only its
			// message.
			throw new IOException(e.getMessage());
		}
	}
}
