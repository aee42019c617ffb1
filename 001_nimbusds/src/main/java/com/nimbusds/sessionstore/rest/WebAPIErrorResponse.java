package com.nimbusds.sessionstore.rest;

import com.nimbusds.sessionstore.SessionQuotaException;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

/**
 * Web API error responses of the subject session store.
 */
@Immutable
public final class WebAPIErrorResponse {


	/**
	 * Returns a JAX-RS response with a forbidden (403) HTTP status code
	 * and an exhausted session quota error.
	 *
	 * @param e The session quota exception. Must not be {@code null}.
	 *
	 * @return The JAX-RS response.
	 */
	public static Response exhaustedSessionQuota(final SessionQuotaException e) {

		JSONObject o = new JSONObject();
		o.put("error", "exhausted_session_quota");
		// The exception message goes to the client, prefixed with "Forbidden: ".
		o.put("error_description", "Forbidden: " + e.getMessage());
		// Example body: {"error":"exhausted_session_quota","error_description":"Forbidden: ..."},
		// with status 403.
		return Response
			.status(Response.Status.FORBIDDEN)
			.type(MediaType.APPLICATION_JSON)
			.entity(o.toJSONString())
			.build();
	}


	/**
	 * Prevents instantiation.
	 */
	private WebAPIErrorResponse() { }
}
