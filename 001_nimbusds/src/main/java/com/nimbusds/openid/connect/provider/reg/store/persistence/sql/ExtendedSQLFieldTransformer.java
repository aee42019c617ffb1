package com.nimbusds.openid.connect.provider.reg.store.persistence.sql;

import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.transformers.SQLFieldTransformer;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.ciba.BackChannelTokenDeliveryMode;
import com.nimbusds.oauth2.sdk.id.SoftwareID;
import com.nimbusds.oauth2.sdk.id.SoftwareVersion;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.rp.ApplicationType;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.SQLDialect;

/**
 * Extended (OIDC) SQL field transformer.
 */
@ThreadSafe
class ExtendedSQLFieldTransformer extends SQLFieldTransformer {
	
	
	/**
	 * Creates a new extended (OIDC) SQL field transformer.
	 *
	 * @param sqlDialect The SQL dialect.
	 */
	ExtendedSQLFieldTransformer(final SQLDialect sqlDialect) {
		super(sqlDialect);
	}
	
	
	/**
	 * Converts the specified object to text.
	 *
	 * @param o The object, {@code null} if not specified.
	 *
	 * @return The text, {@code null} if the object was not specified.
	 */
	static String toSQLString(final Object o) {
		// Delegates to the parent's generic conversion, which turns null into null.
		return SQLFieldTransformer.toString(o);
	}
	
	
	/**
	 * Converts the secret value to SQL text.
	 *
	 * @param secret The secret, {@code null} if not specified.
	 *
	 * @return The secret value as SQL text, {@code null} if the secret
	 *         was not specified.
	 */
	static String toSQLString(final Secret secret) {
		
		if (secret == null) {
			return null;
		}
		
		return secret.getValue();
	}
	
	
	/**
	 * Extracts a timestamp from a secret expiration date.
	 *
	 * @param secret The secret, {@code null} if not specified.
	 *
	 * @return The SQL timestamp, {@code null} if the secret has no
	 *         expiration date.
	 */
	static Timestamp extractExpirationTimestamp(final Secret secret) {
		
		if (secret == null) {
			return null;
		}
		
		// A secret without an expiration date gives a null timestamp.
		return toTimestamp(secret.getExpirationDate());
	}
	
	
	/**
	 * Converts a Java date to SQL timestamp.
	 *
	 * @param date The Java date, {@code null} if not specified.
	 *
	 * @return The SQL timestamp, {@code null} if the Java date was not
	 *         specified.
	 */
	static Timestamp toTimestamp(final Date date) {
		
		if (date == null) {
			return null;
		}
		
		return new Timestamp(date.getTime());
	}
	
	
	/**
	 * Parses a Java date from a SQL timestamp.
	 *
	 * @param ts The SQL timestamp, {@code null} if not specified.
	 *
	 * @return The Java date, {@code null} if the SQL timestamp was not
	 *         specifed.
	 */
	static Date parseTimestampIntoDate(final Timestamp ts) {
		
		if (ts == null) {
			return null;
		}
		
		return new Date(ts.getTime());
	}
	
	
	/**
	 * Parses an URI from a SQL text field.
	 *
	 * @param uriString The URI string, {@code null} if not specified.
	 *
	 * @return The URI, {@code null} if the URI string was not specified.
	 */
	static URI parseURI(final String uriString) {
		
		if (uriString == null) {
			return null;
		}
		
		return URI.create(uriString);
	}
	
	
	/**
	 * Parses a bearer access token from a SQL text field.
	 *
	 * @param tokenString The bearer access token string, {@code null}
	 *                    if not specified.
	 *
	 * @return The bearer access token, {@code null} if the token string
	 *         was not specified.
	 */
	static BearerAccessToken parseBearerAccessToken(final String tokenString) {
		
		if (tokenString == null) {
			return null;
		}
		
		return new BearerAccessToken(tokenString);
	}
	
	
	/**
	 * Parses a secret from a SQL text field.
	 *
	 * @param secretString The secret string, {@code null} if not
	 *                     specified.
	 * @param expTs        The secret expiration timestamp, {@code null}
	 *                     if not specified.
	 *
	 * @return The secret, {@code null} if the secret string was not
	 *         specified.
	 */
	static Secret parseSecret(final String secretString, final Timestamp expTs) {
		
		if (secretString == null) {
			return null;
		}
		
		// A null expiration timestamp produces a secret with no expiration date.
		return new Secret(secretString, parseTimestampIntoDate(expTs));
	}
	
	
	/**
	 * Parses the grant types from a SQL JSON text field.
	 *
	 * @param fieldName The field name. Must not be {@code null}.
	 * @param sqlRecord The SQL record. Must not be {@code null}.
	 *
	 * @return The grant types, empty set if not specified.
	 */
	Set<GrantType> parseGrantTypes(final String fieldName, final RetrievedSQLRecord sqlRecord) {
		
		String[] params = parseSQLStringCollection(fieldName, sqlRecord);
		
		// A missing column gives an empty set rather than null, unlike parseURIs and parseScope.
		if (params == null) {
			return Collections.emptySet();
		}
		
		// LinkedHashSet keeps stored order and drops duplicates.
		Set<GrantType> gts = new LinkedHashSet<>();
		
		for (String g : params) {
			try {
				gts.add(GrantType.parse(g));
			} catch (ParseException e) {
				// One unparseable value fails the whole record.
				throw new PersistenceException(e.getMessage(), e);
			}
		}
		
		return gts;
	}
	
	
	/**
	 * Parses the response types from a SQL JSON text field.
	 *
	 * @param fieldName The field name. Must not be {@code null}.
	 * @param sqlRecord The SQL record. Must not be {@code null}.
	 *
	 * @return The response types, empty set if not specified.
	 */
	Set<ResponseType> parseResponseTypes(final String fieldName, final RetrievedSQLRecord sqlRecord) {
		
		String[] params = parseSQLStringCollection(fieldName, sqlRecord);
		
		// A missing column gives an empty set rather than null.
		if (params == null) {
			return Collections.emptySet();
		}
		
		Set<ResponseType> rts = new LinkedHashSet<>();
		
		for (String p : params) {
			try {
				rts.add(ResponseType.parse(p));
			} catch (ParseException e) {
				throw new PersistenceException(e.getMessage(), e);
			}
		}
		
		return rts;
	}
	
	
	/**
	 * Parses a set of URIs from a SQL text column.
	 *
	 * @param fieldName The field name. Must not be {@code null}.
	 * @param sqlRecord The SQL record. Must not be {@code null}.
	 *
	 * @return The set of URIs, empty if specified as empty, {@code null}
	 *         if not specified.
	 */
	Set<URI> parseURIs(final String fieldName, final RetrievedSQLRecord sqlRecord) {
		
		String[] params = parseSQLStringCollection(fieldName, sqlRecord);
		
		// Here null (absent) and empty (stored empty) are kept apart.
		if (params == null) {
			return null;
		}
		
		Set<URI> uris = new LinkedHashSet<>();
		
		for (String p: params) {
			// URI.create throws an unchecked IllegalArgumentException on a bad value, which is not
			// wrapped.
			uris.add(parseURI(p));
		}
		
		return uris;
	}
	
	
	/**
	 * Parses a scope from a SQL text array field.
	 *
	 * @param fieldName The field name. Must not be {@code null}.
	 * @param sqlRecord The SQL record. Must not be {@code null}.
	 *
	 * @return The scope, {@code null} if not specified.
	 */
	Scope parseScope(final String fieldName, final RetrievedSQLRecord sqlRecord) {
		
		String[] params = parseSQLStringCollection(fieldName, sqlRecord);
		
		if (params == null) {
			return null;
		}
		
		return new Scope(params);
	}
	
	
	/**
	 * Parses a JWS algorithm from a SQL text column.
	 *
	 * @param fieldName The field name. Must not be {@code null}.
	 * @param sqlRecord The SQL record. Must not be {@code null}.
	 *
	 * @return The JWS algorithm, {@code null} if not specified.
	 */
	static JWSAlgorithm parseJWSAlg(final String fieldName, final RetrievedSQLRecord sqlRecord) {
		
		String s = sqlRecord.get(fieldName, String.class);
		
		if (s == null) {
			return null;
		}
		
		return JWSAlgorithm.parse(s);
	}
	
	
	/**
	 * Parses a JWE algorithm from a SQL text column.
	 *
	 * @param fieldName The field name. Must not be {@code null}.
	 * @param sqlRecord The SQL record. Must not be {@code null}.
	 *
	 * @return The JWE algorithm, {@code null} if not specified.
	 */
	static JWEAlgorithm parseJWEAlg(final String fieldName, final RetrievedSQLRecord sqlRecord) {
		
		String s = sqlRecord.get(fieldName, String.class);
		
		if (s == null) {
			return null;
		}
		
		return JWEAlgorithm.parse(s);
	}
	
	
	/**
	 * Parses a JWE encryption method from a SQL text column.
	 *
	 * @param fieldName The field name. Must not be {@code null}.
	 * @param sqlRecord The SQL record. Must not be {@code null}.
	 *
	 * @return The JWE encryption method, {@code null} if not specified.
	 */
	static EncryptionMethod parseJWEEnc(final String fieldName, final RetrievedSQLRecord sqlRecord) {
		
		String s = sqlRecord.get(fieldName, String.class);
		
		if (s == null) {
			return null;
		}
		
		return EncryptionMethod.parse(s);
	}
	
	
	/**
	 * Parses a JSON Web Key (JWK) set from a SQL JSON text column.
	 *
	 * @param fieldName The field name. Must not be {@code null}.
	 * @param sqlRecord The SQL record. Must not be {@code null}.
	 *
	 * @return The JWK set, {@code null} if not specified.
	 */
	static JWKSet parseJWKSet(final String fieldName, final RetrievedSQLRecord sqlRecord) {
		
		String s = sqlRecord.get(fieldName, String.class);
		
		if (s == null) {
			return null;
		}
		
		try {
			return JWKSet.parse(s);
		} catch (java.text.ParseException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Parses an ACR list from a SQL JSON text array field.
	 *
	 * @param fieldName The field name. Must not be {@code null}.
	 * @param sqlRecord The SQL record. Must not be {@code null}.
	 *
	 * @return The ACR list, {@code null} if not specified.
	 */
	List<ACR> parseACRList(final String fieldName, final RetrievedSQLRecord sqlRecord) {
		
		String[] params = parseSQLStringCollection(fieldName, sqlRecord);
		
		if (params == null) {
			return null;
		}
		
		// A list, so stored order and any duplicate ACR values are kept.
		List<ACR> acrList = new LinkedList<>();
		
		for (String p: params) {
			acrList.add(new ACR(p));
		}
		
		return acrList;
	}
	
	
	/**
	 * Parses a software identifier from a SQL text field.
	 *
	 * @param s The text, {@code null} if not specified.
	 *
	 * @return The software identifier, {@code null} if not specified.
	 */
	static SoftwareID parseSoftwareID(final String s) {
		
		if (s == null) {
			return null;
		}
		
		return new SoftwareID(s);
	}
	
	
	/**
	 * Parses a software version from a SQL text field.
	 *
	 * @param s The text, {@code null} if not specified.
	 *
	 * @return The software version, {@code null} if not specified.
	 */
	static SoftwareVersion parseSoftwareVersion(final String s) {
		
		if (s == null) {
			return null;
		}
		
		return new SoftwareVersion(s);
	}
	
	
	/**
	 * Parses an application type from a SQL text field.
	 *
	 * @param s The text, {@code null} if not specified.
	 *
	 * @return The application type, {@code null} if not specified.
	 */
	static ApplicationType parseApplicationType(final String s) {
		
		if (s == null) {
			return null;
		}
		
		// Upper-cased so stored lower-case text, such as "web", matches the enum constant WEB;
		// unknown values throw IllegalArgumentException.
		return ApplicationType.valueOf(s.toUpperCase());
	}
	
	
	/**
	 * Parses a subject type from a SQL text field.
	 *
	 * @param s The text, {@code null} if not specified.
	 *
	 * @return The subject type, {@code null} if not specified.
	 */
	static SubjectType parseSubjectType(final String s) {

		if (s == null) {
			return null;
		}

		// Upper-cased to match the enum constant names; an unknown value throws
		// IllegalArgumentException.
		return SubjectType.valueOf(s.toUpperCase());
	}


	/**
	 * Encodes a map of language tagged SQL objects.
	 *
	 * @param taggedObjects The language tagged objects, {@code null} if
	 *                      not specified.
	 *
	 * @return The encoded text to be inserted into a SQL text column,
	 *         {@code null} if the tagged objects were not specified.
	 */
	static JSONObject encodeLanguageTaggedObjects(final Map<LangTag, ?> taggedObjects) {
		
		// An empty map is stored as null, so it reads back as an empty map, not null.
		if (taggedObjects == null || taggedObjects.isEmpty()) {
			return null;
		}
		
		JSONObject o = new JSONObject();
		taggedObjects.entrySet().forEach(entry -> {
			if (entry.getKey() == null) {
				// The entry with no language tag is keyed by the empty string;
				// parseLangTaggedStrings maps it back to a null key.
				o.put("", toString(entry.getValue()));
			} else {
				o.put(entry.getKey().toString(), toString(entry.getValue()));
			}
		});
		
		return o;
	}
	
	
	/**
	 * Parses language tagged strings from a JSON text column.
	 *
	 * @param json The JSON object, {@code null} or empty if not
	 *             specified.
	 *
	 * @return The language tagged strings, empty map if the JSON object
	 *         was not specified.
	 */
	static Map<LangTag, String> parseLangTaggedStrings(final String json) {
		
		final Map<LangTag, String> taggedStrings = new HashMap<>();
		
		// Null or empty text gives an empty, mutable map.
		if (json == null || json.isEmpty()) {
			return taggedStrings;
		}
		
		JSONObject o;
		try {
			o = JSONObjectUtils.parse(json);
		} catch (ParseException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
		
		o.entrySet().forEach(entry -> {
			// The empty-string key stands for the untagged value and is restored as a null key.
			if ("".equals(entry.getKey())) {
				taggedStrings.put(null, toString(entry.getValue()));
			} else {
				try {
					taggedStrings.put(LangTag.parse(entry.getKey()), toString(entry.getValue()));
				} catch (LangTagException e) {
					// An invalid language tag fails the whole column.
					throw new PersistenceException(e.getMessage(), e);
				}
			}
		});
		
		return taggedStrings;
	}
	
	
	/**
	 * Parses language tagged URIs from a JSON text column.
	 *
	 * @param json The JSON object, {@code null} or empty if not
	 *             specified.
	 *
	 * @return The language tagged URIs, empty map if the JSON object was
	 *         not specified.
	 */
	static Map<LangTag, URI> parseLangTaggedURIs(final String json) {
		
		Map<LangTag, String> taggedStrings = parseLangTaggedStrings(json);
		
		Map<LangTag, URI> taggedURIs = new HashMap<>();
		
		taggedStrings.entrySet().forEach(entry -> {
			try {
				// A null key for the untagged entry is carried over unchanged.
				taggedURIs.put(entry.getKey(), new URI(entry.getValue()));
			} catch (URISyntaxException e) {
				throw new PersistenceException(e.getMessage(), e);
			}
		});
		
		return taggedURIs;
	}
	

	/**
	 * Converts a string representing {@link BackChannelTokenDeliveryMode}
	 * to a {@link BackChannelTokenDeliveryMode}
	 * @param s The {@link String}. May be {@code null}.
	 * @return A {@link BackChannelTokenDeliveryMode} or {@code null}.
	 */
	static BackChannelTokenDeliveryMode parseCIBATokenDeliveryMode(@Nullable final String s) {
		if (s == null) {
			return null;
		}

		BackChannelTokenDeliveryMode backChannelTokenDeliveryMode;
		try {
			// Parse failures are rethrown as persistence exceptions so callers see one exception
			// type.
			backChannelTokenDeliveryMode = BackChannelTokenDeliveryMode.parse(s);
		} catch (ParseException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
		return backChannelTokenDeliveryMode;
	}
}
