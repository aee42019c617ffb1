/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.jwk;


import java.util.LinkedList;
import java.util.List;

import net.jcip.annotations.Immutable;


/**
 * Selects the keys of a JWK set that match a {@link JWKMatcher}.
 */
@Immutable
public final class JWKSelector {


	/**
	 * The JWK matcher.
	 */
	private final JWKMatcher matcher;


	/**
	 * Creates a new JWK selector.
	 *
	 * @param matcher The JWK matcher. Must not be {@code null}.
	 */
	public JWKSelector(final JWKMatcher matcher) {
		if (matcher == null) {
			throw new IllegalArgumentException("The JWK matcher must not be null");
		}
		this.matcher = matcher;
	}


	/**
	 * Gets the JWK matcher.
	 *
	 * @return The JWK matcher.
	 */
	public JWKMatcher getMatcher() {
		return matcher;
	}


	/**
	 * Selects the keys of the specified set that match, in set order.
	 *
	 * @param jwkSet The JWK set, {@code null} gives no matches.
	 *
	 * @return The matching keys, empty if none.
	 */
	public List<JWK> select(final JWKSet jwkSet) {
		List<JWK> selection = new LinkedList<>();
		if (jwkSet == null) {
			return selection;
		}
		for (JWK key: jwkSet.getKeys()) {
			if (matcher.matches(key)) {
				selection.add(key);
			}
		}
		return selection;
	}
}
