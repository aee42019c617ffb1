package com.nimbusds.openid.connect.provider.spi.reg;

import com.nimbusds.openid.connect.provider.spi.InvocationContext;

/**
 * Context of a call to a {@link RegistrationInterceptor}.
 */
public interface InterceptorContext extends InvocationContext {


	/**
	 * Returns {@code true} if open (unauthenticated) client registration
	 * is allowed by the configuration.
	 *
	 * @return {@code true} if open registration is allowed.
	 */
	boolean openRegistrationIsAllowed();
}
