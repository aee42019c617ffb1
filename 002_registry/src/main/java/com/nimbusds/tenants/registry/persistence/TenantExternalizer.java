/*
 * Serializes a tenant for Infinispan as one JSON string, built from toJSONObject(true) and written
 * with writeUTF. Reading parses that string with Tenant.parseForMultiTenantDeployment. The
 * registry registers it under ID 10401 when no externalizer is set for that ID.
 */
package com.nimbusds.tenants.registry.persistence;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.tenants.manager.Tenant;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * Tenant externalizer for Infinispan.
 */
public class TenantExternalizer implements AdvancedExternalizer<Tenant> {



	/**
	 * The externalizer ID (Infinispan), must be
	 * unique across the application.
	 */
	public static final int ID = 10_401;


	@Override
	public Set<Class<? extends Tenant>> getTypeClasses() {

		Set<Class<? extends Tenant>> types = new HashSet<>();
		types.add(Tenant.class);
		return types;
	}


	@Override
	public Integer getId() {
		return ID;
	}


	@Override
	public void writeObject(final ObjectOutput output, final Tenant tenant)
		throws IOException {

		// As a writeUTF string, the JSON must fit in 65535 bytes of modified UTF-8, or an
		// UTFDataFormatException is thrown.
		output.writeUTF(tenant.toJSONObject(true).toJSONString());
	}


	@Override
	public Tenant readObject(final ObjectInput input)
		throws IOException {

		try {
			return Tenant.parseForMultiTenantDeployment(input.readUTF());

		} catch (ParseException e) {

			// The ParseException is kept as the cause, so the parse error remains visible.
			throw new IOException(e.getMessage(), e);
		}
	}
}
