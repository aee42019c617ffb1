package com.nimbusds.openid.connect.provider.common.persistence.dynamodb;

/**
 * Base for DynamoDB item transformers whose items may carry a time-to-live
 * (TTL) attribute, written when TTL is enabled for the table.
 */
public abstract class BaseDynamoDBItemTransformerWithTTL {


	/**
	 * {@code true} if the TTL attribute is written, set at init.
	 */
	protected boolean ttlEnabled = false;
}
