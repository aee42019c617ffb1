package com.nimbusds.openid.connect.provider.spi;

/**
 * Lifecycle of a pluggable service: initialisation at server startup, an
 * enabled flag, and shutdown when the server stops. Loaded implementations
 * are initialised by {@link ExtendedServiceLoaderUtility}.
 */
public interface Lifecycle {


	/**
	 * Initialises the service. Called once, at server startup. The
	 * default does nothing.
	 *
	 * @param initContext The initialisation context. Can be used to
	 *                    read configuration and other resources. Not
	 *                    {@code null}.
	 *
	 * @throws Exception If initialisation failed.
	 */
	default void init(final InitContext initContext)
		throws Exception {
	}


	/**
	 * Returns {@code true} if the service is enabled. The default is
	 * {@code true}.
	 *
	 * @return {@code true} if enabled, else {@code false}.
	 */
	default boolean isEnabled() {

		// A service that does not override this is always enabled.
		return true;
	}


	/**
	 * Shuts down the service, releasing any resources it holds. Called
	 * once, at server shutdown. The default does nothing.
	 *
	 * @throws Exception If shutdown failed.
	 */
	default void shutdown()
		throws Exception {
	}
}
