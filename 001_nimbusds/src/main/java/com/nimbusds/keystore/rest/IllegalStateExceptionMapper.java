/*
 * Converts an IllegalStateException into an OAuth 2.0 error response whose description depends on
 * the exception message.
 */
package com.nimbusds.keystore.rest;

import com.nimbusds.oauth2.sdk.OAuth2Error;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

/**
 * Maps an {@link IllegalStateException} to a HTTP 400 Bad Request JSON
 * response with an invalid_request error.
 */
public class IllegalStateExceptionMapper implements ExceptionMapper<IllegalStateException> {
	
	@Override
	public Response toResponse(final IllegalStateException e) {
		String msg = "Invalid request Content-Type or parameters";
		// Substring test on the message: any text containing application/x-www-form-urlencoded
		// gets the Content-Type hint, while a null or other message keeps the generic wording.
		if (e.getMessage() != null && e.getMessage().contains("application/x-www-form-urlencoded")) {
			msg = "The Content-Type must be application/x-www-form-urlencoded";
		}
		// The description always starts with "Bad request: ", followed by the chosen message.
		return Response
			.status(Response.Status.BAD_REQUEST)
			.type(MediaType.APPLICATION_JSON)
			.entity(OAuth2Error.INVALID_REQUEST.setDescription("Bad request: " + msg)
							   .toJSONObject().toJSONString())
			.build();
	}
}
