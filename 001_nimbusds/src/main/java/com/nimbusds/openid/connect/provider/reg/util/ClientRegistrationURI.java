package com.nimbusds.openid.connect.provider.reg.util;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.common.URIUtils;
import com.nimbusds.openid.connect.provider.endpoints.RegistrationEndpointResolver;

import java.net.URI;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Builds and parses client registration URIs of the form registration endpoint path plus "/" plus
 * client ID.
 */
public class ClientRegistrationURI {
	
	
	/**
	 * Used only to resolve the endpoint path, whose last element is taken as the clients element
	 * whatever the real issuer.
	 */
	private static final Issuer SAMPLE_ISSUER = new Issuer("https://openid.example.com");
	
	
	/**
	 * Creates a new client registration URI.
	 *
	 * @param issuer            The OpenID Provider (OP) issuer. Must
	 *                          not be {@code null}.
	 * @param regEndpointResolver The endpoint resolver. Must not be
	 *                          {@code null}.
	 * @param clientID          The client identifier. Must not be
	 *                          {@code null}.
	 *
	 * @return The client registration URI.
	 */
	public static URI compose(final Issuer issuer,
				  final RegistrationEndpointResolver regEndpointResolver,
				  final ClientID clientID) {
		
		return URIUtils.appendPath(regEndpointResolver.resolveRegistrationEndpointURI(issuer), clientID.getValue());
	}
	
	
	/**
	 * Parses the OpenID Connect client identifier from the specifies
	 * client registration URI.
	 *
	 * @param regEndpointResolver The endpoint resolver. Must not be
	 *                          {@code null}.
	 * @param uri               The client registration URI.
	 *
	 * @return The client identifier, {@code null} if none could be
	 *         parsed.
	 */
	public static @Nullable ClientID parseClientID(final RegistrationEndpointResolver regEndpointResolver, final @Nullable URI uri) {
		
		if (uri == null)
			return null;
		
		String[] uriPathElements = URIUtils.getPathElements(uri);
		
		// A client registration URI needs at least the clients element and the client ID, so fewer
		// than two path elements cannot hold an ID.
		if (uriPathElements.length < 2)
			return null;
		
		String[] endpointPathElements = URIUtils.getPathElements(regEndpointResolver.resolveRegistrationEndpointURI(SAMPLE_ISSUER));
		
		if (endpointPathElements.length == 0)
			return null;
		
		final String clientsElement = endpointPathElements[endpointPathElements.length - 1];
		
		// A path ending in the clients element is the registration endpoint itself, not a client
		// URI, and yields no ID.
		if (uriPathElements[uriPathElements.length - 1].equalsIgnoreCase(clientsElement))
			return null;
		
		final String path = uri.getPath();
		
		// Only the first occurrence of the clients element followed by "/" counts. Everything
		// after that slash becomes the ID, so "/clients/abc/x" gives "abc/x".
		int clientsPos = path.indexOf(clientsElement + "/");
		
		return new ClientID(path.substring(clientsPos + clientsElement.length() + 1));
	}
	
	
	/**
	 * Prevents public or private instantiation.
	 */
	private ClientRegistrationURI() { }
}
