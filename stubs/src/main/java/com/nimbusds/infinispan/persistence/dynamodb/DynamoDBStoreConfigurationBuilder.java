/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.infinispan.persistence.dynamodb;


import org.infinispan.configuration.cache.AbstractStoreConfigurationBuilder;
import org.infinispan.configuration.cache.PersistenceConfigurationBuilder;


/**
 * Builder of {@link DynamoDBStoreConfiguration}. The store is not
 * segmented; its settings are given as properties.
 */
public class DynamoDBStoreConfigurationBuilder extends AbstractStoreConfigurationBuilder<DynamoDBStoreConfiguration, DynamoDBStoreConfigurationBuilder> {


	/**
	 * Creates a new DynamoDB store configuration builder.
	 *
	 * @param builder The parent persistence configuration builder.
	 */
	public DynamoDBStoreConfigurationBuilder(final PersistenceConfigurationBuilder builder) {
		super(builder, DynamoDBStoreConfiguration.attributeDefinitionSet());
		segmented(false);
	}


	@Override
	public DynamoDBStoreConfiguration create() {
		return new DynamoDBStoreConfiguration(attributes.protect(), async.create());
	}


	@Override
	public DynamoDBStoreConfigurationBuilder self() {
		return this;
	}
}
