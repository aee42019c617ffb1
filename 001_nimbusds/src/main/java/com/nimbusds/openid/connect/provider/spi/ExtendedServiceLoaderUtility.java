package com.nimbusds.openid.connect.provider.spi;

import com.nimbusds.common.spi.ServiceLoaderUtility;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Service loader utility for {@link Lifecycle} services, which initialises
 * the loaded implementations and logs them.
 */
public class ExtendedServiceLoaderUtility {


	/**
	 * Loads a single enabled service implementation, returning
	 * {@code null} if none. Logs info messages for each initialised
	 * implementation class.
	 *
	 * @param cls      The service class. Must not be {@code null}.
	 * @param initCtx  The implementation initialisation context. Must not
	 *                 be {@code null}.
	 * @param loadedLogCode   The six character log code for the
	 *                        successful loading message. Must not be
	 *                        {@code null}.
	 *
	 * @return The single enabled service implementation, {@code null} if
	 *         none was found.
	 *
	 * @throws ProviderException For more than one discovered and enabled
	 *                              service implementation, or initialisation
	 *                              error.
	 */
	public static <T extends Lifecycle> @Nullable T loadSingleEnabled(final Class<T> cls,
									  final InitContext initCtx,
									  final String loadedLogCode) {

		// Every discovered implementation is initialised, enabled or not, before the enabled ones
		// are picked, so an init failure in a disabled one still aborts loading.
		Set<T> services = loadMultiple(cls, initCtx, loadedLogCode);

		// Counts only the enabled ones; any number of disabled implementations may sit on the
		// classpath without error.
		Set<T> enabledServices = new HashSet<>();
		for (T service: services) {
			if (service.isEnabled()) {
				enabledServices.add(service);
			}
		}

		// Zero enabled is not an error: callers get null and must treat the service as absent.
		if (enabledServices.isEmpty()) {
			ProviderLoggers.MAIN.info("[OP0251] No enabled {} found", cls.getSimpleName());
			return null;
		} else if (enabledServices.size() > 1) {

			// Class names go into a set, so two instances of the same class show as one name in
			// the message.
			Set<String> classNames = new HashSet<>();
			for (T handler: enabledServices) {
				classNames.add(handler.getClass().getName());
			}

			final String msg = "More than one enabled " + cls.getSimpleName() + " found, must be at most one: " + classNames;
			ProviderLoggers.MAIN.fatal("[OP0252] {}", msg);
			// More than one enabled implementation is fatal rather than picking one, since set
			// iteration order would make the choice arbitrary.
			throw new ProviderException(msg);
		}

		assert enabledServices.size() == 1;

		// Exactly one element remains here, so the first from the iterator is the only one.
		return enabledServices.iterator().next();
	}


	/**
	 * Loads service implementations from the classpath if available and
	 * initialises them. Logs info messages for each initialised
	 * implementation class.
	 *
	 * @param cls      The service class. Must not be {@code null}.
	 * @param initCtx  The implementation initialisation context. Must not
	 *                 be {@code null}.
	 * @param loadedLogCode   The six character log code for each
	 *                        implementation successfully loaded and
	 *                        initialised message. Must not be
	 *                        {@code null}.
	 *
	 * @return The loaded service implementations.
	 *
	 * @throws ProviderException For initialisation error.
	 */
	public static <T extends Lifecycle> Set<T> loadMultiple(final Class<T> cls,
								final InitContext initCtx,
								final String loadedLogCode) {

		// Delegates with no additional instance, so only classpath implementations are loaded.
		return loadMultiple(cls, null, initCtx, loadedLogCode);
	}


	/**
	 * Loads service implementations from the classpath if available and
	 * initialises them. Logs info messages for each initialised
	 * implementation class.
	 *
	 * @param cls              The service class. Must not be {@code null}.
	 * @param additional       Additional service instance to always include,
	 *                         {@code null} if not specified.
	 * @param initCtx          The implementation initialisation context.
	 *                         Must not be {@code null}.
	 * @param servicesLogCode  The six character log code for each
	 *                         implementation successfully loaded and
	 *                         initialised message. Must not be
	 *                         {@code null}.
	 *
	 * @return The loaded service implementations.
	 *
	 * @throws ProviderException For initialisation error.
	 */
	public static <T extends Lifecycle> Set<T> loadMultiple(final Class<T> cls,
								final @Nullable T additional,
								final InitContext initCtx,
								final String servicesLogCode) {

		// Log codes are a fixed six characters, as in "OP0250"; checked only with assertions
		// enabled.
		assert servicesLogCode.length() == 6;

		Set<T> services = ServiceLoaderUtility.loadMultiple(cls, null);

		// The set from the loader is copied before adding, and wrapped again so callers get an
		// unmodifiable set either way. An additional instance equal to a loaded one is not added
		// twice.
		if (additional != null) {

			// Mutable set
			services = new HashSet<>(services);

			services.add(additional);
			services = Collections.unmodifiableSet(services);
		}

		// Initialisation stops at the first failure; services already initialised earlier in the
		// loop are left as they are and nothing is returned.
		for (T service: services) {

			try {
				service.init(initCtx);
			} catch (Exception e) {
				final String msg = "Couldn't initialize " + service.getClass().getCanonicalName() + ": " + e.getMessage();
				ProviderLoggers.MAIN.fatal("[OP0250] {}", msg);
				throw new ProviderException(msg, e);
			}

			// Logged only after a successful init, so the enabled flag reflects the initialised
			// state.
			ProviderLoggers.MAIN.info("[{}] Loaded {}: class={} enabled={}",
				servicesLogCode,
				cls.getSimpleName(),
				service.getClass().getCanonicalName(),
				service.isEnabled());
		}

		return services;
	}


	/**
	 * Prevents public instantiation.
	 */
	private ExtendedServiceLoaderUtility() {

	}
}
