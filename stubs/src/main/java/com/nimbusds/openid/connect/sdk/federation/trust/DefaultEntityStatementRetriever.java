/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.federation.trust;


import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jcip.annotations.ThreadSafe;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;


/**
 * Retrieves entity configurations from
 * {@code [entity-id]/.well-known/openid-federation} and subordinate
 * statements from fetch endpoints ({@code ?sub=[entity-id]}) with HTTP
 * GET (OpenID Federation 1.0 sections 9 and 8.1), and records the URIs
 * it requested.
 */
@ThreadSafe
public class DefaultEntityStatementRetriever implements EntityStatementRetriever {


	/**
	 * The well-known path of entity configurations.
	 */
	private static final String WELL_KNOWN_PATH = "/.well-known/openid-federation";


	private final int httpConnectTimeoutMs;


	private final int httpReadTimeoutMs;


	private final List<URI> recordedRequests = new CopyOnWriteArrayList<>();


	/**
	 * Creates a new entity statement retriever.
	 *
	 * @param httpConnectTimeoutMs The HTTP connect timeout, in
	 *                             milliseconds, zero for none.
	 * @param httpReadTimeoutMs    The HTTP read timeout, in
	 *                             milliseconds, zero for none.
	 */
	public DefaultEntityStatementRetriever(final int httpConnectTimeoutMs, final int httpReadTimeoutMs) {
		this.httpConnectTimeoutMs = httpConnectTimeoutMs;
		this.httpReadTimeoutMs = httpReadTimeoutMs;
	}


	/**
	 * Returns the URIs requested so far.
	 *
	 * @return The requested URIs.
	 */
	public List<URI> getRecordedRequests() {
		return recordedRequests;
	}


	@Override
	public EntityStatement fetchEntityConfiguration(final EntityID target)
		throws ResolveException {

		String base = target.getValue();

		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}

		return fetch(URI.create(base + WELL_KNOWN_PATH));
	}


	@Override
	public EntityStatement fetchEntityStatement(final URI fetchEndpoint, final EntityID issuer, final EntityID subject)
		throws ResolveException {

		String uri = fetchEndpoint.toString();
		uri += (fetchEndpoint.getRawQuery() != null ? "&" : "?") + "sub=" + URLEncoder.encode(subject.getValue(), StandardCharsets.UTF_8);

		return fetch(URI.create(uri));
	}


	private EntityStatement fetch(final URI uri)
		throws ResolveException {

		recordedRequests.add(uri);

		String body;
		try {
			HttpURLConnection con = (HttpURLConnection) uri.toURL().openConnection();
			con.setRequestMethod("GET");
			con.setConnectTimeout(httpConnectTimeoutMs);
			con.setReadTimeout(httpReadTimeoutMs);
			con.setRequestProperty("Accept", EntityStatement.CONTENT_TYPE.toString());

			int status = con.getResponseCode();

			if (status != 200) {
				con.disconnect();
				throw new ResolveException("Couldn't fetch " + uri + ": HTTP status " + status);
			}

			try (InputStream in = con.getInputStream()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			}

		} catch (IOException | IllegalArgumentException e) {
			throw new ResolveException("Couldn't fetch " + uri + ": " + e.getMessage(), e);
		}

		try {
			return EntityStatement.parse(body);
		} catch (ParseException e) {
			throw new ResolveException("Invalid entity statement from " + uri + ": " + e.getMessage(), e);
		}
	}
}
