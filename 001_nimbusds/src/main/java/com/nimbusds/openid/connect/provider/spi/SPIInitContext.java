package com.nimbusds.openid.connect.provider.spi;

import jakarta.servlet.ServletContext;

import net.jcip.annotations.ThreadSafe;

/**
 * Init context for pluggable services.
 */
@ThreadSafe
public class SPIInitContext extends ServletInitContext {


	/**
	 * Creates new init context.
	 *
	 * @param servletContext The servlet context.
	 */
	public SPIInitContext(final ServletContext servletContext) {

		// Adds nothing to the servlet init context; it exists as the type passed to pluggable
		// services.
		super(servletContext);
	}
}
