/*
 * At web application start-up, copies every string system property under a name with underscores
 * turned into dots and merges the copies back, so both spellings resolve.
 */
package com.nimbusds.openid.connect.provider.config;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.util.Properties;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

@ThreadSafe
public class SystemPropertyNameDotRestore implements ServletContextListener {

	
	public static Properties replaceUnderscoresWithDotsInPropertyNames(final @Nullable Properties props) {
		
		Properties out = new Properties();
		
		// Null input gives an empty, mergeable result rather than null.
		if (props == null) {
			return out;
		}
		
		// Only entries whose key and value are both strings are visited; if two keys map to the
		// same dotted name, whichever is visited last wins.
		for (String key: props.stringPropertyNames()) {
			
			String newKey = key.replaceAll("_", ".");
			
			out.put(newKey, props.getProperty(key));
		}
		
		return out;
	}
	
	
	@Override
	public void contextInitialized(ServletContextEvent servletContextEvent) {
		
		// Restore escaped db_mongo_connectionURI -> db.mongo.connectionURI
		Properties sysProps = System.getProperties();
		Properties updatedSysProps = SystemPropertyNameDotRestore.replaceUnderscoresWithDotsInPropertyNames(sysProps);
		System.getProperties().putAll(updatedSysProps);
	}


	@Override
	public void contextDestroyed(ServletContextEvent servletContextEvent) {
	
		// Do nothing
	}
}
