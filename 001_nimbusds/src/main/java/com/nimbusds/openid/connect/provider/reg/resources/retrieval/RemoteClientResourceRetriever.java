package com.nimbusds.openid.connect.provider.reg.resources.retrieval;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.util.Resource;
import com.nimbusds.jose.util.ResourceRetriever;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.openid.connect.provider.ProviderLoggers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

/**
 * Retriever of client resources published at a URL: JWK sets
 * ({@code jwks_uri}), request objects ({@code request_uri}) and sector
 * identifier redirection URI lists ({@code sector_identifier_uri}). Uses
 * HTTP GET with the configured connect and read timeouts and a size limit
 * on the retrieved content. Only {@code http} and {@code https} URLs are
 * accepted.
 */
@ThreadSafe
public class RemoteClientResourceRetriever implements ResourceRetriever, RemoteJWTRetriever {
	
	
	/**
	 * The maximum size of a retrieved resource, in bytes.
	 */
	public static final int SIZE_LIMIT = 100 * 1024;
	
	
	/**
	 * The configuration.
	 */
	private final ResourceRetrieverConfiguration config;
	
	
	/**
	 * Creates a new remote client resource retriever.
	 *
	 * @param config The resource retriever configuration. Must not be
	 *               {@code null}.
	 */
	public RemoteClientResourceRetriever(final ResourceRetrieverConfiguration config) {
		this.config = Objects.requireNonNull(config);
	}
	
	
	@Override
	public Resource retrieveResource(final URL url)
		throws IOException {
		
		String protocol = url.getProtocol();
		// The scheme is checked before opening a connection, so file:, jar: and other schemes are
		// never opened.
		if (! "https".equalsIgnoreCase(protocol) && ! "http".equalsIgnoreCase(protocol)) {
			throw new IOException("Unsupported URL scheme: " + url);
		}
		
		URLConnection con = url.openConnection();
		if (! (con instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP URL: " + url);
		}
		
		HttpURLConnection httpCon = (HttpURLConnection) con;
		// Values are in milliseconds; 0 means no timeout for HttpURLConnection.
		httpCon.setConnectTimeout(config.httpConnectTimeout);
		httpCon.setReadTimeout(config.httpReadTimeout);
		httpCon.setRequestMethod("GET");
		// Redirects are not followed, so a 3xx response fails the status check below.
		httpCon.setInstanceFollowRedirects(false);
		
		try {
			int status = httpCon.getResponseCode();
			
			// Only 2xx responses are accepted.
			if (status < 200 || status > 299) {
				throw new IOException("HTTP " + status + " response from " + url);
			}
			
			String content;
			try (InputStream in = httpCon.getInputStream()) {
				content = readLimited(in, url);
			}
			
			ProviderLoggers.REGISTRATION.debug("[OP5020] Retrieved {} chars from {}", content.length(), url);
			
			return new Resource(content, httpCon.getContentType());
			
		} finally {
			// Disconnects on success and on every error path.
			httpCon.disconnect();
		}
	}
	
	
	/**
	 * Reads the specified input stream as UTF-8 text, up to the
	 * {@link #SIZE_LIMIT}.
	 *
	 * @param in  The input stream. Must not be {@code null}.
	 * @param url The URL, for the error message.
	 *
	 * @return The text.
	 *
	 * @throws IOException If reading failed or the size limit was
	 *                     exceeded.
	 */
	private static String readLimited(final InputStream in, final URL url)
		throws IOException {
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			// Checked before writing, so the buffer never exceeds the limit: a body of exactly
			// 102400 bytes is accepted, one of 102401 bytes is rejected.
			if (out.size() + n > SIZE_LIMIT) {
				throw new IOException("Exceeded size limit of " + SIZE_LIMIT + " bytes: " + url);
			}
			out.write(buf, 0, n);
		}
		// Always decoded as UTF-8, whatever charset the response declares.
		return out.toString(StandardCharsets.UTF_8);
	}
	
	
	/**
	 * Retrieves the JWK set at the specified URL.
	 *
	 * @param uri The URL. Must not be {@code null}.
	 *
	 * @return The JWK set.
	 *
	 * @throws IOException If the retrieval failed or timed out, or the
	 *                     content is not a JWK set.
	 */
	public JWKSet retrieveJWKSet(final URI uri)
		throws IOException {
		
		// toURL throws IllegalArgumentException for a relative URI and MalformedURLException, an
		// IOException, for an unknown protocol.
		Resource resource = retrieveResource(uri.toURL());
		
		try {
			return JWKSet.parse(resource.getContent());
		} catch (java.text.ParseException e) {
			throw new IOException("Invalid JWK set at " + uri + ": " + e.getMessage(), e);
		}
	}
	
	
	@Override
	public JWT retrieveJWT(final URI uri)
		throws IOException {
		
		Resource resource = retrieveResource(uri.toURL());
		
		try {
			// Trimmed so a trailing newline or surrounding whitespace doesn't break JWT parsing.
			return JWTParser.parse(resource.getContent().trim());
		} catch (java.text.ParseException e) {
			throw new IOException("Invalid JWT at " + uri + ": " + e.getMessage(), e);
		}
	}
}
