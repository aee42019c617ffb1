package com.nimbusds.tenants.registry.persistence;

/**
 * Tenant registry constants.
 */
public interface Constants {


	/**
	 * Name of the tenants table in the DynamoDB persistent store.
	 */
	String TABLE_NAME = "tenants";
}
