/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.jwk.loader;


import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import net.jcip.annotations.Immutable;


/**
 * PKCS#11 key store configuration, from properties with a prefix
 * ({@code pkcs11.} by default):
 *
 * <ul>
 *     <li>{@code [prefix]enable} -- {@code true} to load keys from a
 *         PKCS#11 token, default {@code false}.
 *     <li>{@code [prefix]configFile} -- the SunPKCS11 provider
 *         configuration file.
 *     <li>{@code [prefix]password} -- the key store password (PIN).
 *     <li>{@code [prefix]keyIDs} -- the aliases of the keys to load,
 *         comma or space separated, all if empty.
 * </ul>
 */
@Immutable
public final class PKCS11Configuration {


	/**
	 * The default property prefix.
	 */
	public static final String DEFAULT_PREFIX = "pkcs11.";


	private final boolean enabled;


	private final String configFile;


	private final char[] password;


	private final Set<String> keyIDs;


	/**
	 * Creates a new PKCS#11 configuration from properties with the
	 * default prefix.
	 *
	 * @param props               The properties. Must not be
	 *                            {@code null}.
	 * @param sysPropsOverride    {@code true} to let system properties
	 *                            override the given ones.
	 */
	public PKCS11Configuration(final Properties props, final boolean sysPropsOverride) {
		this(DEFAULT_PREFIX, props, sysPropsOverride);
	}


	/**
	 * Creates a new PKCS#11 configuration from properties.
	 *
	 * @param prefix              The property prefix. Must not be
	 *                            {@code null}.
	 * @param props               The properties. Must not be
	 *                            {@code null}.
	 * @param sysPropsOverride    {@code true} to let system properties
	 *                            override the given ones.
	 */
	public PKCS11Configuration(final String prefix, final Properties props, final boolean sysPropsOverride) {
		Properties p = new Properties();
		p.putAll(props);
		if (sysPropsOverride) {
			p.putAll(System.getProperties());
		}
		enabled = Boolean.parseBoolean(trim(p.getProperty(prefix + "enable")));
		configFile = trim(p.getProperty(prefix + "configFile"));
		String pw = p.getProperty(prefix + "password");
		password = pw != null && ! pw.isEmpty() ? pw.toCharArray() : null;
		Set<String> ids = new LinkedHashSet<>();
		String rawIDs = trim(p.getProperty(prefix + "keyIDs"));
		if (rawIDs != null) {
			for (String id: Arrays.asList(rawIDs.split("[\\s,]+"))) {
				if (! id.isEmpty()) {
					ids.add(id);
				}
			}
		}
		keyIDs = Collections.unmodifiableSet(ids);
	}


	private static String trim(final String s) {
		if (s == null || s.trim().isEmpty()) {
			return null;
		}
		return s.trim();
	}


	/**
	 * Returns {@code true} if loading keys from a PKCS#11 token is
	 * enabled.
	 *
	 * @return {@code true} if enabled.
	 */
	public boolean isPKCS11Enabled() {
		return enabled;
	}


	/**
	 * Gets the SunPKCS11 provider configuration file.
	 *
	 * @return The file name, {@code null} if not specified.
	 */
	public String getPKCS11ConfigurationFile() {
		return configFile;
	}


	/**
	 * Returns {@code true} if a key store password is configured.
	 *
	 * @return {@code true} if configured.
	 */
	public boolean hasPKCS11KeyStorePassword() {
		return password != null;
	}


	/**
	 * Gets the key store password.
	 *
	 * @return The password, {@code null} if not configured.
	 */
	public char[] getPKCS11KeyStorePassword() {
		return password != null ? password.clone() : null;
	}


	/**
	 * Gets the aliases of the keys to load.
	 *
	 * @return The key IDs, empty for all.
	 */
	public Set<String> getPKCS11KeyIDs() {
		return keyIDs;
	}
}
