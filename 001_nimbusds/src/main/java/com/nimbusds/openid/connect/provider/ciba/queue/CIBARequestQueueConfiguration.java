package com.nimbusds.openid.connect.provider.ciba.queue;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.common.oauth2.SHA256BasedAccessTokenValidator;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.spi.impl.common.Loggers;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * CIBA request queue configuration.
 */
@Immutable
public class CIBARequestQueueConfiguration implements LoggableConfiguration {


	/**
	 * The configuration property parameter name prefix.
	 */
	public static final String PREFIX = "op.ciba.requestQueue.";


	/**
	 * Enables pending CIBA request queue.
	 */
	public final boolean enable;


	/**
	 * The validator of the SHA-256 hashed API access tokens,
	 * {@code null} if API access is disabled.
	 */
	public final SHA256BasedAccessTokenValidator apiAccessTokenSHA256;


	/**
	 * The names of the CIBA request parameters to include in the poll
	 * response.
	 */
	public final Set<String> requestParams;
	
	
	/**
	 * The default CIBA request parameters to include in the poll
	 * response.
	 */
	public static final Set<String> DEFAULT_REQUEST_PARAMS =
		Set.of("scope", "claims", "claims_locales", "purpose", "authorization_details", "binding_message", "user_code", "request_context");


	/**
	 * Creates a new CIBA request queue configuration.
	 *
	 * @param props Configuration properties.
	 *
	 * @throws ConfigurationException On a configuration parse
	 *                                exception.
	 */
	public CIBARequestQueueConfiguration(final Properties props)
		throws ConfigurationException {

		// The second argument of the PropertyRetriever is true.
		final PropertyRetriever pr = new PropertyRetriever(props, true);

		try {
			enable = pr.getOptBoolean(PREFIX + "enable", false);
			// The boolean argument passed here is false.
			SHA256BasedAccessTokenValidator tokenValidator = SHA256BasedAccessTokenValidator.from(
				pr,
				PREFIX + "apiAccessTokenSHA256",
				false,
				PREFIX + "apiAccessTokenSHA256.");
			// A validator with access disabled is stored as null, so log() and other callers test
			// for null rather than calling accessIsDisabled().
			apiAccessTokenSHA256 = tokenValidator.accessIsDisabled() ? null : tokenValidator;
			// The defaults are used when the property is absent. The result is copied into a
			// HashSet, so duplicate names collapse and order is not kept.
			requestParams = new HashSet<>(pr.getOptStringList(PREFIX + "requestParams", new LinkedList<>(DEFAULT_REQUEST_PARAMS)));

		} catch (final PropertyParseException e) {
			// The property key is appended so that the failing setting appears in the error
			// message.
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	@Override
	public void log() {
		
		Loggers.MAIN.info("[CQ0001] CIBA request queue enabled: {}", enable);
		
		// API token and parameter settings are parsed even when the queue is disabled, but they
		// are logged only when it is enabled.
		if (! enable) {
			return;
		}
		
		ProviderLoggers.MAIN.info("[CQ0002] CIBA request queue API access tokens: {}", apiAccessTokenSHA256 != null ? apiAccessTokenSHA256.getNumberConfiguredTokens(): "none");
		
		ProviderLoggers.MAIN.info("[CQ0003] CIBA request queue included parameters: {}", requestParams);
	}
}
