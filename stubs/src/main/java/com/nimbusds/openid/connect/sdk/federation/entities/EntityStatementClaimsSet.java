/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.federation.entities;


import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import net.minidev.json.parser.JSONParser;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.federation.policy.MetadataPolicy;
import com.nimbusds.openid.connect.sdk.federation.policy.language.PolicyViolationException;
import com.nimbusds.openid.connect.sdk.federation.trust.constraints.TrustChainConstraints;
import com.nimbusds.openid.connect.sdk.federation.trust.marks.TrustMarkEntry;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;


/**
 * The claims of an OpenID Federation 1.0 entity statement (section 3):
 * {@code iss}, {@code sub}, {@code iat}, {@code exp}, {@code jwks},
 * {@code authority_hints}, {@code metadata}, {@code metadata_policy},
 * {@code constraints}, {@code trust_marks}, and for an explicit
 * registration response {@code aud} and {@code trust_anchor}. Backed by
 * a JSON object.
 */
public class EntityStatementClaimsSet {


	/**
	 * The claims.
	 */
	private final JSONObject claims;


	/**
	 * Creates a new entity statement claims set with the required
	 * claims.
	 *
	 * @param iss  The issuer. Must not be {@code null}.
	 * @param sub  The subject. Must not be {@code null}.
	 * @param iat  The issue time. Must not be {@code null}.
	 * @param exp  The expiration time. Must not be {@code null}.
	 * @param jwks The entity's public JWK set, {@code null} if not
	 *             specified (an explicit registration response).
	 */
	public EntityStatementClaimsSet(final Issuer iss,
					final Subject sub,
					final Date iat,
					final Date exp,
					final JWKSet jwks) {

		claims = new JSONObject();
		claims.put("iss", iss.getValue());
		claims.put("sub", sub.getValue());
		claims.put("iat", iat.getTime() / 1000L);
		claims.put("exp", exp.getTime() / 1000L);

		if (jwks != null) {
			claims.put("jwks", toJSONObject(jwks.toJSONObject(true)));
		}
	}


	/**
	 * Creates a new entity statement claims set from the specified JWT
	 * claims set.
	 *
	 * @param jwtClaimsSet The JWT claims set. Must not be {@code null}.
	 *
	 * @throws ParseException If a required claim is missing or
	 *                        invalid.
	 */
	public EntityStatementClaimsSet(final JWTClaimsSet jwtClaimsSet)
		throws ParseException {

		claims = toJSONObject(jwtClaimsSet.toJSONObject());

		for (String name: List.of("iss", "sub")) {
			if (! (claims.get(name) instanceof String) || ((String) claims.get(name)).isBlank()) {
				throw new ParseException("Missing or invalid entity statement claim: " + name);
			}
		}

		for (String name: List.of("iat", "exp")) {
			if (! (claims.get(name) instanceof Number)) {
				throw new ParseException("Missing or invalid entity statement claim: " + name);
			}
		}

		for (String name: List.of("jwks", "metadata", "metadata_policy", "constraints")) {
			if (claims.containsKey(name) && ! (claims.get(name) instanceof JSONObject)) {
				throw new ParseException("Invalid entity statement claim, must be a JSON object: " + name);
			}
		}

		for (String name: List.of("authority_hints", "trust_marks")) {
			if (claims.containsKey(name) && ! (claims.get(name) instanceof JSONArray)) {
				throw new ParseException("Invalid entity statement claim, must be a JSON array: " + name);
			}
		}
	}


	/**
	 * Copies a JSON map into a json-smart JSON object, nested maps and
	 * lists included.
	 */
	static JSONObject toJSONObject(final Map<String,?> map) {

		try {
			return (JSONObject) new JSONParser(JSONParser.MODE_JSON_SIMPLE).parse(JSONValue.toJSONString(map));
		} catch (net.minidev.json.parser.ParseException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}


	/**
	 * Returns the issuer ({@code iss}) as an entity ID.
	 *
	 * @return The issuer entity ID.
	 */
	public EntityID getIssuerEntityID() {
		return new EntityID((String) claims.get("iss"));
	}


	/**
	 * Returns the subject ({@code sub}) as an entity ID.
	 *
	 * @return The subject entity ID.
	 */
	public EntityID getSubjectEntityID() {
		return new EntityID((String) claims.get("sub"));
	}


	/**
	 * Returns {@code true} if the issuer and the subject are the same,
	 * i.e. this is an entity configuration.
	 *
	 * @return {@code true} for a self-issued statement.
	 */
	public boolean isSelfStatement() {
		return claims.get("iss").equals(claims.get("sub"));
	}


	/**
	 * Returns the expiration time ({@code exp}).
	 *
	 * @return The expiration time.
	 */
	public Date getExpirationTime() {
		return new Date(((Number) claims.get("exp")).longValue() * 1000L);
	}


	/**
	 * Returns the entity's public JWK set ({@code jwks}).
	 *
	 * @return The JWK set, {@code null} if not specified.
	 *
	 * @throws ParseException If the JWK set is invalid.
	 */
	public JWKSet getJWKSet()
		throws ParseException {

		JSONObject o = (JSONObject) claims.get("jwks");

		if (o == null) {
			return null;
		}

		try {
			return JWKSet.parse(o);
		} catch (java.text.ParseException e) {
			throw new ParseException("Invalid jwks: " + e.getMessage(), e);
		}
	}


	/**
	 * Sets the audience ({@code aud}), used in explicit registration
	 * responses.
	 *
	 * @param aud The audience, {@code null} if not specified.
	 */
	public void setAudience(final Audience aud) {
		putOrRemove("aud", aud != null ? aud.getValue() : null);
	}


	/**
	 * Sets the trust anchor ({@code trust_anchor}) that the OP selected,
	 * used in explicit registration responses.
	 *
	 * @param trustAnchorID The trust anchor entity ID, {@code null} if
	 *                      not specified.
	 */
	public void setTrustAnchorID(final EntityID trustAnchorID) {
		putOrRemove("trust_anchor", trustAnchorID != null ? trustAnchorID.getValue() : null);
	}


	/**
	 * Returns the authority hints ({@code authority_hints}).
	 *
	 * @return The authority hints, {@code null} if not specified.
	 */
	public List<EntityID> getAuthorityHints() {

		JSONArray a = (JSONArray) claims.get("authority_hints");

		if (a == null) {
			return null;
		}

		List<EntityID> hints = new ArrayList<>(a.size());
		for (Object o: a) {
			if (o instanceof String && ! ((String) o).isBlank()) {
				hints.add(new EntityID((String) o));
			}
		}
		return hints;
	}


	/**
	 * Sets the authority hints ({@code authority_hints}). The claim is
	 * left out for an empty list, since it must not be an empty array.
	 *
	 * @param hints The authority hints, {@code null} or empty if not
	 *              specified.
	 */
	public void setAuthorityHints(final List<EntityID> hints) {

		if (hints == null || hints.isEmpty()) {
			claims.remove("authority_hints");
			return;
		}

		JSONArray a = new JSONArray();
		for (EntityID id: hints) {
			a.add(id.getValue());
		}
		claims.put("authority_hints", a);
	}


	/**
	 * Sets the trust marks ({@code trust_marks}).
	 *
	 * @param marks The trust marks, {@code null} if not specified.
	 */
	public void setTrustMarks(final List<TrustMarkEntry> marks) {

		if (marks == null) {
			claims.remove("trust_marks");
			return;
		}

		JSONArray a = new JSONArray();
		for (TrustMarkEntry entry: marks) {
			a.add(entry.toJSONObject());
		}
		claims.put("trust_marks", a);
	}


	/**
	 * Returns the metadata for the specified entity type.
	 *
	 * @param type The entity type. Must not be {@code null}.
	 *
	 * @return The metadata JSON object, {@code null} if not specified.
	 */
	public JSONObject getMetadata(final EntityType type) {

		JSONObject metadata = (JSONObject) claims.get("metadata");

		if (metadata == null || ! (metadata.get(type.getValue()) instanceof JSONObject)) {
			return null;
		}

		return (JSONObject) metadata.get(type.getValue());
	}


	/**
	 * Sets the metadata for the specified entity type.
	 *
	 * @param type     The entity type. Must not be {@code null}.
	 * @param metadata The metadata JSON object, {@code null} to remove.
	 */
	public void setMetadata(final EntityType type, final JSONObject metadata) {
		setTypedObject("metadata", type, metadata != null ? toJSONObject(metadata) : null);
	}


	/**
	 * Sets the OpenID provider metadata ({@code openid_provider}).
	 *
	 * @param opMetadata The OpenID provider metadata, {@code null} to
	 *                   remove.
	 */
	public void setOPMetadata(final OIDCProviderMetadata opMetadata) {
		setMetadata(EntityType.OPENID_PROVIDER, opMetadata != null ? opMetadata.toJSONObject() : null);
	}


	/**
	 * Sets the federation entity metadata ({@code federation_entity}).
	 *
	 * @param metadata The federation entity metadata, {@code null} to
	 *                 remove.
	 */
	public void setFederationEntityMetadata(final FederationEntityMetadata metadata) {
		setMetadata(EntityType.FEDERATION_ENTITY, metadata != null ? metadata.toJSONObject() : null);
	}


	/**
	 * Returns the metadata policy for the specified entity type.
	 *
	 * @param type The entity type. Must not be {@code null}.
	 *
	 * @return The metadata policy, {@code null} if not specified.
	 *
	 * @throws PolicyViolationException If the policy is invalid.
	 */
	public MetadataPolicy getMetadataPolicy(final EntityType type)
		throws PolicyViolationException {

		JSONObject policies = (JSONObject) claims.get("metadata_policy");

		if (policies == null || policies.get(type.getValue()) == null) {
			return null;
		}

		if (! (policies.get(type.getValue()) instanceof JSONObject)) {
			throw new PolicyViolationException("The metadata policy for " + type + " must be a JSON object");
		}

		return MetadataPolicy.parse((JSONObject) policies.get(type.getValue()));
	}


	/**
	 * Sets the metadata policy for the specified entity type.
	 *
	 * @param type   The entity type. Must not be {@code null}.
	 * @param policy The metadata policy, {@code null} to remove.
	 */
	public void setMetadataPolicy(final EntityType type, final MetadataPolicy policy) {
		setTypedObject("metadata_policy", type, policy != null ? policy.toJSONObject() : null);
	}


	/**
	 * Returns the trust chain constraints ({@code constraints}).
	 *
	 * @return The constraints, {@code null} if not specified.
	 *
	 * @throws ParseException If the constraints are invalid.
	 */
	public TrustChainConstraints getConstraints()
		throws ParseException {

		JSONObject o = (JSONObject) claims.get("constraints");
		return o != null ? TrustChainConstraints.parse(o) : null;
	}


	/**
	 * Sets the trust chain constraints ({@code constraints}).
	 *
	 * @param constraints The constraints, {@code null} if not
	 *                    specified.
	 */
	public void setConstraints(final TrustChainConstraints constraints) {
		putOrRemove("constraints", constraints != null ? constraints.toJSONObject() : null);
	}


	/**
	 * Returns a copy of the claims as a JSON object.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {
		return toJSONObject(claims);
	}


	/**
	 * Returns the claims as a JSON object string.
	 *
	 * @return The JSON string.
	 */
	public String toJSONString() {
		return claims.toJSONString();
	}


	/**
	 * Returns the claims as a JWT claims set.
	 *
	 * @return The JWT claims set.
	 *
	 * @throws ParseException If the conversion failed.
	 */
	public JWTClaimsSet toJWTClaimsSet()
		throws ParseException {

		try {
			return JWTClaimsSet.parse(toJSONString());
		} catch (java.text.ParseException e) {
			throw new ParseException(e.getMessage(), e);
		}
	}


	private void putOrRemove(final String name, final Object value) {
		if (value == null) {
			claims.remove(name);
		} else {
			claims.put(name, value);
		}
	}


	private void setTypedObject(final String claimName, final EntityType type, final JSONObject value) {

		JSONObject o = (JSONObject) claims.get(claimName);

		if (o == null) {
			if (value == null) {
				return;
			}
			o = new JSONObject();
			claims.put(claimName, o);
		}

		if (value == null) {
			o.remove(type.getValue());
			if (o.isEmpty()) {
				claims.remove(claimName);
			}
		} else {
			o.put(type.getValue(), value);
		}
	}
}
