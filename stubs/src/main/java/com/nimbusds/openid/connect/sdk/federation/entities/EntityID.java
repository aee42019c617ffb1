/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.federation.entities;


import java.net.URI;
import java.net.URISyntaxException;

import net.jcip.annotations.Immutable;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * OpenID Federation 1.0 entity identifier: a URL with the https scheme
 * and a host, without query or fragment. For trying things on one
 * machine the http scheme is also accepted for a loopback host
 * (localhost, 127.0.0.1, [::1]).
 */
@Immutable
public final class EntityID extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new entity ID. The value is not checked; use
	 * {@link #parse(String)} for that.
	 *
	 * @param value The entity ID value. Must not be {@code null} or
	 *              blank.
	 */
	public EntityID(final String value) {
		super(value);
	}


	/**
	 * Returns the entity ID as a URI.
	 *
	 * @return The URI.
	 */
	public URI toURI() {
		return URI.create(getValue());
	}


	/**
	 * Returns the entity ID as an OAuth 2.0 client ID of the same
	 * value.
	 *
	 * @return The client ID.
	 */
	public ClientID toClientID() {
		return new ClientID(getValue());
	}


	/**
	 * Parses and checks an entity ID.
	 *
	 * @param value The string to parse. May be {@code null}.
	 *
	 * @return The entity ID.
	 *
	 * @throws ParseException If the string isn't a valid entity ID.
	 */
	public static EntityID parse(final String value)
		throws ParseException {

		if (value == null || value.isBlank()) {
			throw new ParseException("The entity ID must not be null or blank");
		}

		URI uri;
		try {
			uri = new URI(value);
		} catch (URISyntaxException e) {
			throw new ParseException("Invalid entity ID: " + e.getMessage(), e);
		}

		String host = uri.getHost();

		if (host == null) {
			throw new ParseException("The entity ID must be a URL with a host: " + value);
		}

		boolean loopback = "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host) || "[::1]".equals(host);

		if (! "https".equalsIgnoreCase(uri.getScheme()) && ! ("http".equalsIgnoreCase(uri.getScheme()) && loopback)) {
			throw new ParseException("The entity ID must be an https URL: " + value);
		}

		if (uri.getRawQuery() != null || uri.getRawFragment() != null) {
			throw new ParseException("The entity ID must not have a query or fragment: " + value);
		}

		return new EntityID(value);
	}


	/**
	 * Parses and checks an entity ID from the value of the specified
	 * identifier, such as a client ID.
	 *
	 * @param identifier The identifier. Must not be {@code null}.
	 *
	 * @return The entity ID.
	 *
	 * @throws ParseException If the value isn't a valid entity ID.
	 */
	public static EntityID parse(final Identifier identifier)
		throws ParseException {

		return parse(identifier.getValue());
	}
}
