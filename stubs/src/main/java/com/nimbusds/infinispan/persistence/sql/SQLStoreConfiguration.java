/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.infinispan.persistence.sql;


import java.util.Properties;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.commons.configuration.BuiltBy;
import org.infinispan.commons.configuration.ConfigurationFor;
import org.infinispan.commons.configuration.attributes.AttributeSet;
import org.infinispan.configuration.cache.AbstractStoreConfiguration;
import org.infinispan.configuration.cache.AsyncStoreConfiguration;
import org.infinispan.configuration.parsing.Element;


/**
 * Configuration of the {@link SQLStore}, set from the properties of the
 * store element in the Infinispan XML:
 *
 * <pre>
 * &lt;persistence&gt;
 *   &lt;store class="com.nimbusds.infinispan.persistence.sql.SQLStore"&gt;
 *     &lt;property name="recordTransformer"&gt;com.example.MyTransformer&lt;/property&gt;
 *     &lt;property name="sqlDialect"&gt;H2&lt;/property&gt;
 *     &lt;property name="jdbcUrl"&gt;jdbc:h2:file:/tmp/db&lt;/property&gt;
 *   &lt;/store&gt;
 * &lt;/persistence&gt;
 * </pre>
 */
@BuiltBy(SQLStoreConfigurationBuilder.class)
@ConfigurationFor(SQLStore.class)
public class SQLStoreConfiguration extends AbstractStoreConfiguration<SQLStoreConfiguration> {


	/**
	 * The property for the record transformer class name.
	 */
	public static final String RECORD_TRANSFORMER = "recordTransformer";


	/**
	 * The property for the SQL dialect, a jOOQ {@code SQLDialect} name.
	 */
	public static final String SQL_DIALECT = "sqlDialect";


	/**
	 * The property for the JDBC URL.
	 */
	public static final String JDBC_URL = "jdbcUrl";


	/**
	 * The property for the optional JDBC user name.
	 */
	public static final String JDBC_USER = "jdbcUser";


	/**
	 * The property for the optional JDBC password.
	 */
	public static final String JDBC_PASSWORD = "jdbcPassword";


	/**
	 * Returns the attribute definitions.
	 *
	 * @return The attribute definitions.
	 */
	public static AttributeSet attributeDefinitionSet() {
		return new AttributeSet(SQLStoreConfiguration.class, AbstractStoreConfiguration.attributeDefinitionSet());
	}


	/**
	 * Creates a new SQL store configuration.
	 *
	 * @param attributes The attributes.
	 * @param async      The async store configuration.
	 */
	public SQLStoreConfiguration(final AttributeSet attributes, final AsyncStoreConfiguration async) {
		super(Element.STORE, attributes, async);
	}


	/**
	 * Returns the specified property.
	 *
	 * @param name     The property name.
	 * @param required {@code true} if the property is required.
	 *
	 * @return The trimmed value, {@code null} if not set.
	 */
	private @Nullable String get(final String name, final boolean required) {
		Properties props = properties();
		String value = props != null ? props.getProperty(name) : null;
		if (value == null || value.isBlank()) {
			if (required) {
				throw new IllegalStateException("Missing SQL store property: " + name);
			}
			return null;
		}
		return value.trim();
	}


	/**
	 * Returns the record transformer class name.
	 *
	 * @return The class name.
	 */
	public String getRecordTransformerClassName() {
		return get(RECORD_TRANSFORMER, true);
	}


	/**
	 * Returns the SQL dialect name.
	 *
	 * @return The SQL dialect name.
	 */
	public String getSQLDialectName() {
		return get(SQL_DIALECT, true);
	}


	/**
	 * Returns the JDBC URL.
	 *
	 * @return The JDBC URL.
	 */
	public String getJDBCURL() {
		return get(JDBC_URL, true);
	}


	/**
	 * Returns the JDBC user name.
	 *
	 * @return The user name, {@code null} if not set.
	 */
	public @Nullable String getJDBCUser() {
		return get(JDBC_USER, false);
	}


	/**
	 * Returns the JDBC password.
	 *
	 * @return The password, {@code null} if not set.
	 */
	public @Nullable String getJDBCPassword() {
		return get(JDBC_PASSWORD, false);
	}
}
