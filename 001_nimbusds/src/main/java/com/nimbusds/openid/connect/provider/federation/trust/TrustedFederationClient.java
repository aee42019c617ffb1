package com.nimbusds.openid.connect.provider.federation.trust;

import com.nimbusds.openid.connect.sdk.federation.trust.TrustChain;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * OpenID Connect Federation client with a resolved trust chain, and its
 * client metadata as stated in its entity configuration or explicit
 * registration request, before the metadata policy of the trust chain is
 * applied.
 */
@Immutable
public final class TrustedFederationClient {


	/**
	 * The resolved trust chain.
	 */
	private final TrustChain trustChain;


	/**
	 * The client metadata.
	 */
	private final OIDCClientMetadata clientMetadata;


	/**
	 * Creates a new trusted federation client.
	 *
	 * @param trustChain     The resolved trust chain. Must not be
	 *                       {@code null}.
	 * @param clientMetadata The client metadata. Must not be
	 *                       {@code null}.
	 */
	public TrustedFederationClient(final TrustChain trustChain,
				       final OIDCClientMetadata clientMetadata) {

		// Both values are checked at construction, so the getters and toString never see null.
		this.trustChain = Objects.requireNonNull(trustChain);
		this.clientMetadata = Objects.requireNonNull(clientMetadata);
	}


	/**
	 * Returns the resolved trust chain.
	 *
	 * @return The trust chain.
	 */
	public TrustChain getTrustChain() {

		return trustChain;
	}


	/**
	 * Returns the client metadata, before the metadata policy is
	 * applied.
	 *
	 * @return The client metadata.
	 */
	public OIDCClientMetadata getOIDCClientMetadata() {

		// Returned exactly as given. The metadata policy of the trust chain has not been applied
		// to it.
		return clientMetadata;
	}


	/**
	 * Returns a string representation for logging: the entity ID of the
	 * client and the trust anchor of its chain.
	 *
	 * @return The string representation.
	 */
	@Override
	public String toString() {

		// The leaf configuration belongs to the client itself, so this names the client and the
		// anchor that its chain ends at.
		return "entity_id=" + trustChain.getLeafConfiguration().getEntityID()
			+ " trust_anchor=" + trustChain.getTrustAnchorEntityID();
	}
}
