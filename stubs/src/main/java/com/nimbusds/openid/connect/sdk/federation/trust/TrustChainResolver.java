/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.federation.trust;


import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityType;
import com.nimbusds.openid.connect.sdk.federation.trust.constraints.TrustChainConstraints;


/**
 * Resolves the trust chains of an entity to the configured trust
 * anchors (OpenID Federation 1.0 section 10): follows the
 * {@code authority_hints} upwards, fetching each superior's entity
 * configuration and, from its {@code federation_fetch_endpoint}, the
 * statement it issued about its subordinate, and checks the
 * signatures, the expiration times and the constraints on the way.
 */
@ThreadSafe
public class TrustChainResolver {


	/**
	 * The max number of superior statements followed when no max path
	 * length is configured.
	 */
	private static final int MAX_SUPERIORS = 10;


	/**
	 * The trust anchors, with their JWK sets, {@code null} to use the
	 * keys of their own entity configuration.
	 */
	private final Map<EntityID, JWKSet> trustAnchors;


	/**
	 * The configured constraints, {@code null} if none.
	 */
	private final TrustChainConstraints constraints;


	private final EntityStatementRetriever retriever;


	/**
	 * Creates a new trust chain resolver.
	 *
	 * @param trustAnchors The trust anchors, with their JWK sets,
	 *                     {@code null} values to use the keys of their
	 *                     own entity configurations. Must not be
	 *                     {@code null}.
	 * @param constraints  The trust chain constraints, {@code null} if
	 *                     none.
	 * @param retriever    The entity statement retriever. Must not be
	 *                     {@code null}.
	 */
	public TrustChainResolver(final Map<EntityID, JWKSet> trustAnchors,
				  final TrustChainConstraints constraints,
				  final EntityStatementRetriever retriever) {
		this.trustAnchors = new HashMap<>(trustAnchors);
		this.constraints = constraints;
		this.retriever = retriever;
	}


	/**
	 * Returns the entity statement retriever.
	 *
	 * @return The retriever.
	 */
	public EntityStatementRetriever getEntityStatementRetriever() {
		return retriever;
	}


	/**
	 * Fetches the entity configuration of the specified entity, checks
	 * its metadata with the validator and resolves its trust chains.
	 *
	 * @param target    The entity ID. Must not be {@code null}.
	 * @param validator The metadata validator, {@code null} if none.
	 *
	 * @return The trust chains, not empty.
	 *
	 * @throws ResolveException               If no trust chain could be
	 *                                        resolved.
	 * @throws InvalidEntityMetadataException If the metadata is invalid.
	 */
	public TrustChainSet resolveTrustChains(final EntityID target, final EntityMetadataValidator validator)
		throws ResolveException, InvalidEntityMetadataException {

		EntityStatement ec = retriever.fetchEntityConfiguration(target);

		if (! target.equals(ec.getEntityID())) {
			throw new ResolveException("The entity configuration of " + target + " has subject " + ec.getEntityID());
		}

		checkEntityConfiguration(ec, null, new Date());

		if (validator != null) {
			validator.validate(target, ec.getClaimsSet().getMetadata(validator.getType()));
		}

		return resolveTrustChains(ec);
	}


	/**
	 * Resolves the trust chains of the specified entity configuration.
	 *
	 * @param leaf The entity configuration of the leaf. Must not be
	 *             {@code null}.
	 *
	 * @return The trust chains, not empty.
	 *
	 * @throws ResolveException If no trust chain could be resolved.
	 */
	public TrustChainSet resolveTrustChains(final EntityStatement leaf)
		throws ResolveException {

		Resolution r = new Resolution(leaf);

		checkEntityConfiguration(leaf, null, r.now);

		Set<EntityID> visited = new HashSet<>();
		visited.add(leaf.getEntityID());

		r.walk(leaf, new ArrayList<>(), visited);

		if (r.chains.isEmpty()) {
			throw new ResolveException("No trust chain from " + leaf.getEntityID() + " to a trust anchor: " +
				(r.errors.isEmpty() ? "No authority hints" : String.join("; ", r.errors)));
		}

		return r.chains;
	}


	/**
	 * Checks that the statement is an unexpired entity configuration
	 * signed with a key of its own {@code jwks} or, if specified, of the
	 * JWK set.
	 */
	private static void checkEntityConfiguration(final EntityStatement ec, final JWKSet jwkSet, final Date now)
		throws ResolveException {

		if (! ec.isEntityConfiguration()) {
			throw new ResolveException("The statement about " + ec.getEntityID() + " isn't an entity configuration");
		}

		checkNotExpired(ec, now);

		try {
			if (jwkSet != null) {
				ec.verifySignature(jwkSet);
			} else {
				ec.verifySignatureOfSelfStatement();
			}
		} catch (BadJOSEException | JOSEException e) {
			throw new ResolveException("Invalid entity configuration of " + ec.getEntityID() + ": " + e.getMessage(), e);
		}
	}


	private static void checkNotExpired(final EntityStatement stmt, final Date now)
		throws ResolveException {

		if (! stmt.getClaimsSet().getExpirationTime().after(now)) {
			throw new ResolveException("Expired statement about " + stmt.getEntityID() + " issued by " +
				stmt.getClaimsSet().getIssuerEntityID());
		}
	}


	private static JWKSet requireJWKSet(final EntityStatement stmt)
		throws ResolveException {

		try {
			JWKSet jwkSet = stmt.getClaimsSet().getJWKSet();
			if (jwkSet == null) {
				throw new ResolveException("Missing jwks in statement about " + stmt.getEntityID() + " issued by " +
					stmt.getClaimsSet().getIssuerEntityID());
			}
			return jwkSet;
		} catch (ParseException e) {
			throw new ResolveException(e.getMessage(), e);
		}
	}


	/**
	 * The state of one resolution.
	 */
	private class Resolution {


		final EntityStatement leaf;


		final Date now = new Date();


		final TrustChainSet chains = new TrustChainSet();


		final List<String> errors = new ArrayList<>();


		final Map<EntityID, EntityStatement> configurations = new HashMap<>();


		Resolution(final EntityStatement leaf) {
			this.leaf = leaf;
		}


		/**
		 * Follows the authority hints of the subject's entity
		 * configuration.
		 */
		void walk(final EntityStatement subjectEC, final List<EntityStatement> superiors, final Set<EntityID> visited) {

			List<EntityID> hints = subjectEC.getClaimsSet().getAuthorityHints();

			if (hints == null || hints.isEmpty()) {
				errors.add(subjectEC.getEntityID() + " has no authority hints");
				return;
			}

			int maxIntermediates = constraints != null && constraints.getMaxPathLength() >= 0 ?
				constraints.getMaxPathLength() : MAX_SUPERIORS - 1;

			for (EntityID hint: hints) {

				if (visited.contains(hint)) {
					errors.add("Loop at " + hint);
					continue;
				}

				if (superiors.size() > maxIntermediates) {
					errors.add("Path from " + leaf.getEntityID() + " to " + hint + " too long");
					continue;
				}

				try {
					EntityStatement superiorEC = fetchConfiguration(hint);

					JWKSet superiorJWKSet = trustAnchors.get(hint) != null ? trustAnchors.get(hint) : requireJWKSet(superiorEC);

					EntityStatement stmt = retriever.fetchEntityStatement(resolveFetchEndpoint(superiorEC), hint, subjectEC.getEntityID());

					if (! hint.equals(stmt.getClaimsSet().getIssuerEntityID()) || ! subjectEC.getEntityID().equals(stmt.getEntityID())) {
						throw new ResolveException("The statement fetched from " + hint + " about " + subjectEC.getEntityID() +
							" has issuer " + stmt.getClaimsSet().getIssuerEntityID() + " and subject " + stmt.getEntityID());
					}

					checkNotExpired(stmt, now);

					try {
						stmt.verifySignature(superiorJWKSet);
						// The subordinate's configuration must be signed with a key its superior vouches for
						subjectEC.verifySignature(requireJWKSet(stmt));
					} catch (BadJOSEException | JOSEException e) {
						throw new ResolveException(e.getMessage(), e);
					}

					List<EntityStatement> path = new ArrayList<>(superiors);
					path.add(stmt);

					if (trustAnchors.containsKey(hint)) {
						TrustChain chain = new TrustChain(leaf, path);
						String violation = checkConstraints(chain);
						if (violation == null) {
							chains.add(chain);
						} else {
							errors.add(violation);
						}
					} else {
						Set<EntityID> nextVisited = new HashSet<>(visited);
						nextVisited.add(hint);
						walk(superiorEC, path, nextVisited);
					}

				} catch (ResolveException e) {
					errors.add(e.getMessage());
				}
			}
		}


		/**
		 * Fetches and checks the entity configuration of a superior,
		 * once per resolution.
		 */
		EntityStatement fetchConfiguration(final EntityID entityID)
			throws ResolveException {

			EntityStatement ec = configurations.get(entityID);

			if (ec != null) {
				return ec;
			}

			ec = retriever.fetchEntityConfiguration(entityID);

			if (! entityID.equals(ec.getEntityID())) {
				throw new ResolveException("The entity configuration of " + entityID + " has subject " + ec.getEntityID());
			}

			checkEntityConfiguration(ec, trustAnchors.get(entityID), now);
			configurations.put(entityID, ec);
			return ec;
		}


		/**
		 * Returns the {@code federation_fetch_endpoint} of a superior.
		 */
		URI resolveFetchEndpoint(final EntityStatement superiorEC)
			throws ResolveException {

			JSONObject metadata = superiorEC.getClaimsSet().getMetadata(EntityType.FEDERATION_ENTITY);
			Object endpoint = metadata != null ? metadata.get("federation_fetch_endpoint") : null;

			if (! (endpoint instanceof String)) {
				throw new ResolveException("Missing federation_fetch_endpoint in the metadata of " + superiorEC.getEntityID());
			}

			try {
				return new URI((String) endpoint);
			} catch (URISyntaxException e) {
				throw new ResolveException("Invalid federation_fetch_endpoint of " + superiorEC.getEntityID() + ": " + e.getMessage(), e);
			}
		}


		/**
		 * Checks the configured constraints and those in the superior
		 * statements of the chain.
		 *
		 * @return {@code null} if permitted, else the reason.
		 */
		String checkConstraints(final TrustChain chain) {

			List<EntityStatement> sup = chain.getSuperiorStatements();

			// The leaf and the intermediates, below the trust anchor
			List<EntityID> below = new ArrayList<>();
			below.add(chain.getLeafConfiguration().getEntityID());
			for (int i = 0; i < sup.size() - 1; i++) {
				below.add(sup.get(i).getClaimsSet().getIssuerEntityID());
			}

			if (constraints != null && ! constraints.isPermitted(sup.size() - 1, below)) {
				return "The trust chain via " + below + " to " + chain.getTrustAnchorEntityID() + " isn't permitted by the constraints";
			}

			for (int i = 0; i < sup.size(); i++) {

				TrustChainConstraints c;
				try {
					c = sup.get(i).getClaimsSet().getConstraints();
				} catch (ParseException e) {
					return "Invalid constraints issued by " + sup.get(i).getClaimsSet().getIssuerEntityID() + ": " + e.getMessage();
				}

				if (c != null && ! c.isPermitted(i, below.subList(0, i + 1))) {
					return "The trust chain via " + below + " isn't permitted by the constraints of " + sup.get(i).getClaimsSet().getIssuerEntityID();
				}
			}

			return null;
		}
	}
}
