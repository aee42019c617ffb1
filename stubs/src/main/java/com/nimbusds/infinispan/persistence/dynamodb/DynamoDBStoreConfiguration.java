/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.infinispan.persistence.dynamodb;


import java.util.Properties;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.commons.configuration.BuiltBy;
import org.infinispan.commons.configuration.ConfigurationFor;
import org.infinispan.commons.configuration.attributes.AttributeSet;
import org.infinispan.configuration.cache.AbstractStoreConfiguration;
import org.infinispan.configuration.cache.AsyncStoreConfiguration;
import org.infinispan.configuration.parsing.Element;


/**
 * Configuration of the {@link DynamoDBStore}, set from the properties of
 * the store element in the Infinispan XML:
 *
 * <pre>
 * &lt;persistence&gt;
 *   &lt;store class="com.nimbusds.infinispan.persistence.dynamodb.DynamoDBStore"&gt;
 *     &lt;property name="itemTransformer"&gt;com.example.MyTransformer&lt;/property&gt;
 *     &lt;property name="tablePrefix"&gt;test_&lt;/property&gt;
 *     &lt;property name="enableTTL"&gt;true&lt;/property&gt;
 *   &lt;/store&gt;
 * &lt;/persistence&gt;
 * </pre>
 */
@BuiltBy(DynamoDBStoreConfigurationBuilder.class)
@ConfigurationFor(DynamoDBStore.class)
public class DynamoDBStoreConfiguration extends AbstractStoreConfiguration<DynamoDBStoreConfiguration> {


	/**
	 * The property for the item transformer class name.
	 */
	public static final String ITEM_TRANSFORMER = "itemTransformer";


	/**
	 * The property for the optional table name prefix.
	 */
	public static final String TABLE_PREFIX = "tablePrefix";


	/**
	 * The property to enable the time-to-live attribute of the items,
	 * {@code false} if not set.
	 */
	public static final String ENABLE_TTL = "enableTTL";


	/**
	 * Returns the attribute definitions.
	 *
	 * @return The attribute definitions.
	 */
	public static AttributeSet attributeDefinitionSet() {
		return new AttributeSet(DynamoDBStoreConfiguration.class, AbstractStoreConfiguration.attributeDefinitionSet());
	}


	/**
	 * Creates a new DynamoDB store configuration.
	 *
	 * @param attributes The attributes.
	 * @param async      The async store configuration.
	 */
	public DynamoDBStoreConfiguration(final AttributeSet attributes, final AsyncStoreConfiguration async) {
		super(Element.STORE, attributes, async);
	}


	/**
	 * Returns the specified property.
	 *
	 * @param name The property name.
	 *
	 * @return The trimmed value, {@code null} if not set.
	 */
	private @Nullable String get(final String name) {
		Properties props = properties();
		String value = props != null ? props.getProperty(name) : null;
		return value == null || value.isBlank() ? null : value.trim();
	}


	/**
	 * Returns the item transformer class name.
	 *
	 * @return The class name.
	 */
	public String getItemTransformerClassName() {
		String value = get(ITEM_TRANSFORMER);
		if (value == null) {
			throw new IllegalStateException("Missing DynamoDB store property: " + ITEM_TRANSFORMER);
		}
		return value;
	}


	/**
	 * Returns the table name prefix.
	 *
	 * @return The prefix, empty if not set.
	 */
	public String getTablePrefix() {
		String value = get(TABLE_PREFIX);
		return value != null ? value : "";
	}


	/**
	 * Returns {@code true} if the time-to-live attribute is enabled.
	 *
	 * @return {@code true} if TTL is enabled.
	 */
	public boolean isEnableTTL() {
		return Boolean.parseBoolean(get(ENABLE_TTL));
	}
}
