/*
 * Names the two key store contexts and, when the enum is first loaded, reads the set of enabled
 * ones from a classpath properties file. That set is fixed for the JVM's lifetime. Any load or
 * parse failure becomes a StoreException thrown from class initialisation.
 */
package com.nimbusds.keystore;

import com.nimbusds.common.store.StoreException;
import com.nimbusds.tenants.manager.Configuration;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;

/**
 * Key stores context(s) enumeration.
 */
public enum Context {
	
	
	/**
	 * OpenID Provider / Authorisation Server.
	 */
	OP,

	
	/**
	 * Federation / OpenID Federation.
	 */
	FEDERATION;
	
	
	static final String RESOURCE_FILE = "keyStoreContexts.properties";
	
	
	/**
	 * Enabled key store contexts.
	 */
	public static final Set<Context> ENABLED_CONTEXTS;

	
	static {
		
		// The stream is null when the resource is absent from the classpath, hence the explicit
		// check below.
		try (InputStream in = Configuration.class.getClassLoader().getResourceAsStream(RESOURCE_FILE)) {
			
			if (in == null) {
				throw new StoreException("Missing " + RESOURCE_FILE);
			}
			
			Properties props = new Properties();
			props.load(in);
			PropertyRetriever pr = new PropertyRetriever(props);
			
			try {
				// Wrapped unmodifiable because this public set is shared across all callers.
				ENABLED_CONTEXTS = Collections.unmodifiableSet(pr.getEnumSet("keyStore.contexts", Context.class));
				
			} catch (PropertyParseException e) {
				throw new StoreException(e.getMessage(), e);
			}
			
		} catch (IOException e) {
			throw new StoreException("Failed to load " + RESOURCE_FILE, e);
		}
	}
	
	
	@Override
	public String toString() {
		
		// Yields "op" or "federation", the form parse matches against.
		return super.toString().toLowerCase();
	}
	
	
	public static Context parse(final String s)
		throws ParseException {

		// Matching ignores case, so "OP" and "op" both give OP. A null or unknown string falls
		// through to the ParseException.
		if (OP.toString().equalsIgnoreCase(s)) {
			return OP;

		} else if (FEDERATION.toString().equalsIgnoreCase(s)) {
			return FEDERATION;

		} else {
			throw new ParseException("Unknown context", 0);
		}
	}


	public static Context parseAndEnsureEnabled(final String s)
		throws ParseException {

		Context context = parse(s);

		// A known but disabled context still fails, with the caller's original string in the
		// message.
		if (! ENABLED_CONTEXTS.contains(context)) {
			throw new ParseException("Context " + s + " is not enabled", 0);
		}

		return context;
	}
}
