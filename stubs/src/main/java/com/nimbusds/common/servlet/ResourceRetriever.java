/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.common.servlet;


import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import jakarta.servlet.ServletContext;

import org.apache.logging.log4j.Logger;


/**
 * Retrieves resources of a web application named by its servlet context
 * parameters.
 */
public final class ResourceRetriever {


	/**
	 * Loads a properties file of the web application. The servlet context
	 * (init) parameter of the specified name gives the path of the file
	 * within the web application, for example
	 * "/WEB-INF/keyStore.properties". The file is read as UTF-8.
	 *
	 * @param servletContext The servlet context. Must not be {@code null}.
	 * @param paramName      The name of the servlet context parameter
	 *                       with the file path.
	 * @param required       If {@code true} a missing parameter or file is
	 *                       an error, else it gives empty properties.
	 * @param log            The logger for the loaded file path,
	 *                       {@code null} if none.
	 *
	 * @return The properties.
	 *
	 * @throws IOException If the parameter or file is missing (when
	 *                     required) or the file couldn't be read.
	 */
	public static Properties getProperties(final ServletContext servletContext,
					       final String paramName,
					       final boolean required,
					       final Logger log)
		throws IOException {

		Properties props = new Properties();

		String path = servletContext.getInitParameter(paramName);

		if (path == null || path.isBlank()) {
			if (required) {
				throw new IOException("Missing servlet context parameter: " + paramName);
			}
			return props;
		}

		path = path.trim();

		try (InputStream is = servletContext.getResourceAsStream(path)) {

			if (is == null) {
				if (required) {
					throw new IOException("Missing file: " + path);
				}
				return props;
			}

			try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
				props.load(reader);
			}
		}

		if (log != null) {
			log.info("Loaded properties file {} ({} properties)", path, props.size());
		}

		return props;
	}


	/**
	 * Prevents instantiation.
	 */
	private ResourceRetriever() {}
}
