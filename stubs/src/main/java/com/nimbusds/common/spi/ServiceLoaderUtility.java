/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.common.spi;


import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.ServiceLoader;
import java.util.Set;


/**
 * Loads service (SPI) implementations declared in
 * {@code META-INF/services} with {@link ServiceLoader}.
 */
public final class ServiceLoaderUtility {


	/**
	 * Loads all implementations of a service.
	 *
	 * @param cls         The service class. Must not be {@code null}.
	 * @param defaultImpl The implementation to return if none is
	 *                    declared, {@code null} if none.
	 *
	 * @param <T> The service type.
	 *
	 * @return The loaded implementations, a set of the default one if none
	 *         is declared, or an empty set; unmodifiable.
	 */
	public static <T> Set<T> loadMultiple(final Class<T> cls, final T defaultImpl) {

		Set<T> services = new LinkedHashSet<>();

		for (T service: ServiceLoader.load(cls)) {
			services.add(service);
		}

		if (services.isEmpty() && defaultImpl != null) {
			services.add(defaultImpl);
		}

		return Collections.unmodifiableSet(services);
	}


	/**
	 * Loads the single implementation of a service.
	 *
	 * @param cls         The service class. Must not be {@code null}.
	 * @param defaultImpl The implementation to return if none is
	 *                    declared, {@code null} if none.
	 *
	 * @param <T> The service type.
	 *
	 * @return The implementation, the default one or {@code null} if none
	 *         is declared.
	 *
	 * @throws RuntimeException If more than one implementation is
	 *                          declared.
	 */
	public static <T> T loadSingle(final Class<T> cls, final T defaultImpl) {

		Set<T> services = loadMultiple(cls, null);

		if (services.size() > 1) {
			throw new RuntimeException("More than one " + cls.getName() + " implementation found: " + services.size());
		}

		return services.isEmpty() ? defaultImpl : services.iterator().next();
	}


	/**
	 * Prevents instantiation.
	 */
	private ServiceLoaderUtility() {}
}
