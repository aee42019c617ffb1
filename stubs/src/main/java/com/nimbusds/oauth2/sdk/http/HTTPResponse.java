/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.http;


import java.net.URI;
import java.net.URISyntaxException;

import net.jcip.annotations.NotThreadSafe;

import com.nimbusds.oauth2.sdk.ParseException;


/**
 * HTTP response: status code, headers and body.
 */
@NotThreadSafe
public class HTTPResponse extends HTTPMessage {


	/** 200 OK. */
	public static final int SC_OK = 200;


	/** 201 Created. */
	public static final int SC_CREATED = 201;


	/** 204 No Content. */
	public static final int SC_NO_CONTENT = 204;


	/** 302 Found. */
	public static final int SC_FOUND = 302;


	/** 400 Bad Request. */
	public static final int SC_BAD_REQUEST = 400;


	/** 401 Unauthorized. */
	public static final int SC_UNAUTHORIZED = 401;


	/** 403 Forbidden. */
	public static final int SC_FORBIDDEN = 403;


	/** 404 Not Found. */
	public static final int SC_NOT_FOUND = 404;


	/** 500 Internal Server Error. */
	public static final int SC_SERVER_ERROR = 500;


	/** 503 Service Unavailable. */
	public static final int SC_SERVICE_UNAVAILABLE = 503;


	/**
	 * The status code.
	 */
	private final int statusCode;


	/**
	 * Creates a new HTTP response.
	 *
	 * @param statusCode The status code.
	 */
	public HTTPResponse(final int statusCode) {
		this.statusCode = statusCode;
	}


	/**
	 * Returns the status code.
	 *
	 * @return The status code.
	 */
	public int getStatusCode() {
		return statusCode;
	}


	/**
	 * Returns {@code true} for a 2xx status code.
	 *
	 * @return {@code true} if success.
	 */
	public boolean indicatesSuccess() {
		return statusCode >= 200 && statusCode < 300;
	}


	/**
	 * Sets the entity body.
	 *
	 * @param content The body, {@code null} if none.
	 */
	public void setContent(final String content) {
		setBody(content);
	}


	/**
	 * Sets the {@code Cache-Control} header.
	 *
	 * @param value The value, {@code null} to remove.
	 */
	public void setCacheControl(final String value) {
		setHeader("Cache-Control", value);
	}


	/**
	 * Sets the {@code Pragma} header.
	 *
	 * @param value The value, {@code null} to remove.
	 */
	public void setPragma(final String value) {
		setHeader("Pragma", value);
	}

}
