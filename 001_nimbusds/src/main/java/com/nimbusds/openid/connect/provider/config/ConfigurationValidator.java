/*
 * Checks a property set by constructing, in turn, each configuration class that reads it and
 * discarding the results. The first constructor that rejects a property throws
 * ConfigurationException, and the classes after it are skipped.
 */
package com.nimbusds.openid.connect.provider.config;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.MonitorConfiguration;
import com.nimbusds.common.servlet.MonitorServlet;
import com.nimbusds.sessionstore.InternalConfiguration;
import com.nimbusds.sessionstore.TenantConfiguration;

import java.util.Properties;

public class ConfigurationValidator {
	
	
	public static void validate(final Properties props)
		throws ConfigurationException {
		
		// Run first, so errors in OP properties are reported before errors in the store and
		// monitor settings.
		new Configuration(props);
		new TenantConfiguration(props);
		new com.nimbusds.keystore.TenantConfiguration(props);
		new InternalConfiguration(props);
		new com.nimbusds.authzstore.Configuration(props);
		new MonitorConfiguration(props);
		new MonitorServlet.Configuration(props);
	}
}
