/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.auth.verifier;


import java.util.Date;

import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.JWTID;


/**
 * Checks and records the JWT IDs of client authentication assertions, so
 * that each assertion is used once only.
 *
 * @param <T> The context object type.
 */
public interface ExpendedJTIChecker<T> {


	/**
	 * Checks whether the JWT ID was already used.
	 *
	 * @param jti        The JWT ID.
	 * @param clientID   The client ID (the assertion issuer).
	 * @param authMethod The authentication method.
	 * @param context    The context.
	 *
	 * @return {@code true} if the JWT ID was used before.
	 */
	boolean isExpended(final JWTID jti,
			   final ClientID clientID,
			   final ClientAuthenticationMethod authMethod,
			   final Context<T> context);


	/**
	 * Records the JWT ID as used.
	 *
	 * @param jti        The JWT ID.
	 * @param exp        The assertion expiration time.
	 * @param clientID   The client ID (the assertion issuer).
	 * @param authMethod The authentication method.
	 * @param context    The context.
	 */
	void markExpended(final JWTID jti,
			  final Date exp,
			  final ClientID clientID,
			  final ClientAuthenticationMethod authMethod,
			  final Context<T> context);
}
