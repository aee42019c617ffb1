/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.ciba;


import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;


/**
 * CIBA request acknowledgement (OpenID CIBA Core, section 7.3): the
 * {@code auth_req_id}, its lifetime and the minimum polling interval.
 */
@Immutable
public class CIBARequestAcknowledgement extends CIBAResponse {


	private final AuthRequestID authRequestID;


	private final int expiresIn;


	private final Integer interval;


	/**
	 * Creates a new CIBA request acknowledgement.
	 *
	 * @param authRequestID The authentication request ID. Must not be
	 *                      {@code null}.
	 * @param expiresIn     The lifetime of the request ID, in seconds.
	 *                      Must be positive.
	 * @param interval      The minimum polling interval, in seconds,
	 *                      {@code null} if not specified.
	 */
	public CIBARequestAcknowledgement(final AuthRequestID authRequestID, final int expiresIn, final Integer interval) {

		if (authRequestID == null) {
			throw new IllegalArgumentException("The auth_req_id must not be null");
		}
		if (expiresIn < 1) {
			throw new IllegalArgumentException("The expires_in must be positive");
		}
		this.authRequestID = authRequestID;
		this.expiresIn = expiresIn;
		this.interval = interval;
	}


	/**
	 * Returns the authentication request ID.
	 *
	 * @return The {@code auth_req_id}.
	 */
	public AuthRequestID getAuthRequestID() {

		return authRequestID;
	}


	/**
	 * Returns the lifetime of the request ID.
	 *
	 * @return The {@code expires_in}, in seconds.
	 */
	public int getExpiresIn() {

		return expiresIn;
	}


	/**
	 * Returns the minimum polling interval.
	 *
	 * @return The {@code interval}, in seconds, {@code null} if none.
	 */
	public Integer getMinWaitInterval() {

		return interval;
	}


	@Override
	public boolean indicatesSuccess() {

		return true;
	}


	/**
	 * Returns the JSON object of this acknowledgement.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {

		JSONObject o = new JSONObject();
		o.put("auth_req_id", authRequestID.getValue());
		o.put("expires_in", expiresIn);
		if (interval != null) {
			o.put("interval", interval);
		}
		return o;
	}


	@Override
	public HTTPResponse toHTTPResponse() {

		HTTPResponse httpResponse = new HTTPResponse(HTTPResponse.SC_OK);
		httpResponse.setEntityContentType(ContentType.APPLICATION_JSON);
		httpResponse.setHeader("Cache-Control", "no-store");
		httpResponse.setHeader("Pragma", "no-cache");
		httpResponse.setBody(toJSONObject().toJSONString());
		return httpResponse;
	}
}
