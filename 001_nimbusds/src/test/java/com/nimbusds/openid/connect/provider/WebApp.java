package com.nimbusds.openid.connect.provider;

import jakarta.servlet.ServletContext;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Runs the web application as {@code mvn jetty:run} does: its web.xml with
 * its listeners, servlets and resources, in an embedded Jetty on a free
 * local port.
 */
public final class WebApp implements AutoCloseable {


	private final Server server;


	private final WebAppContext webAppContext;


	private final HttpClient client = HttpClient.newHttpClient();


	private WebApp(final Server server, final WebAppContext webAppContext) {
		this.server = server;
		this.webAppContext = webAppContext;
	}


	/**
	 * Starts the web application from 001_nimbusds/src/main/webapp.
	 */
	public static WebApp start()
		throws Exception {

		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);

		WebAppContext ctx = new WebAppContext();
		ctx.setContextPath("/");
		ctx.setBaseResourceAsString("001_nimbusds/src/main/webapp");
		ctx.setParentLoaderPriority(true);
		ctx.setThrowUnavailableOnStartupException(true);
		server.setHandler(ctx);
		server.start();
		return new WebApp(server, ctx);
	}


	/**
	 * The servlet context of the running application.
	 */
	public ServletContext servletContext() {
		return webAppContext.getServletContext();
	}


	/**
	 * Sends a request to the running application.
	 *
	 * @param method The HTTP method.
	 * @param path   The path, with query if any.
	 * @param body   The body, {@code null} if none.
	 * @param headers Header names and values, in pairs.
	 */
	public HttpResponse<String> send(final String method, final String path, final String body, final String... headers)
		throws Exception {

		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
			.method(method, body != null ? HttpRequest.BodyPublishers.ofString(body) : HttpRequest.BodyPublishers.noBody());
		for (int i = 0; i < headers.length; i += 2) {
			b.header(headers[i], headers[i + 1]);
		}
		return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}


	@Override
	public void close()
		throws Exception {
		server.stop();
	}
}
