package com.nimbusds.keystore;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.text.ParseException;
import java.util.Properties;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Global module configuration.
 */
@Immutable
public final class GlobalConfiguration implements LoggableConfiguration {
	
	
	/**
	 * The namespace prefix.
	 */
	public static final String PREFIX = "keyStore.";
	
	
 	public static final String ENC_JWK_FILENAME = "/WEB-INF/keyStoreEncJWK.json";
	
	
	/**
	 * The thumbprint of the demo key store encryption JWK, not for
	 * production use.
	 */
 	public static final Base64URL DEMO_ENC_JWK_THUMBPRINT = new Base64URL("EjhINBvDjzr-KPv7IP6Ty5XQiFBM34Mh3NoBv8kcNao");
	
	
	/**
	 * The optional AES encryption JWK for the key store.
	 */
	public final @Nullable OctetSequenceKey encJWK;
	
	
	private static OctetSequenceKey parseEncJWK(final String propName, final String propValue)
		throws PropertyParseException  {
		
		String jwkString;
		
		// A value starting with "{" after trimming is taken as raw JSON. Anything else is decoded
		// as base64url JSON.
		if (propValue.trim().startsWith("{")) {
			jwkString = propValue;
		} else {
			// base64url-encoded JWK assumed
			jwkString = new Base64URL(propValue).decodeToString();
		}
		
		OctetSequenceKey encJWK;
		try {
			encJWK = OctetSequenceKey.parse(jwkString);
		} catch (ParseException e) {
			throw new PropertyParseException("Invalid key store AES encryption JWK: " + e.getMessage(), propName);
		}
		
		// The key size is checked before the matcher, so a wrong size gets its own dedicated
		// message.
		if (! JWKsSpec.KeyStore.KEY_BIT_SIZES.contains(encJWK.size())) {
			throw new PropertyParseException(JWKsSpec.KeyStore.UNSUPPORTED_KEY_SIZE_MESSAGE, propName);
		}
		
		if (! JWKsSpec.KeyStore.KEY_MATCHER.matches(encJWK)) {
			throw new PropertyParseException("Invalid key store AES encryption JWK, required properties: " + JWKsSpec.KeyStore.KEY_MATCHER, propName);
		}
		
		return encJWK;
	}
	
	
	/**
	 * Creates a new module configuration from the specified properties.
	 *
	 * @param props The configuration properties. Must not be
	 *              {@code null}.
	 *
	 * @throws ConfigurationException On a invalid configuration.
	 */
	public GlobalConfiguration(final Properties props)
		throws ConfigurationException {
		
		PropertyRetriever pr = new PropertyRetriever(props, true);
		
		try {
			// The inline property takes precedence over the file. A blank value counts as not
			// configured.
			String jwkString = pr.getOptString("keyStore.encJWK", null);
			// The "file:" key holds the content of the file read through the retriever, not a
			// path.
			String jwkFilenameString = pr.getOptString("file:" + ENC_JWK_FILENAME, null);
			
			// Try parse the raw JWK string value if configured
			if (jwkString != null && ! jwkString.isBlank()) {
				encJWK = parseEncJWK("keyStore.encJWK", jwkString);
				
			// Else try parse the AES JWK encoded in the raw string file content
			} else if (jwkFilenameString != null && ! jwkFilenameString.isBlank()) {
				encJWK = parseEncJWK("file:" + ENC_JWK_FILENAME, jwkFilenameString);
			
			// Not configured in either way
			} else {
				encJWK = null;
			}
			
			// Demo JWK is not for production
			if (encJWK != null) {
				
				try {
					// The demo key is rejected only when the system property env equals "prod",
					// and env defaults to "dev".
					if ("prod".equals(System.getProperty("env", "dev")) &&
						DEMO_ENC_JWK_THUMBPRINT.equals(encJWK.computeThumbprint())
					) {
						throw new PropertyParseException("The key store is configured with the demo AES encryption JWK, generate a new JWK for production use", "keyStore.encJWK");
					}
				} catch (JOSEException e) {
					// Should never happen
					throw new RuntimeException(e);
				}
			}
			
		} catch (PropertyParseException e) {
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}
	
	
	@Override
	public void log() {
		
		if (encJWK != null) {
			
			// The thumbprint is computed again here for logging and for the demo-key warning,
			// which applies in any environment.
			Base64URL thumbprint = computeThumbprint(encJWK);
			
			Loggers.MAIN.info("[KS0100] Key store AES encryption JWK: size={} kid={} thumbprint={}", encJWK.size(), encJWK.getKeyID(), thumbprint);
			
			// Remind to use a real key encryption key
			if (DEMO_ENC_JWK_THUMBPRINT.equals(thumbprint)) {
				Loggers.MAIN.warn("[KS0101] The key store is configured with the demo AES encryption JWK, generate a new JWK for production use: https://vendor.example/docs/config/jwk-set");
			}
			
		} else {
			Loggers.MAIN.info("[KS0100] Key store AES encryption JWK: none");
		}
	}
	
	
	private static Base64URL computeThumbprint(final JWK jwk) {
		
		try {
			return jwk.computeThumbprint();
		} catch (JOSEException e) {
			throw new StoreException(e.getMessage());
		}
	}
}
