package com.nimbusds.openid.connect.provider.common;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.token.BearerTokenError;
import com.nimbusds.oauth2.sdk.token.DPoPTokenError;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Web API error response utilities.
 */
@Immutable
public final class WebAPIErrorResponse {


	/**
	 * Returns a JAX-RS response with a bad request (400) HTTP status code
	 * and invalid request error.
	 * 
	 * @param errorDescription The error description.
	 * 
	 * @return The JAX-RS response.
	 */
	public static Response badRequest(final String errorDescription) {
		JSONObject o = new JSONObject();
		o.put("error", "invalid_request");
		// The description is prefixed, e.g. "x" becomes "Bad request: x".
		o.put("error_description", "Bad request: " + errorDescription);
		return Response
			.status(Response.Status.BAD_REQUEST)
			.type("application/json")
			.entity(o.toJSONString())
			.build();
	}

	/**
	 * Returns a JAX-RS response with a not found (404) HTTP status code
	 * and invalid SID error.
	 *
	 * @return The JAX-RS response.
	 */
	public static Response invalidSID() {
		JSONObject o = new JSONObject();
		o.put("error", "invalid_session_id");
		o.put("error_description", "Not found: Invalid SID or expired session");
		return Response
			.status(Response.Status.NOT_FOUND)
			.type("application/json")
			.entity(o.toJSONString())
			.build();
	}


	/**
	 * Returns a JAX-RS response with a forbidden (403) HTTP status code
	 * and disabled error.
	 *
	 * @param errorDescription The error description.
	 *
	 * @return The JAX-RS response.
	 */
	public static Response disabled(final String errorDescription) {

		// The body comes from the error object's own JSON form with code "disabled".
		return Response
			.status(403, "Forbidden")
			.entity(new ErrorObject("disabled", errorDescription).toJSONObject().toJSONString())
			.type(MediaType.APPLICATION_JSON_TYPE)
			.build();
	}


	/**
	 * Returns a JAX-RS response for the specified error object.
	 *
	 * @param errorObject The error object. Must not be {@code null}.
	 *
	 * @return The JAX-RS response.
	 */
	public static Response forErrorObject(final ErrorObject errorObject) {
		// Without an error code the response has the status only and no body.
		Response.ResponseBuilder b = Response.status(errorObject.getHTTPStatusCode());
		if (errorObject.getCode() != null) {
			JSONObject o = new JSONObject();
			o.put("error", errorObject.getCode());
			if (errorObject.getDescription() != null) {
				o.put("error_description", errorObject.getDescription());
			}
			b = b.type("application/json").entity(o.toJSONString());
		}
		if (errorObject instanceof BearerTokenError) {
			b = b.header("WWW-Authenticate", ((BearerTokenError)errorObject).toWWWAuthenticateHeader());
		}
		// A type that is both token errors gets two WWW-Authenticate headers, the bearer one
		// first.
		if (errorObject instanceof DPoPTokenError) {
			b = b.header("WWW-Authenticate", ((DPoPTokenError)errorObject).toWWWAuthenticateHeader());
		}
		return b.build();
	}


	/**
	 * Returns a JAX-RS response with a server error (500) HTTP status
	 * code.
	 *
	 * @return The JAX-RS response.
	 */
	public static Response serverError() {
		return serverError(null);
	}


	/**
	 * Returns a JAX-RS response with a server error (500) HTTP status
	 * code.
	 *
	 * @param e The exception, {@code null} if not specified.
	 *
	 * @return The JAX-RS response.
	 */
	public static Response serverError(final @Nullable Exception e) {
		JSONObject o = new JSONObject();
		o.put("error", "server_error");
		if (e != null) {
			// The exception message goes into the response body sent to the client.
			o.put("error_description", "Internal server error; " + e.getMessage());
			o.put("note", "Check the server logs for additional details");

		} else {
			o.put("error_description", "Internal server error, check the server logs for additional details");
		}
		return Response
			.status(Response.Status.INTERNAL_SERVER_ERROR)
			.type("application/json")
			.entity(o.toJSONString())
			.build();
	}


	/**
	 * Private constructor.
	 */
	private WebAPIErrorResponse() { }
}
