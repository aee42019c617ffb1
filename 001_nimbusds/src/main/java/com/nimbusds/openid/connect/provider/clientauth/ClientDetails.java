package com.nimbusds.openid.connect.provider.clientauth;

import com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Client details:
 *
 * <ul>
 *     <li>The client type (confidential, public, or unidentified).
 *     <li>The resolved OpenID client info, {@code null} if the client
 *         is unidentified.
 *     <li>The client authentication ID.
 * </ul>
 */
@Immutable
public final class ClientDetails {


	/**
	 * The client type.
	 */
	private final ClientType type;


	/**
	 * The OpenID client info, {@code null} if the client is unidentified.
	 */
	private final @Nullable OIDCClientInformation info;


	/**
	 * The client authentication ID.
	 */
	private final ClientAuthenticationID clientAuthID;


	/**
	 * Constructor.
	 *
	 * @param type         The client type. Must not be {@code null}.
	 * @param info         The client info, {@code null} if the client is
	 *                     unidentified.
	 * @param clientAuthID The client authentication ID. Must not be
	 *                     {@code null}.
	 */
	private ClientDetails(final ClientType type,
			      final @Nullable OIDCClientInformation info,
			      final ClientAuthenticationID clientAuthID) {

		// Assertions only; the type and authentication ID are required, the info may be null
		// solely for unidentified clients.
		assert type != null;
		this.type = type;

		this.info = info;

		assert clientAuthID != null;
		this.clientAuthID = clientAuthID;
	}


	/**
	 * Creates a new client details instance for a confidential client.
	 *
	 * @param info         The OpenID client info. Must not be
	 *                     {@code null}.
	 * @param clientAuthID The client authentication ID. Must not be
	 *                     {@code null}.
	 *
	 * @return The client details.
	 */
	public static ClientDetails forConfidentialClient(final OIDCClientInformation info,
							  final ClientAuthenticationID clientAuthID) {

		// Confidential and public details always carry client info; only forUnidentifiedClient
		// leaves it null.
		assert info != null;

		return new ClientDetails(ClientType.CONFIDENTIAL, info, clientAuthID);
	}


	/**
	 * Creates a new client details instance for a public client.
	 *
	 * @param info         The OpenID client info. Must not be
	 *                     {@code null}.
	 * @param clientAuthID The client authentication ID. Must not be
	 *                     {@code null}.
	 *
	 * @return The client details.
	 */
	public static ClientDetails forPublicClient(final OIDCClientInformation info,
						    final ClientAuthenticationID clientAuthID) {

		assert info != null;

		return new ClientDetails(ClientType.PUBLIC, info, clientAuthID);
	}


	/**
	 * Creates a new client details instance for an unidentified client.
	 *
	 * @param clientAuthID The client authentication ID. Must not be
	 *                     {@code null}.
	 *
	 * @return The client details.
	 */
	public static ClientDetails forUnidentifiedClient(final ClientAuthenticationID clientAuthID) {

		// Info is always null for this type, so callers must check getType or null before using
		// getInfo.
		return new ClientDetails(ClientType.UNIDENTIFIED, null, clientAuthID);
	}


	/**
	 * Gets the client type.
	 *
	 * @return The client type.
	 */
	public ClientType getType() {

		return type;
	}


	/**
	 * Gets the OpenID client info.
	 *
	 * @return The OpenID client info, {@code null} if the client is
	 *         unidentified.
	 */
	public @Nullable OIDCClientInformation getInfo() {

		return info;
	}


	/**
	 * Gets the client authentication ID.
	 *
	 * @return The client authentication ID.
	 */
	public ClientAuthenticationID getClientAuthenticationID() {

		return clientAuthID;
	}
}
