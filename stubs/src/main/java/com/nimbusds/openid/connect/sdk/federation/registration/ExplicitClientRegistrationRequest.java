/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.federation.registration;


import net.jcip.annotations.Immutable;

import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;


/**
 * OpenID Federation 1.0 explicit client registration request (section
 * 12.2.1): an HTTP POST whose body is the RP's entity configuration,
 * with content type {@code application/entity-statement+jwt}.
 */
@Immutable
public final class ExplicitClientRegistrationRequest {


	/**
	 * The RP's entity configuration.
	 */
	private final EntityStatement entityStatement;


	private ExplicitClientRegistrationRequest(final EntityStatement entityStatement) {
		this.entityStatement = entityStatement;
	}


	/**
	 * Returns the RP's entity configuration. Its signature is not
	 * verified at parsing.
	 *
	 * @return The entity configuration.
	 */
	public EntityStatement getEntityStatement() {
		return entityStatement;
	}


	/**
	 * Parses an explicit client registration request from the specified
	 * HTTP request.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 *
	 * @return The registration request.
	 *
	 * @throws ParseException If the request isn't a POST with an entity
	 *                        configuration.
	 */
	public static ExplicitClientRegistrationRequest parse(final HTTPRequest httpRequest)
		throws ParseException {

		if (! HTTPRequest.Method.POST.equals(httpRequest.getMethod())) {
			throw new ParseException("The HTTP request method must be POST");
		}

		String ctValue = httpRequest.getHeaderValue("Content-Type");
		ContentType ct = null;

		if (ctValue != null) {
			try {
				ct = ContentType.parse(ctValue);
			} catch (java.text.ParseException e) {
				throw new ParseException("Invalid Content-Type: " + e.getMessage(), e);
			}
		}

		if (! EntityStatement.CONTENT_TYPE.matches(ct)) {
			throw new ParseException("The Content-Type must be " + EntityStatement.CONTENT_TYPE + ", found " + ctValue);
		}

		String body = httpRequest.getBody();

		if (body == null || body.isBlank()) {
			throw new ParseException("Missing entity configuration in the HTTP request body");
		}

		EntityStatement stmt = EntityStatement.parse(body.trim());

		if (! stmt.isEntityConfiguration()) {
			throw new ParseException("The entity statement in the registration request must be an entity configuration (iss equal to sub)");
		}

		return new ExplicitClientRegistrationRequest(stmt);
	}
}
