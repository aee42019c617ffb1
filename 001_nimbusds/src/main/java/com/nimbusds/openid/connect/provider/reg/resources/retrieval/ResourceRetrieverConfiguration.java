package com.nimbusds.openid.connect.provider.reg.resources.retrieval;

import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

import net.jcip.annotations.Immutable;

/**
 * The resource retriever configuration.
 *
 *   <ul>
 *     <li>{@code httpConnectTimeout}: The HTTP connect timeout in
 *         milliseconds.
 *     <li>{@code httpReadTimeout}: The HTTP read timeout in milliseconds.
 *   </ul>
 */
@Immutable
public final class ResourceRetrieverConfiguration implements LoggableConfiguration {
	
	
	/**
	 * The HTTP connect timeout in milliseconds.
	 */
	public final int httpConnectTimeout;
	
	
	/**
	 * Default HTTP connect timeout in milliseconds.
	 */
	public static final int DEFAULT_HTTP_CONNECT_TIMEOUT = 1000;
	
	
	/**
	 * The HTTP read timeout in milliseconds.
	 */
	public final int httpReadTimeout;
	
	
	/**
	 * Default HTTP read timeout in milliseconds.
	 */
	public static final int DEFAULT_HTTP_READ_TIMEOUT = 1000;
	
	
	/**
	 * Creates a new resource retriever configuration.
	 *
	 * @param prefix Property name prefix.
	 * @param props  The configuration properties. Must not be
	 *               {@code null}.
	 *
	 * @throws PropertyParseException On a invalid property.
	 */
	public ResourceRetrieverConfiguration(final String prefix, final Properties props)
		throws PropertyParseException {
		
		// The second argument is passed as true to the property retriever; absent keys fall back
		// to the defaults given in each getOptInt call.
		PropertyRetriever pr = new PropertyRetriever(props, true);
		
		// Property names are the prefix concatenated directly, so a prefix like "op.reg." yields
		// "op.reg.httpConnectTimeout"; the prefix must carry its own separator.
		httpConnectTimeout = pr.getOptInt(prefix + "httpConnectTimeout", DEFAULT_HTTP_CONNECT_TIMEOUT);
		
		// Zero passes this check, so a configured 0 is accepted; only negative values are
		// rejected.
		if (httpConnectTimeout < 0) {
			throw new PropertyParseException(
				"The HTTP connect timeout must not be negative",
				prefix + "httpConnectTimeout",
				"" + httpConnectTimeout);
		}
		
		// Parsed only after the connect timeout has passed its check, so a bad connect value is
		// reported first.
		httpReadTimeout = pr.getOptInt(prefix + "httpReadTimeout", DEFAULT_HTTP_READ_TIMEOUT);
		
		if (httpReadTimeout < 0) {
			throw new PropertyParseException(
				"The HTTP read timeout must not be negative",
				prefix + "httpReadTimeout",
				"" + httpReadTimeout);
		}
	}
	
	
	/**
	 * Creates a new resource retriever configuration with defaults.
	 */
	public ResourceRetrieverConfiguration() {
		// Same values the parsing constructor uses when both properties are absent, so either
		// constructor gives 1000 ms for each timeout by default.
		httpConnectTimeout = DEFAULT_HTTP_CONNECT_TIMEOUT;
		httpReadTimeout = DEFAULT_HTTP_READ_TIMEOUT;
	}
	
	
	@Override
	public void log() {
	
		ProviderLoggers.MAIN.info("[OP5190] Resource retriever HTTP connect timeout: {}ms", httpConnectTimeout);
		
		ProviderLoggers.MAIN.info("[OP5191] Resource retriever HTTP read timeout: {}ms", httpReadTimeout);
	}
}
