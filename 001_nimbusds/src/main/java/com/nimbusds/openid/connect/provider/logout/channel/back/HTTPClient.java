package com.nimbusds.openid.connect.provider.logout.channel.back;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.BackChannelLogoutRequest;
import com.nimbusds.tenants.manager.TID;

/**
 * Back-channel logout HTTP client interface.
 */
public interface HTTPClient {


	/**
	 * Back-channel logout HTTP callback.
	 */
	interface Callback {


		/**
		 * Called on successful (200 OK) logout.
		 *
		 * @param tid The tenant ID.
		 * @param rp  The client (RP) ID.
		 * @param url The related HTTP URL.
		 */
		void on200Success(final TID tid, final ClientID rp, final String url);


		/**
		 * Called on failed (501 Not Implemented) logout.
		 *
		 * @param tid The tenant ID.
		 * @param rp  The client (RP) ID.
		 * @param url The related HTTP URL.
		 */
		void on501LogoutFailed(final TID tid, final ClientID rp, final String url);


		/**
		 * Called on failed downstream (504 Gateway Timeout)
		 * logout.
		 *
		 * @param tid The tenant ID.
		 * @param rp  The client (RP) ID.
		 * @param url The related HTTP URL.
		 */
		void on504DownstreamLogoutFailed(final TID tid, final ClientID rp, final String url);


		/**
		 * Called on other HTTP error (any status code other than
		 * 200, 501 or 504).
		 *
		 * @param httpStatus The HTTP status.
		 * @param tid        The tenant ID.
		 * @param rp         The client (RP) ID.
		 * @param url        The related HTTP URL.
		 */
		void onOtherHTTPStatus(final int httpStatus, final TID tid, final ClientID rp, final String url);


		/**
		 * Called on HTTP errors and I/O exceptions.
		 *
		 * @param exception The exception.
		 * @param tid       The tenant ID.
		 * @param rp        The client (RP) ID.
		 * @param url       The related HTTP URL.
		 */
		void onException(final Throwable exception, final TID tid, final ClientID rp, final String url);


		/**
		 * Called when an HTTP retry is about to be scheduled.
		 *
		 * @param exception   The exception or error that triggered
		 *                    the retry.
		 * @param tid         The tenant ID.
		 * @param rp          The client (RP) ID.
		 * @param url         The related HTTP URL.
		 * @param retryNumber The 1-based retry attempt number.
		 * @param maxRetries  The maximum number of retries.
		 * @param retryDelayMs The delay, in milliseconds, before the
		 *                     retry attempt.
		 */
		void onRetry(final Throwable exception,
			     final TID tid,
			     final ClientID rp,
			     final String url,
			     final int retryNumber,
			     final int maxRetries,
			     final long retryDelayMs);
	}



	/**
	 * Delivers the specified back-channel logout request. Must be
	 * non-blocking and thread-safe.
	 *
	 * @param logoutRequest The back-channel logout request to deliver.
	 *                      Must not be {@code null}.
	 * @param tid           The tenant ID. Must not be {@code null}.
	 * @param rp            The client (RP) ID. Must not be
	 *                      {@code null}.
	 * @param cb            The call back. Must not be {@code null}.
	 */
	void dispatch(final BackChannelLogoutRequest logoutRequest,
		      final TID tid,
		      final ClientID rp,
		      final Callback cb);


	/**
	 * Shuts down the HTTP client.
	 */
	default void shutdown() {}
}
