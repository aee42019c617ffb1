package com.nimbusds.sessionstore;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

import net.jcip.annotations.Immutable;

/**
 * Immutable server-wide (internal) configuration of the subject session
 * store, the same for all tenants. System properties override the given
 * properties.
 *
 * <ul>
 *     <li>sessionStore.quotaPerSubject - The maximum number of sessions
 *         that a subject may have at a time within a tenant, zero or
 *         negative for no limit. The default is 25.
 * </ul>
 */
@Immutable
public final class InternalConfiguration implements LoggableConfiguration {


	/**
	 * The prefix of the properties.
	 */
	public static final String PREFIX = "sessionStore.";


	/**
	 * The default session quota per subject.
	 */
	public static final int DEFAULT_QUOTA_PER_SUBJECT = 25;


	/**
	 * The maximum number of sessions per subject, zero or negative for no
	 * limit.
	 */
	public final int quotaPerSubject;


	/**
	 * Creates a new subject session store internal configuration.
	 *
	 * @param props The properties. Must not be {@code null}.
	 *
	 * @throws ConfigurationException On a configuration error.
	 */
	public InternalConfiguration(final Properties props)
		throws ConfigurationException {

		// The true flag lets system properties override the given properties, as the class
		// description states.
		PropertyRetriever pr = new PropertyRetriever(props, true);

		try {
			// A missing property gives 25. A non-integer value fails with the key named in the
			// message. There is no range check, so zero and negative values are accepted and mean
			// no limit.
			quotaPerSubject = pr.getOptInt(PREFIX + "quotaPerSubject", DEFAULT_QUOTA_PER_SUBJECT);
		} catch (PropertyParseException e) {
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	@Override
	public void log() {

		// Only a positive quota is logged as a number. Zero and negative values log as "no limit".
		Loggers.MAIN.info("[SS0110] Subject session store quota per subject: {}", quotaPerSubject > 0 ? quotaPerSubject : "no limit");
	}
}
