package com.nimbusds.openid.connect.provider.token;

import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.spi.ExtendedServiceLoaderUtility;
import com.nimbusds.openid.connect.provider.spi.InitContext;
import com.nimbusds.openid.connect.provider.spi.grants.GrantHandler;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Grant handler loader.
 */
public class GrantHandlerLoader {
	
	
	/**
	 * Loads the enabled grant handler for the specified grant type.
	 *
	 * @param initCtx The context for initialising the grant handler.
	 *               Must not be {@code null}.
	 * @param grantHandlerClass The grant handler (super) class. Must not
	 *                          be {@code null}.
	 *
	 * @return The enabled grant handler, {@code null} if none was found
	 *         or enabled.
	 */
	public static <T extends GrantHandler> @Nullable T load(final InitContext initCtx, final Class<T> grantHandlerClass) {
		
		// Returns null when no handler for this class is enabled. The "OP7106" code is passed for
		// the loader's own logging.
		T handler = ExtendedServiceLoaderUtility.loadSingleEnabled(grantHandlerClass, initCtx, "OP7106");
		
		if (handler == null) {
			return null;
		}
		
		// The active handler is logged only when one is found. A missing handler produces no log
		// line at this point.
		ProviderLoggers.MAIN.info("[OP7103] Active {} grant handler: class={}",
			handler.getGrantType(),
			handler.getClass().getCanonicalName()
		);
		
		return handler;
	}
}
