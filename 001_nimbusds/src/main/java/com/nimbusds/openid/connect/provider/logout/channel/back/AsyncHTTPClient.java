package com.nimbusds.openid.connect.provider.logout.channel.back;

import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.util.MultivaluedMapUtils;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.sdk.BackChannelLogoutRequest;
import com.nimbusds.tenants.manager.TID;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Comparator;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

/**
 * Async HTTP client for sending asynchronous OpenID Connect back-channel
 * logout requests with retries.
 */
public class AsyncHTTPClient implements HTTPClient {


	/**
	 * The HTTP client.
	 */
	private final java.net.http.HttpClient client;


	/**
	 * The HTTP read timeout (all requests).
	 */
	private final Duration httpReadTimeout;


	/**
	 * The number of retries if the HTTP client fails or throws an I/O
	 * exception.
	 */
	private final int deliveryRetries;


	/**
	 * The delay in milliseconds between retries.
	 */
	private final long retryDelayMs;


	/**
	 * Creates a new async HTTP client for sending asynchronous
	 * OpenID Connect back-channel logout requests with retries.
	 *
	 * @param httpConnectTimeoutMs The connect timeout, in milliseconds. 
	 *                             Zero for no timeout.
	 * @param httpReadTimeoutMs    The read timeout, in milliseconds.
	 *                             Zero for no timeout.
	 * @param deliveryRetries      The number of retries if the HTTP
	 *                             client fails or throws an I/O exception.
	 *                             Must not be negative.
	 * @param retryDelayMs         The delay in milliseconds between
	 *                             retries. Must not be negative.
	 */
	AsyncHTTPClient(final long httpConnectTimeoutMs,
			final long httpReadTimeoutMs,
			final int deliveryRetries,
			final long retryDelayMs) {

		// Assertions run only when enabled with -ea; otherwise a negative value passes through
		// unchecked.
		assert httpConnectTimeoutMs >= 0;
		assert httpReadTimeoutMs >= 0;
		assert deliveryRetries >= 0;
		assert retryDelayMs >= 0;

		httpReadTimeout = Duration.ofMillis(httpReadTimeoutMs);

		this.deliveryRetries = deliveryRetries;

		this.retryDelayMs = retryDelayMs;

		logHTTPSystemProperties();
		
		java.net.http.HttpClient.Builder clientBuilder = java.net.http.HttpClient.
			newBuilder();

		// Zero means no connect timeout, so the builder default is left in place rather than set
		// to a zero duration.
		if (httpConnectTimeoutMs > 0) {
			clientBuilder.connectTimeout(Duration.ofMillis(httpConnectTimeoutMs));
		}

		this.client = clientBuilder.build();
	}

	/**
	 * Logs every system property starting with "http." or "https.", sorted by name, so each client
	 * instance records the settings it was built under.
	 */
	private static void logHTTPSystemProperties() {

		Properties systemProperties = System.getProperties();

		systemProperties
			.stringPropertyNames()
			.stream()
			.filter(k -> k.startsWith("http.") || k.startsWith("https."))
			.sorted(Comparator.naturalOrder())
			.forEach(k -> ProviderLoggers.BACK_CHANNEL_LOGOUT.info("[OP2794] Back-channel logout: Java HTTP system property: {}={}", k, systemProperties.getProperty(k)));
	}

	@Override
	public void dispatch(final BackChannelLogoutRequest logoutRequest,
			     final TID tid,
			     final ClientID rp,
			     final Callback cb) {

		String url = null;

		try {
			HTTPRequest httpRequest = logoutRequest.toHTTPRequest();

			url = httpRequest.getURL().toString();

			HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(httpRequest.getURI())
				.method(
					httpRequest.getMethod().name(),
					HttpRequest.BodyPublishers.ofString(httpRequest.getBody())
				);

			// A zero read timeout means none, so the per-request timeout is set only for positive
			// values.
			if (! httpReadTimeout.isZero()) {
				requestBuilder.timeout(httpReadTimeout);
			}

			// Headers are flattened to one value per name, so any extra values for a repeated
			// header are not sent.
			MultivaluedMapUtils
				.toSingleValuedMap(httpRequest.getHeaderMap())
				.forEach(requestBuilder::header);

			final HttpRequest httpRequestToSend = requestBuilder.build();
			// A final copy is needed because the retry lambdas capture it and url itself is
			// reassigned.
			final String callbackUrl = url;
			// The first attempt starts with the full retry budget; for example, 2 retries gives at
			// most 3 sends.
			dispatch(httpRequestToSend, tid, rp, cb, callbackUrl, deliveryRetries);

		} catch (RuntimeException e) {
			// url is still null here if building the request failed before the URL was read.
			cb.onException(e, tid, rp, url);
		}
	}


	/**
	 * Sends once asynchronously; on a retryable failure it reschedules itself with one fewer retry
	 * remaining, so the callback receives exactly one final outcome.
	 */
	private void dispatch(final HttpRequest httpRequest,
			      final TID tid,
			      final ClientID rp,
			      final Callback cb,
			      final String url,
			      final int retriesRemaining) {

		client
			.sendAsync(httpRequest, HttpResponse.BodyHandlers.discarding())
			.whenCompleteAsync((response, throwable) -> {
				if (throwable != null) {
					// Schedule a retry while any remain, else report the failure
					Throwable cause = unwrapCompletionException(throwable);
					if (retriesRemaining > 0 && isRetryable(cause)) {
						// Counts from 1: with 2 configured retries and 2 remaining this is retry
						// 1, and with 1 remaining it is retry 2.
						int retryNumber = deliveryRetries - retriesRemaining + 1;
						cb.onRetry(cause,
							tid,
							rp,
							url,
							retryNumber,
							deliveryRetries,
							retryDelayMs);
						// Only I/O failures are retried; HTTP status codes, including 5xx, go to
						// processResponse and are never retried.
						scheduleRetry(httpRequest, tid, rp, cb, url, retriesRemaining - 1);
						return;
					}
					cb.onException(cause, tid, rp, url);
					return;
				}

				// The response body was discarded, so only the status code is available.
				processResponse(response, tid, rp, cb, url);
			});
	}


	private static void processResponse(final HttpResponse<?> response,
					    final TID tid,
					    final ClientID rp,
					    final Callback cb,
					    final String url) {

		final int statusCode = response.statusCode();

		switch (statusCode) {

			case 200:
				cb.on200Success(tid, rp, url);
				break;

			case 501:
				cb.on501LogoutFailed(tid, rp, url);
				break;

			case 504:
				cb.on504DownstreamLogoutFailed(tid, rp, url);
				break;

			default:
				cb.onOtherHTTPStatus(statusCode, tid, rp, url);
		}
	}


	private void scheduleRetry(final HttpRequest httpRequest,
				   final TID tid,
				   final ClientID rp,
				   final Callback cb,
				   final String url,
				   final int retriesRemaining) {

		try {
			// The delay runs on the common pool's delayed executor, so no thread blocks while
			// waiting.
			CompletableFuture
				.delayedExecutor(retryDelayMs, TimeUnit.MILLISECONDS)
				.execute(() -> dispatch(httpRequest, tid, rp, cb, url, retriesRemaining));
		} catch (RuntimeException e) {
			// If scheduling is rejected, the failure is reported once instead of retrying.
			cb.onException(e, tid, rp, url);
		}
	}


	private static boolean isRetryable(final Throwable throwable) {

		// Retry only on I/O issues such as connection or read timeouts
		return throwable instanceof IOException;
	}


	private static Throwable unwrapCompletionException(final Throwable e) {

		// A CompletionException without a cause is returned as is, so the result is never null.
		if (e instanceof CompletionException && e.getCause() != null) {
			return e.getCause();
		}

		return e;
	}
}
