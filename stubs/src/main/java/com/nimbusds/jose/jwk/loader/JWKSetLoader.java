/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.jwk.loader;


import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.crypto.SecretKey;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.X509CertUtils;


/**
 * Loader of JWK sets: from a property holding the JWK set JSON (plain or
 * Base64-encoded), from an input stream, or from a PKCS#11 token through
 * the JDK's SunPKCS11 provider.
 */
public final class JWKSetLoader {


	/**
	 * Parses a JWK set from JSON, or from Base64 / Base64URL-encoded JSON.
	 */
	private static JWKSet parse(final String value)
		throws JOSEException {

		String json = value.trim();
		if (! json.startsWith("{")) {
			try {
				json = new Base64(json).decodeToString().trim();
			} catch (IllegalArgumentException e) {
				throw new JOSEException("Invalid JWK set: Not JSON nor Base64-encoded JSON");
			}
		}
		try {
			return JWKSet.parse(json);
		} catch (ParseException e) {
			throw new JOSEException("Invalid JWK set: " + e.getMessage(), e);
		}
	}


	/**
	 * Loads a JWK set from the specified property.
	 *
	 * @param props        The properties. Must not be {@code null}.
	 * @param propertyName The name of the property with the JWK set JSON
	 *                     (or Base64-encoded JSON). Must not be
	 *                     {@code null}.
	 *
	 * @return The JWK set, {@code null} if the property is absent or
	 *         blank.
	 *
	 * @throws JOSEException If the JWK set is invalid.
	 */
	public static JWKSet loadFromProperty(final Properties props, final String propertyName)
		throws JOSEException {

		String value = props.getProperty(propertyName);
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		return parse(value);
	}


	/**
	 * Loads a JWK set from the specified input stream, which is closed.
	 *
	 * @param inputStream The input stream, {@code null} if none.
	 *
	 * @return The JWK set, {@code null} if the stream is {@code null} or
	 *         empty.
	 *
	 * @throws JOSEException If reading failed or the JWK set is invalid.
	 */
	public static JWKSet loadFromInputStream(final InputStream inputStream)
		throws JOSEException {

		if (inputStream == null) {
			return null;
		}
		String content;
		try (InputStream is = inputStream) {
			content = new String(is.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new JOSEException("Couldn't read JWK set: " + e.getMessage(), e);
		}
		if (content.trim().isEmpty()) {
			return null;
		}
		return parse(content);
	}


	/**
	 * Loads the keys of a PKCS#11 token into a JWK set. The token is
	 * opened with the JDK's SunPKCS11 provider, configured from the
	 * configuration file read through the input stream source. Each
	 * private RSA or EC key with a certificate becomes a signing JWK with
	 * the alias as key ID; each secret key an octet sequence JWK whose key
	 * value stays in the token.
	 *
	 * @param config    The PKCS#11 configuration, {@code null} if none.
	 * @param fisSource The input stream source for the configuration
	 *                  file. Must not be {@code null}.
	 *
	 * @return The JWK set, {@code null} if PKCS#11 isn't enabled.
	 *
	 * @throws JOSEException If the token couldn't be loaded.
	 */
	public static JWKSet loadFromPKCS11(final PKCS11Configuration config, final FileInputStreamSource fisSource)
		throws JOSEException {

		if (config == null || ! config.isPKCS11Enabled()) {
			return null;
		}
		if (config.getPKCS11ConfigurationFile() == null) {
			throw new JOSEException("Missing PKCS#11 configuration file");
		}

		String providerConfig;
		try (InputStream is = fisSource.getInputStream(config.getPKCS11ConfigurationFile())) {
			if (is == null) {
				throw new JOSEException("PKCS#11 configuration file not found: " + config.getPKCS11ConfigurationFile());
			}
			providerConfig = new String(is.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new JOSEException("Couldn't read PKCS#11 configuration file: " + e.getMessage(), e);
		}

		Provider base = Security.getProvider("SunPKCS11");
		if (base == null) {
			throw new JOSEException("The SunPKCS11 provider is not available");
		}

		List<JWK> jwks = new LinkedList<>();
		try {
			Provider provider = base.configure("--" + providerConfig);
			KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
			keyStore.load(null, config.getPKCS11KeyStorePassword());

			for (String alias: Collections.list(keyStore.aliases())) {
				if (! config.getPKCS11KeyIDs().isEmpty() && ! config.getPKCS11KeyIDs().contains(alias)) {
					continue;
				}
				Key key = keyStore.getKey(alias, config.getPKCS11KeyStorePassword());
				if (key instanceof PrivateKey) {
					Certificate cert = keyStore.getCertificate(alias);
					if (! (cert instanceof X509Certificate)) {
						continue;
					}
					X509Certificate x509 = (X509Certificate) cert;
					List<Base64> x5c = Collections.singletonList(Base64.encode(x509.getEncoded()));
					Base64URL x5t256 = X509CertUtils.computeSHA256Thumbprint(x509);
					if (x509.getPublicKey() instanceof RSAPublicKey) {
						jwks.add(new RSAKey.Builder((RSAPublicKey) x509.getPublicKey())
							.privateKey((PrivateKey) key)
							.keyUse(KeyUse.SIGNATURE)
							.keyID(alias)
							.x509CertChain(x5c)
							.x509CertSHA256Thumbprint(x5t256)
							.keyStore(keyStore)
							.build());
					} else if (x509.getPublicKey() instanceof ECPublicKey) {
						ECPublicKey pub = (ECPublicKey) x509.getPublicKey();
						Curve curve = Curve.forECParameterSpec(pub.getParams());
						if (curve == null) {
							continue;
						}
						jwks.add(new ECKey.Builder(curve, pub)
							.privateKey((PrivateKey) key)
							.keyUse(KeyUse.SIGNATURE)
							.keyID(alias)
							.x509CertChain(x5c)
							.x509CertSHA256Thumbprint(x5t256)
							.keyStore(keyStore)
							.build());
					}
				} else if (key instanceof SecretKey && key.getEncoded() != null) {
					jwks.add(new OctetSequenceKey.Builder((SecretKey) key)
						.keyID(alias)
						.keyStore(keyStore)
						.build());
				}
			}
		} catch (Exception e) {
			throw new JOSEException("Couldn't load PKCS#11 keys: " + e.getMessage(), e);
		}
		return new JWKSet(jwks);
	}


	/**
	 * Prevents instantiation.
	 */
	private JWKSetLoader() {}
}
