package com.nimbusds.openid.connect.provider.sts.ciba;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.tenants.manager.TID;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * {@code login_hint_token} store.
 */
public interface LoginHintTokenStore {
	
	
	/**
	 * Puts the specified {@code login_hint_token} authorisation in the
	 * store unless there is already a token with the same key
	 * associated to the same tenant.
	 *
	 * @param tokenKey      The {@code login_hint_token} key. Must not
	 *                      be {@code null}.
	 * @param authorization The {@code login_hint_token} authorisation.
	 *                      Must not be {@code null}.
	 * @param tokenLifetime The lifetime of the stored entry, in
	 *                      seconds.
	 * @param tenantID      The tenant ID, optional.
	 *
	 * @return {@code true} if the token was successfully stored, else
	 *         {@code false} if another token with the same key is
	 *         already stored for the tenant.
	 */
	boolean put(final Base64URL tokenKey, final LoginHintTokenAuthorization authorization, final long tokenLifetime,
		    @Nullable final TID tenantID);
	

	/**
	 * Removes the {@code login_hint_token} authorisation with the
	 * specified key.
	 *
	 * @param tokenKey The {@code login_hint_token} key. Must not be
	 *                 {@code null}.
	 * @param tenantID The tenant ID, optional.
	 *
	 * @return The removed authorisation, {@code null} if none was found
	 *         for the specified token.
	 */
	@Nullable
	LoginHintTokenAuthorization remove(final Base64URL tokenKey, @Nullable final TID tenantID);
}
