/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.federation.trust.constraints;


import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityType;


/**
 * Trust chain constraints (OpenID Federation 1.0 section 6.2):
 * {@code max_path_length}, {@code naming_constraints} with
 * {@code permitted} and {@code excluded}, and
 * {@code allowed_entity_types}.
 */
@Immutable
public final class TrustChainConstraints {


	/**
	 * The max number of intermediates between the trust anchor and the
	 * leaf, negative for no limit.
	 */
	private final int maxPathLength;


	private final List<EntityIDConstraint> permitted;


	private final List<EntityIDConstraint> excluded;


	private final List<EntityType> allowedEntityTypes;


	/**
	 * Creates new trust chain constraints.
	 *
	 * @param maxPathLength      The max number of intermediate entities
	 *                           between the trust anchor and the leaf,
	 *                           negative for no limit.
	 * @param permitted          The permitted entity IDs, {@code null}
	 *                           if not specified.
	 * @param excluded           The excluded entity IDs, {@code null} if
	 *                           not specified.
	 * @param allowedEntityTypes The allowed leaf entity types,
	 *                           {@code null} if not specified.
	 */
	public TrustChainConstraints(final int maxPathLength,
				     final List<EntityIDConstraint> permitted,
				     final List<EntityIDConstraint> excluded,
				     final List<EntityType> allowedEntityTypes) {
		this.maxPathLength = maxPathLength;
		this.permitted = permitted;
		this.excluded = excluded;
		this.allowedEntityTypes = allowedEntityTypes;
	}


	/**
	 * Returns the max number of intermediate entities between the trust
	 * anchor and the leaf.
	 *
	 * @return The max path length, negative for no limit.
	 */
	public int getMaxPathLength() {
		return maxPathLength;
	}


	/**
	 * Returns the permitted entity IDs.
	 *
	 * @return The permitted entity ID constraints, {@code null} if not
	 *         specified.
	 */
	public List<EntityIDConstraint> getPermittedEntityIDs() {
		return permitted;
	}


	/**
	 * Returns the excluded entity IDs.
	 *
	 * @return The excluded entity ID constraints, {@code null} if not
	 *         specified.
	 */
	public List<EntityIDConstraint> getExcludedEntityIDs() {
		return excluded;
	}


	/**
	 * Checks a trust chain, or the part of it below the entity that set
	 * these constraints, against the path length and naming constraints.
	 *
	 * @param numIntermediates The number of intermediate entities.
	 * @param entityIDs        The entity IDs that the naming constraints
	 *                         apply to (the leaf and the intermediates).
	 *                         Must not be {@code null}.
	 *
	 * @return {@code true} if permitted.
	 */
	public boolean isPermitted(final int numIntermediates, final List<EntityID> entityIDs) {

		if (maxPathLength >= 0 && numIntermediates > maxPathLength) {
			return false;
		}

		for (EntityID entityID: entityIDs) {

			if (permitted != null && permitted.stream().noneMatch(c -> c.matches(entityID))) {
				return false;
			}

			if (excluded != null && excluded.stream().anyMatch(c -> c.matches(entityID))) {
				return false;
			}
		}

		return true;
	}


	/**
	 * Returns the JSON object of these constraints; parameters not set
	 * are left out.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {

		JSONObject o = new JSONObject();

		if (maxPathLength >= 0) {
			o.put("max_path_length", maxPathLength);
		}

		JSONObject naming = new JSONObject();

		if (permitted != null) {
			JSONArray a = new JSONArray();
			permitted.forEach(c -> a.add(c.toString()));
			naming.put("permitted", a);
		}

		if (excluded != null) {
			JSONArray a = new JSONArray();
			excluded.forEach(c -> a.add(c.toString()));
			naming.put("excluded", a);
		}

		if (! naming.isEmpty()) {
			o.put("naming_constraints", naming);
		}

		if (allowedEntityTypes != null) {
			JSONArray a = new JSONArray();
			allowedEntityTypes.forEach(t -> a.add(t.getValue()));
			o.put("allowed_entity_types", a);
		}

		return o;
	}


	/**
	 * Parses trust chain constraints from the specified JSON object.
	 *
	 * @param o The JSON object. Must not be {@code null}.
	 *
	 * @return The constraints.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static TrustChainConstraints parse(final JSONObject o)
		throws ParseException {

		int maxPathLength = -1;

		if (o.get("max_path_length") != null) {
			if (! (o.get("max_path_length") instanceof Number)) {
				throw new ParseException("The max_path_length must be a number");
			}
			maxPathLength = ((Number) o.get("max_path_length")).intValue();
		}

		List<EntityIDConstraint> permitted = null;
		List<EntityIDConstraint> excluded = null;

		if (o.get("naming_constraints") != null) {

			if (! (o.get("naming_constraints") instanceof JSONObject)) {
				throw new ParseException("The naming_constraints must be a JSON object");
			}

			JSONObject naming = (JSONObject) o.get("naming_constraints");
			permitted = parseConstraints(naming.get("permitted"));
			excluded = parseConstraints(naming.get("excluded"));
		}

		List<EntityType> allowedEntityTypes = null;

		if (o.get("allowed_entity_types") != null) {
			allowedEntityTypes = new ArrayList<>();
			for (String s: stringList(o.get("allowed_entity_types"))) {
				allowedEntityTypes.add(new EntityType(s));
			}
		}

		return new TrustChainConstraints(maxPathLength, permitted, excluded, allowedEntityTypes);
	}


	private static List<EntityIDConstraint> parseConstraints(final Object v)
		throws ParseException {

		if (v == null) {
			return null;
		}

		List<EntityIDConstraint> list = new ArrayList<>();
		for (String s: stringList(v)) {
			list.add(EntityIDConstraint.parse(s));
		}
		return list;
	}


	private static List<String> stringList(final Object v)
		throws ParseException {

		if (! (v instanceof List)) {
			throw new ParseException("Constraint values must be a JSON array");
		}

		List<String> list = new ArrayList<>();
		for (Object item: (List<?>) v) {
			if (! (item instanceof String) || ((String) item).isBlank()) {
				throw new ParseException("Constraint values must be strings");
			}
			list.add((String) item);
		}
		return list;
	}
}
