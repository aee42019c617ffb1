package com.nimbusds.openid.connect.provider.tls;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.oauth2.sdk.util.StringUtils;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * TLS / mutual TLS (mTLS) configuration, for client X.509 certificates
 * passed by a TLS termination proxy (RFC 8705).
 *
 * <p>Properties, all optional:
 *
 * <ul>
 *     <li>{@code op.tls.clientX509CertHeader} The name of the HTTP request
 *         header in which a TLS termination proxy passes the validated
 *         client X.509 certificate (PEM). The older key
 *         {@code op.token.clientX509CertHeader} is read when it is not
 *         set. Not set: no certificate is taken from a header.
 *     <li>{@code op.tls.blockClientX509Certs} {@code true} to ignore any
 *         client X.509 certificate at the token endpoint. Defaults to
 *         {@code false}.
 * </ul>
 */
@Immutable
public final class TLSConfiguration implements LoggableConfiguration {


	/**
	 * The property key prefix.
	 */
	public static final String PREFIX = "op.tls.";


	/**
	 * The older property key of the client X.509 certificate header.
	 */
	static final String LEGACY_CLIENT_X509_CERT_HEADER_KEY = "op.token.clientX509CertHeader";


	/**
	 * The name of the HTTP request header passing a validated client
	 * X.509 certificate from a TLS termination proxy, {@code null} if
	 * none.
	 */
	public final @Nullable String clientX509CertHeader;


	/**
	 * {@code true} if client X.509 certificates are blocked.
	 */
	public final boolean blockClientX509Certs;


	/**
	 * Creates a new TLS configuration.
	 *
	 * @param props The properties. Must not be {@code null}.
	 *
	 * @throws ConfigurationException On an invalid configuration property.
	 */
	public TLSConfiguration(final Properties props)
		throws ConfigurationException {

		PropertyRetriever pr = new PropertyRetriever(props);

		try {
			// The op.tls. key takes precedence over the older key.
			String header = pr.getOptString(PREFIX + "clientX509CertHeader", null);

			if (StringUtils.isBlank(header)) {
				// The older key is read only when the new key is missing or blank. A
				// whitespace-only new value falls through to it.
				header = pr.getOptString(LEGACY_CLIENT_X509_CERT_HEADER_KEY, null);
			}

			// Blank values from either key become null, meaning no header. Others are trimmed: "
			// X-Client-Cert " becomes "X-Client-Cert".
			clientX509CertHeader = StringUtils.isNotBlank(header) ? header.trim() : null;

			// A value that isn't a boolean throws PropertyParseException.
			blockClientX509Certs = pr.getOptBoolean(PREFIX + "blockClientX509Certs", false);

		} catch (PropertyParseException e) {
			// The message names the offending key, e.g. "...: Property:
			// op.tls.blockClientX509Certs".
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	@Override
	public void log() {

		// A null header is logged as "none".
		ProviderLoggers.MAIN.info("[OP6900] Client X.509 certificate HTTP header: {}", clientX509CertHeader != null ? clientX509CertHeader : "none");
		ProviderLoggers.MAIN.info("[OP6901] Block client X.509 certificates: {}", blockClientX509Certs);
	}
}
