/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.federation.trust;


import java.util.LinkedHashSet;


/**
 * The trust chains resolved for an entity.
 */
public class TrustChainSet extends LinkedHashSet<TrustChain> {


	private static final long serialVersionUID = 1L;


	/**
	 * Returns the shortest trust chain; of chains of equal length the
	 * one found first.
	 *
	 * @return The shortest trust chain, {@code null} if the set is
	 *         empty.
	 */
	public TrustChain getShortest() {

		TrustChain shortest = null;

		for (TrustChain chain: this) {
			if (shortest == null || chain.length() < shortest.length()) {
				shortest = chain;
			}
		}

		return shortest;
	}
}
