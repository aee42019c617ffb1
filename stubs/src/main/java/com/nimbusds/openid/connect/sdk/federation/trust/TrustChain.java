/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.federation.trust;


import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.jcip.annotations.Immutable;

import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityType;
import com.nimbusds.openid.connect.sdk.federation.policy.MetadataPolicy;
import com.nimbusds.openid.connect.sdk.federation.policy.language.PolicyViolationException;


/**
 * OpenID Federation 1.0 trust chain (section 4): the leaf's entity
 * configuration, then the statements that each superior issued about
 * its subordinate, from the leaf's immediate superior up to the trust
 * anchor.
 */
@Immutable
public final class TrustChain {


	private final EntityStatement leaf;


	private final List<EntityStatement> superiors;


	/**
	 * Creates a new trust chain.
	 *
	 * @param leaf               The leaf entity configuration. Must not
	 *                           be {@code null}.
	 * @param superiorStatements The superior statements, from the leaf's
	 *                           immediate superior up to the one issued
	 *                           by the trust anchor. Must not be empty.
	 */
	public TrustChain(final EntityStatement leaf, final List<EntityStatement> superiorStatements) {

		// Unlike the library class, which throws IllegalArgumentException when the chain is
		// broken, this stub doesn't check that the subject of each superior statement is the
		// issuer of the statement below it.
		if (superiorStatements == null || superiorStatements.isEmpty()) {
			throw new IllegalArgumentException("The superior statements must not be empty");
		}

		this.leaf = leaf;
		this.superiors = Collections.unmodifiableList(new ArrayList<>(superiorStatements));
	}


	/**
	 * Returns the leaf entity configuration.
	 *
	 * @return The leaf entity configuration.
	 */
	public EntityStatement getLeafConfiguration() {
		return leaf;
	}


	/**
	 * Returns the superior statements, from the leaf's immediate
	 * superior up to the trust anchor.
	 *
	 * @return The superior statements.
	 */
	public List<EntityStatement> getSuperiorStatements() {
		return superiors;
	}


	/**
	 * Returns the entity ID of the trust anchor, the issuer of the last
	 * superior statement.
	 *
	 * @return The trust anchor entity ID.
	 */
	public EntityID getTrustAnchorEntityID() {
		return superiors.get(superiors.size() - 1).getClaimsSet().getIssuerEntityID();
	}


	/**
	 * Returns the number of statements in the chain.
	 *
	 * @return The chain length.
	 */
	public int length() {
		return 1 + superiors.size();
	}


	/**
	 * Returns an iterator over the statements, starting with the leaf
	 * entity configuration.
	 *
	 * @return The iterator.
	 */
	public Iterator<EntityStatement> iteratorFromLeaf() {
		List<EntityStatement> all = new ArrayList<>(length());
		all.add(leaf);
		all.addAll(superiors);
		return Collections.unmodifiableList(all).iterator();
	}


	/**
	 * Returns the expiration time of the chain, the earliest expiration
	 * time of its statements.
	 *
	 * @return The expiration time.
	 */
	public Date resolveExpirationTime() {

		Date exp = leaf.getClaimsSet().getExpirationTime();

		for (EntityStatement stmt: superiors) {
			Date d = stmt.getClaimsSet().getExpirationTime();
			if (d.before(exp)) {
				exp = d;
			}
		}

		return exp;
	}


	/**
	 * Combines the metadata policies for the specified entity type in
	 * the superior statements, from the trust anchor's down.
	 *
	 * @param type The entity type. Must not be {@code null}.
	 *
	 * @return The combined metadata policy, empty if there are none.
	 *
	 * @throws PolicyViolationException If a policy is invalid or the
	 *                                  policies can't be combined.
	 */
	public MetadataPolicy resolveCombinedMetadataPolicy(final EntityType type)
		throws PolicyViolationException {

		List<MetadataPolicy> policies = new ArrayList<>(superiors.size());

		for (int i = superiors.size() - 1; i >= 0; i--) {
			policies.add(superiors.get(i).getClaimsSet().getMetadataPolicy(type));
		}

		return MetadataPolicy.combine(policies);
	}
}
