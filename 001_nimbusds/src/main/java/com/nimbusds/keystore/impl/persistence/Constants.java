package com.nimbusds.keystore.impl.persistence;

/**
 * DynamoDB table constants.
 */
public interface Constants {


	/**
	 * The name of the {@code jwks} DynamoDB table.
	 */
	String JWKS_TABLE_NAME                          = "jwks";


	/**
	 * The name of the {@code jwks_history} DynamoDB table.
	 */
	String JWKS_HISTORY_TABLE_NAME                  = "jwks_history";
}
