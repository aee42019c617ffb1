/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.infinispan.persistence.sql;


import org.infinispan.configuration.cache.AbstractStoreConfigurationBuilder;
import org.infinispan.configuration.cache.PersistenceConfigurationBuilder;


/**
 * Builder of {@link SQLStoreConfiguration}. The store is not segmented;
 * its settings are given as properties.
 */
public class SQLStoreConfigurationBuilder extends AbstractStoreConfigurationBuilder<SQLStoreConfiguration, SQLStoreConfigurationBuilder> {


	/**
	 * Creates a new SQL store configuration builder.
	 *
	 * @param builder The parent persistence configuration builder.
	 */
	public SQLStoreConfigurationBuilder(final PersistenceConfigurationBuilder builder) {
		super(builder, SQLStoreConfiguration.attributeDefinitionSet());
		segmented(false);
	}


	@Override
	public SQLStoreConfiguration create() {
		return new SQLStoreConfiguration(attributes.protect(), async.create());
	}


	@Override
	public SQLStoreConfigurationBuilder self() {
		return this;
	}
}
