package com.nimbusds.openid.connect.provider.config;

import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.spi.config.SystemPropertiesSource;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.util.Properties;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Loads additional system properties from the available
 * {@link SystemPropertiesSource} implementations.
 */
@ThreadSafe
public class SystemPropertiesLoader implements ServletContextListener {


	/**
	 * The system property name for the system properties file location.
	 * System properties are now loaded using the
	 * {@link SystemPropertiesSource} service provider interface.
	 */
	@Deprecated
	public static final String SYSTEM_PROPERTY_NAME = "systemPropertiesFile";


	/**
	 * Backwards compatibility with the legacy 'systemPropertiesFile'
	 * system property.
	 */
	protected void processLegacySystemPropertiesFile() {

		String fileLocation = System.getProperty(SystemPropertiesLoader.SYSTEM_PROPERTY_NAME);

		if (StringUtils.isNotBlank(fileLocation)) {
			
			// The legacy file path is turned into a file URI under systemPropertiesURL, so it must
			// run before the sources are loaded.
			String fileURI = "file://" + fileLocation.trim();
			System.setProperty("systemPropertiesURL", fileURI);
		}
	}


	/**
	 * Retrieves system properties from the available
	 * {@link SystemPropertiesSource} implementations.
	 *
	 * @return The properties
	 */
	protected Properties retrieveSystemPropertiesFromSources() {

		ServiceLoader<SystemPropertiesSource> spiLoader = ServiceLoader.load(SystemPropertiesSource.class);
		Properties aggregatedProps = new Properties();

		// Counter only numbers the log lines; AtomicInteger is used because a lambda cannot change
		// a local int.
		AtomicInteger sourceNum = new AtomicInteger(1);

		try {
			// Sources are applied in service loader order, so a later source overrides an earlier
			// one on duplicate names.
			spiLoader.forEach(source -> {

				ProviderLoggers.MAIN.info("[OP0012] Loaded SystemPropertiesSource [{}]: class={}",
					sourceNum.getAndIncrement(), source.getClass().getCanonicalName());

				Properties retrievedProps = source.getProperties();

				// A source returning null or empty properties is skipped rather than failing the
				// startup.
				if (MapUtils.isNotEmpty(retrievedProps)) {
					aggregatedProps.putAll(retrievedProps);
				}

			});

			return aggregatedProps;

		} catch (ServiceConfigurationError serviceError) {
			// A broken service registration stops startup with a ProviderException instead of
			// running with partial properties.
			ProviderLoggers.MAIN.fatal("[OP0010] Couldn't load SystemPropertiesSource: {}",  serviceError.getMessage());
			throw new ProviderException(serviceError.getMessage(), serviceError);
		}
	}


	@Override
	public void contextInitialized(ServletContextEvent servletContextEvent) {

		// Must precede retrieval so that a source reading systemPropertiesURL sees the value
		// derived from the legacy property.
		processLegacySystemPropertiesFile();

		Properties additionalProps = retrieveSystemPropertiesFromSources();

		// Loaded properties override any existing system property with the same name.
		System.getProperties().putAll(additionalProps);
	}


	@Override
	public void contextDestroyed(ServletContextEvent servletContextEvent) {
		// Do nothing
	}
}
