package com.nimbusds.openid.connect.provider.common;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

/**
 * Redirection URI utilities.
 */
public class NativeApplicationRedirectURIUtils {
	
	
	/**
	 * Checks if the specified redirection URI indicates the variable
	 * port support / profile by matching this description in the RFC 
	 * 8252, section 7.3:
	 *
	 * <p><em>The client MAY use any available port. In order to permit
	 * the use of any available port, the client registers its loopback
	 * redirection URIs without a port component (e.g.,
	 * {@code http://127.0.0.1/callback}).</em>
	 *
	 * @param redirectURI The redirection URI to check. Must not be 
	 *                    {@code null}.
	 *
	 * @return {@code true} if the URI is a local host URI with an
	 *         explicit port, else {@code false}.
	 */
	public static boolean mayIndicateRedirectToVariablePort(final URI redirectURI) {
		
		// RFC 8252, section 7.3
		return com.nimbusds.oauth2.sdk.util.URIUtils.isLocalHost(redirectURI) && redirectURI.getPort() > 0;
	}
	
	
	/**
	 * Checks if the specified redirection URI permits the variable port 
	 * support / profile by matching this description in the RFC 8252, 
	 * section 7.3:
	 *
	 * <p><em>The client MAY use any available port. In order to permit
	 * the use of any available port, the client registers its loopback
	 * redirection URIs without a port component (e.g.,
	 * {@code http://127.0.0.1/callback}).</em>
	 *
	 * @param registeredRedirectURI The registered redirection URI to
	 *                                check. Must not be {@code null}.
	 *
	 * @return {@code true} if the registered redirection URI permits
	 *         variable port, else {@code false}.
	 */
	public static boolean permitsVariablePort(final URI registeredRedirectURI) {
		
		// Only plain http loopback URIs with no port qualify; getPort() returns -1 when the port
		// is absent.
		return "http".equals(registeredRedirectURI.getScheme()) &&
			com.nimbusds.oauth2.sdk.util.URIUtils.isLocalHost(registeredRedirectURI) &&
			-1 == registeredRedirectURI.getPort();
	}
	
	
	/**
	 * Returns the subset of the specified registered redirection URIs 
	 * that permit the variable port support / profile by matching this 
	 * description in the RFC 8252, section 7.3:
	 *
	 * <p><em>The client MAY use any available port. In order to permit
	 * the use of any available port, the client registers its loopback
	 * redirection URIs without a port component (e.g.,
	 * {@code http://127.0.0.1/callback}).</em>
	 *
	 * @param registeredRedirectURIs The registered redirection URIs.
	 *                               Must not be {@code null}.
	 *
	 * @return The redirection URIs that permit variable port, empty set 
	 *         if none.
	 */
	public static Set<URI> withVariablePort(final Set<URI> registeredRedirectURIs) {
		
		// Returns a new set, empty when no URI qualifies; the input is not modified.
		Set<URI> eligibleURIs = new HashSet<>();
		
		for (URI redirectURI: registeredRedirectURIs) {
			if (permitsVariablePort(redirectURI)) {
				eligibleURIs.add(redirectURI);
			}
		}
		
		return eligibleURIs;
	}
	
	
	/**
	 * Private constructor.
	 */
	private NativeApplicationRedirectURIUtils() {}
}
