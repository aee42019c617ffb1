package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.SubjectType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OAuth 2.0 access token specification: lifetime, audience, encoding,
 * impersonated subject, JWS algorithm, encryption and subject type.
 *
 * <p>JSON object representation:
 *
 * <pre>
 * {
 *   "lifetime"         : 600,
 *   "audience"         : [ "https://api.example.com" ],
 *   "encoding"         : "SELF_CONTAINED",
 *   "impersonated_sub" : "bob",
 *   "jws_alg"          : "RS256",
 *   "encrypt"          : false,
 *   "sub_type"         : "PUBLIC"
 * }
 * </pre>
 */
@Immutable
public class AccessTokenSpec {


	/**
	 * The default specification: default lifetime, no audience,
	 * self-contained (JWT) encoding, public subject.
	 */
	public static final AccessTokenSpec DEFAULT = new AccessTokenSpec(0L, null, TokenEncoding.SELF_CONTAINED, Optional.empty());


	/**
	 * The access token lifetime, in seconds, zero for the default.
	 */
	private final long lifetime;


	/**
	 * The audience, {@code null} if not specified.
	 */
	private final @Nullable List<Audience> audience;


	/**
	 * The access token encoding.
	 */
	private final TokenEncoding encoding;


	/**
	 * The impersonated subject, {@code null} if none.
	 */
	private final @Nullable Subject impersonatedSubject;


	/**
	 * The JWS algorithm for a self-contained access token, empty for the
	 * default.
	 */
	private final Optional<JWSAlgorithm> jwsAlg;


	/**
	 * The encryption preference for a self-contained access token,
	 * empty for the default.
	 */
	private final Optional<Boolean> encryptSelfContained;


	/**
	 * The access token subject type.
	 */
	private final SubjectType subjectType;


	/**
	 * Creates a new access token specification with a public subject.
	 *
	 * @param lifetime             The access token lifetime, in seconds,
	 *                             zero for the default.
	 * @param audience             The audience, {@code null} if not
	 *                             specified.
	 * @param encoding             The access token encoding. Must not be
	 *                             {@code null}.
	 * @param encryptSelfContained The encryption preference for a
	 *                             self-contained access token, empty for
	 *                             the default. Must not be {@code null}.
	 */
	public AccessTokenSpec(final long lifetime,
			       final @Nullable List<Audience> audience,
			       final TokenEncoding encoding,
			       final Optional<Boolean> encryptSelfContained) {

		// No impersonated subject, the default JWS algorithm and a public subject.
		this(lifetime, audience, encoding, null, Optional.empty(), encryptSelfContained, SubjectType.PUBLIC);
	}


	/**
	 * Creates a new access token specification.
	 *
	 * @param lifetime             The access token lifetime, in seconds,
	 *                             zero for the default.
	 * @param audience             The audience, {@code null} if not
	 *                             specified.
	 * @param encoding             The access token encoding. Must not be
	 *                             {@code null}.
	 * @param impersonatedSubject  The impersonated subject, {@code null}
	 *                             if none.
	 * @param jwsAlg               The JWS algorithm for a self-contained
	 *                             access token, empty for the default.
	 *                             Must not be {@code null}.
	 * @param encryptSelfContained The encryption preference for a
	 *                             self-contained access token, empty for
	 *                             the default. Must not be {@code null}.
	 * @param subjectType          The access token subject type. Must
	 *                             not be {@code null}.
	 */
	public AccessTokenSpec(final long lifetime,
			       final @Nullable List<Audience> audience,
			       final TokenEncoding encoding,
			       final @Nullable Subject impersonatedSubject,
			       final Optional<JWSAlgorithm> jwsAlg,
			       final Optional<Boolean> encryptSelfContained,
			       final SubjectType subjectType) {

		// Checked here because every constructor and parse go through this one; toJSONObject
		// relies on both values being non-null.
		if (encoding == null) {
			throw new IllegalArgumentException("The access token encoding must not be null");
		}
		if (subjectType == null) {
			throw new IllegalArgumentException("The access token subject type must not be null");
		}
		this.lifetime = lifetime;
		this.audience = audience;
		this.encoding = encoding;
		this.impersonatedSubject = impersonatedSubject;
		// A null Optional is turned into an empty one, so the getters and toJSONObject never meet
		// null.
		this.jwsAlg = jwsAlg != null ? jwsAlg : Optional.empty();
		this.encryptSelfContained = encryptSelfContained != null ? encryptSelfContained : Optional.empty();
		this.subjectType = subjectType;
	}


	/**
	 * Returns the access token lifetime.
	 *
	 * @return The lifetime, in seconds, zero for the default.
	 */
	public long getLifetime() {
		return lifetime;
	}


	/**
	 * Returns the access token audience.
	 *
	 * @return The audience, {@code null} if not specified.
	 */
	public @Nullable List<Audience> getAudience() {
		return audience;
	}


	/**
	 * Returns the access token encoding.
	 *
	 * @return The encoding.
	 */
	public TokenEncoding getEncoding() {
		return encoding;
	}


	/**
	 * Returns the impersonated subject.
	 *
	 * @return The impersonated subject, {@code null} if none.
	 */
	public @Nullable Subject getImpersonatedSubject() {
		return impersonatedSubject;
	}


	/**
	 * Returns the JWS algorithm for a self-contained access token.
	 *
	 * @return The JWS algorithm, empty for the default.
	 */
	public Optional<JWSAlgorithm> getJWSAlg() {
		return jwsAlg;
	}


	/**
	 * Returns the encryption preference for a self-contained access
	 * token.
	 *
	 * @return The encryption preference, empty for the default.
	 */
	public Optional<Boolean> getEncryptSelfContained() {
		return encryptSelfContained;
	}


	/**
	 * Returns the access token subject type.
	 *
	 * @return The subject type.
	 */
	public SubjectType getSubjectType() {
		return subjectType;
	}


	/**
	 * Returns a JSON object representation of this specification.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {

		JSONObject o = new JSONObject();
		// Zero, and also any negative value, is left out, so parse reads it back as 0. For example
		// a lifetime of -5 comes back as 0, the default.
		if (lifetime > 0L) {
			o.put("lifetime", lifetime);
		}
		if (audience != null) {
			o.put("audience", Audience.toStringList(audience));
		}
		// Any encoding other than IDENTIFIER is written as SELF_CONTAINED.
		o.put("encoding", TokenEncoding.IDENTIFIER.equals(encoding) ? "IDENTIFIER" : "SELF_CONTAINED");
		if (impersonatedSubject != null) {
			o.put("impersonated_sub", impersonatedSubject.getValue());
		}
		// Written only when set; an empty value round-trips as absent.
		jwsAlg.ifPresent(alg -> o.put("jws_alg", alg.getName()));
		encryptSelfContained.ifPresent(encrypt -> o.put("encrypt", encrypt));
		// Any subject type other than PAIRWISE is written as PUBLIC.
		o.put("sub_type", SubjectType.PAIRWISE.equals(subjectType) ? "PAIRWISE" : "PUBLIC");
		return o;
	}


	/**
	 * Parses an access token specification from the specified JSON
	 * object. Missing members take their default values.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The access token specification.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static AccessTokenSpec parse(final JSONObject jsonObject)
		throws ParseException {

		// An absent member and a JSON null both give 0, the default. A value that is not a number
		// makes getLong throw ParseException.
		long lifetime = jsonObject.get("lifetime") != null ? JSONObjectUtils.getLong(jsonObject, "lifetime") : 0L;

		List<Audience> audience = null;
		// An empty array gives an empty list, not null, and toJSONObject writes it back as an
		// empty array. Only an absent or null member means no audience.
		if (jsonObject.get("audience") != null) {
			audience = new ArrayList<>();
			for (String aud: JSONObjectUtils.getStringList(jsonObject, "audience")) {
				audience.add(new Audience(aud));
			}
		}

		TokenEncoding encoding = TokenEncoding.SELF_CONTAINED;
		if (jsonObject.get("encoding") != null) {
			String value = JSONObjectUtils.getString(jsonObject, "encoding");
			// Matching ignores case, so "identifier" is accepted; toJSONObject always writes upper
			// case.
			if ("IDENTIFIER".equalsIgnoreCase(value)) {
				encoding = TokenEncoding.IDENTIFIER;
			} else if (! "SELF_CONTAINED".equalsIgnoreCase(value)) {
				throw new ParseException("Invalid access token encoding: " + value);
			}
		}

		Subject impersonatedSubject = null;
		if (jsonObject.get("impersonated_sub") != null) {
			// A blank value is rejected with ParseException rather than read as no subject.
			impersonatedSubject = new Subject(JSONObjectUtils.getNonBlankString(jsonObject, "impersonated_sub"));
		}

		Optional<JWSAlgorithm> jwsAlg = Optional.empty();
		if (jsonObject.get("jws_alg") != null) {
			jwsAlg = Optional.of(JWSAlgorithm.parse(JSONObjectUtils.getNonBlankString(jsonObject, "jws_alg")));
		}

		Optional<Boolean> encrypt = Optional.empty();
		if (jsonObject.get("encrypt") != null) {
			// A value that is not a JSON boolean makes getBoolean throw ParseException.
			encrypt = Optional.of(JSONObjectUtils.getBoolean(jsonObject, "encrypt"));
		}

		SubjectType subjectType = SubjectType.PUBLIC;
		if (jsonObject.get("sub_type") != null) {
			String value = JSONObjectUtils.getString(jsonObject, "sub_type");
			// Matching ignores case, like the encoding. Any other value is rejected rather than
			// read as PUBLIC.
			if ("PAIRWISE".equalsIgnoreCase(value)) {
				subjectType = SubjectType.PAIRWISE;
			} else if (! "PUBLIC".equalsIgnoreCase(value)) {
				throw new ParseException("Invalid access token subject type: " + value);
			}
		}

		// Goes through the full constructor, so the same null checks apply as for direct
		// construction.
		return new AccessTokenSpec(lifetime, audience, encoding, impersonatedSubject, jwsAlg, encrypt, subjectType);
	}
}
