/*
 * Keeps OAuth 2.0 authorisations, codes and tokens in Infinispan caches and turns them into access
 * and refresh tokens. Authorisations come in through put, putAndGetCode and the CIBA put. The
 * token-issuing entry points are putAndGetTokens, the two exchange methods and refresh; each first
 * checks the stored or presented authorisation for client, bindings and revocation, then calls
 * issueTokens. issueTokens either stores an identifier-based token entry or builds a signed,
 * optionally encrypted JWT. Inspection works the other way: it looks up the token hash in the
 * access token map, falls back to verifying a JWT, and rejects expired or revoked tokens.
 * Revocation records a time per subject and client in the authorisations map, and later
 * inspections and refreshes compare it with each token's issue time.
 */
package com.nimbusds.authzstore.impl;


import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.Configuration;
import com.nimbusds.authzstore.InspectableAuthorizationStore;
import com.nimbusds.authzstore.InspectedAccessToken;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.OptionalAuthorizationRecord;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.TokensMetadata;
import com.nimbusds.authzstore.codecs.AccessTokenFedClaim;
import com.nimbusds.authzstore.codecs.GenericCode;
import com.nimbusds.authzstore.codecs.GenericCodeGenerator;
import com.nimbusds.authzstore.codecs.InvalidGenericCodeException;
import com.nimbusds.authzstore.codecs.crypto.ConfiguredJWTSigner;
import com.nimbusds.authzstore.expended.ExpendedTokenKey;
import com.nimbusds.authzstore.expended.ExpendedTokenRegistry;
import com.nimbusds.authzstore.expended.ExpendedTokenType;
import com.nimbusds.authzstore.impl.revocation.TokenRevocationCheck;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.ciba.AuthRequestID;
import com.nimbusds.oauth2.sdk.ciba.CIBAGrant;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.pkce.CodeChallenge;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.DPoPAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.oauth2.sdk.token.TokenTypeURI;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.provider.events.EventDispatcher;
import com.nimbusds.openid.connect.provider.idtoken.SubjectCodec;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSourceRequestContext;
import com.nimbusds.openid.connect.provider.spi.events.AccessTokenIssueEvent;
import com.nimbusds.openid.connect.provider.spi.events.AccessTokenIssueEventListener;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSession;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;
import com.nimbusds.openid.connect.sdk.id.InvalidPairwiseSubjectException;
import com.nimbusds.openid.connect.sdk.id.SIVAESBasedPairwiseSubjectCodec;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.manager.EmbeddedCacheManager;


/**
 * Authorisation store backed by Infinispan caches. The entries are JSON
 * strings under string keys that start with the tenant ID; tokens and codes
 * are keyed by their SHA-256 hash, so that no token value is kept.
 *
 * <ul>
 *     <li>{@value #AUTHZ_MAP_NAME}: the long-lived authorisations, by
 *         subject, actor and client, and the revocation times, by subject
 *         and client.
 *     <li>{@value #CODE_MAP_NAME}: the authorisations behind the
 *         authorisation codes and CIBA {@code auth_req_id}s, until they
 *         expire or are exchanged.
 *     <li>{@value #ACCESS_TOKEN_MAP_NAME}: the identifier-based access
 *         tokens, until they expire.
 *     <li>{@value #REFRESH_TOKEN_MAP_NAME}: the refresh tokens, until they
 *         expire, stay idle too long or are rotated.
 *     <li>{@value #EXPENDED_TOKEN_MAP_NAME}: the expended tokens.
 * </ul>
 *
 * <p>Self-contained access tokens are JWTs (RFC 9068) signed with the
 * current OP key of the tenant, and encrypted with its current access token
 * encryption key where the authorisation says so.
 */
@ThreadSafe
public class InfinispanAuthorizationStore implements InspectableAuthorizationStore {


	/**
	 * The name of the authorisations map.
	 */
	public static final String AUTHZ_MAP_NAME = "authzStore.authzMap";


	/**
	 * The name of the codes map.
	 */
	public static final String CODE_MAP_NAME = "authzStore.codeMap";


	/**
	 * The name of the identifier-based access tokens map.
	 */
	public static final String ACCESS_TOKEN_MAP_NAME = "authzStore.accessTokenMap";


	/**
	 * The name of the refresh tokens map.
	 */
	public static final String REFRESH_TOKEN_MAP_NAME = "authzStore.refreshTokenMap";


	/**
	 * The name of the expended tokens map.
	 */
	public static final String EXPENDED_TOKEN_MAP_NAME = "authzStore.expendedTokenMap";


	/**
	 * The CIBA {@code authorization_pending} error (CIBA section 11).
	 */
	static final ErrorObject AUTHORIZATION_PENDING = new ErrorObject("authorization_pending", "Authorization pending", 400);


	/**
	 * The CIBA {@code expired_token} error (CIBA section 11).
	 */
	static final ErrorObject EXPIRED_TOKEN = new ErrorObject("expired_token", "Expired auth_req_id", 400);


	/**
	 * The encryption method of the encrypted self-contained access tokens,
	 * for the 128-bit access token encryption keys of the OP.
	 */
	static final EncryptionMethod ACCESS_TOKEN_ENC = EncryptionMethod.A128GCM;


	/**
	 * The byte length of the random token and code values.
	 */
	static final int TOKEN_BYTE_LENGTH = 32;


	/**
	 * The secure random generator.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();


	/**
	 * The authorisations map.
	 */
	private final Cache<String,String> authzMap;


	/**
	 * The codes map.
	 */
	private final Cache<String,String> codeMap;


	/**
	 * The identifier-based access tokens map.
	 */
	private final Cache<String,String> accessTokenMap;


	/**
	 * The refresh tokens map.
	 */
	private final Cache<String,String> refreshTokenMap;


	/**
	 * The expended token registry.
	 */
	private final ExpendedTokenRegistry expendedTokenRegistry;


	/**
	 * The generic code generator.
	 */
	private final GenericCodeGenerator genericCodeGenerator = new GenericCodeGenerator();


	/**
	 * The access token issue event listener, {@code null} if none.
	 */
	private @Nullable AccessTokenIssueEventListener eventListener;


	/**
	 * Creates a new Infinispan-backed authorisation store.
	 *
	 * @param cacheManager The Infinispan cache manager, with the caches
	 *                     named in this class. Must not be
	 *                     {@code null}.
	 */
	public InfinispanAuthorizationStore(final EmbeddedCacheManager cacheManager) {

		// The caches are looked up by name, so the cache manager must have each of the five names
		// configured before the store is built.
		authzMap = cacheManager.getCache(AUTHZ_MAP_NAME);
		codeMap = cacheManager.getCache(CODE_MAP_NAME);
		accessTokenMap = cacheManager.getCache(ACCESS_TOKEN_MAP_NAME);
		refreshTokenMap = cacheManager.getCache(REFRESH_TOKEN_MAP_NAME);
		// The expended map holds Long expiration times rather than JSON strings. It is wrapped
		// once here, and the same registry is handed out by getExpendedTokenRegistry, so callers
		// and inspect share one registry.
		Cache<String,Long> expendedMap = cacheManager.getCache(EXPENDED_TOKEN_MAP_NAME);
		expendedTokenRegistry = new ExpendedTokenRegistry(expendedMap);

		Loggers.MAIN_LOG.info("[AS0010] Authorization store started with maps {}, {}, {}, {}, {}",
			AUTHZ_MAP_NAME, CODE_MAP_NAME, ACCESS_TOKEN_MAP_NAME, REFRESH_TOKEN_MAP_NAME, EXPENDED_TOKEN_MAP_NAME);
	}


	/**
	 * Sets the access token issue event listener, notified of each
	 * self-contained access token.
	 *
	 * @param listener The listener, {@code null} if none.
	 */
	public void setAccessTokenIssueEventListener(final @Nullable AccessTokenIssueEventListener listener) {
		// Only encodeJWT reads this listener. Leaving it null turns off the issue events, and
		// identifier-based tokens never trigger it.
		eventListener = listener;
	}


	/**
	 * Returns the tenant part of the map keys.
	 */
	private static String tenantKey(final TenantContext tenantCtx) {
		// With no tenant ID the tenant part is empty, so a code key becomes "code||" followed by
		// the hash. Keys of different tenants therefore never coincide, even for equal token
		// values.
		return tenantCtx.getTenantID() != null ? tenantCtx.getTenantID().getValue() : "";
	}


	/**
	 * Returns the BASE64URL-encoded SHA-256 hash of the specified
	 * values, each preceded by its length so that no two value lists give
	 * the same input.
	 */
	static String hash(final String ... values) {

		// The length prefix keeps value lists apart. For example ("ab","c") gives "2:ab|1:c|"
		// while ("a","bc") gives "1:a|2:bc|", so the two hash differently.
		StringBuilder sb = new StringBuilder();
		for (String v: values) {
			// A null value is written as the empty string, so a missing actor contributes "0:|" to
			// the input.
			String s = v != null ? v : "";
			sb.append(s.length()).append(':').append(s).append('|');
		}

		try {
			// SHA-256 yields 32 bytes, which encode to 43 Base64URL characters; this hash is the
			// only trace of a token or code kept in the maps.
			return Base64URL.encode(MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes(StandardCharsets.UTF_8))).toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this branch only turns the checked
			// exception into an unchecked one.
			throw new IllegalStateException(e);
		}
	}


	/**
	 * Generates a new random token or code value.
	 */
	static String generateValue() {
		// 32 random bytes encode to a 43-character Base64URL value, used for codes, identifier
		// access tokens and refresh tokens alike.
		byte[] bytes = new byte[TOKEN_BYTE_LENGTH];
		SECURE_RANDOM.nextBytes(bytes);
		return Base64URL.encode(bytes).toString();
	}


	/**
	 * Returns the key of a long-lived authorisation.
	 */
	private static String authzKey(final Subject subject, final @Nullable Actor actor, final ClientID clientID, final TenantContext tenantCtx) {
		// The actor's subject is part of the hash, so the record with an actor and the one without
		// are separate entries. The "authz|" prefix keeps them apart from the "rev|" entries in
		// the same map.
		return "authz|" + tenantKey(tenantCtx) + "|" + hash(subject.getValue(), clientID.getValue(), actor != null ? actor.getSubject().getValue() : null);
	}


	/**
	 * Returns the key of a revocation time.
	 */
	private static String revocationKey(final Subject subject, final ClientID clientID, final TenantContext tenantCtx) {
		// The actor is left out on purpose of the key shape, so one revocation mark covers the
		// subject and client with or without an actor.
		return "rev|" + tenantKey(tenantCtx) + "|" + hash(subject.getValue(), clientID.getValue());
	}


	/**
	 * Returns the key of an authorisation code.
	 */
	private static String codeKey(final AuthorizationCode code, final TenantContext tenantCtx) {
		// Codes and CIBA requests share the codes map; the "code|" and "ciba|" prefixes keep a
		// code and an auth_req_id with equal values from clashing.
		return "code|" + tenantKey(tenantCtx) + "|" + hash(code.getValue());
	}


	/**
	 * Returns the key of a CIBA request.
	 */
	private static String cibaKey(final AuthRequestID authRequestID, final TenantContext tenantCtx) {
		// The key hashes the whole auth_req_id string, HMAC included, so the same value must be
		// presented to find the entry.
		return "ciba|" + tenantKey(tenantCtx) + "|" + hash(authRequestID.getValue());
	}


	/**
	 * Returns the key of a token.
	 */
	private static String tokenKey(final String tokenValue, final TenantContext tenantCtx) {
		// This key has no type prefix; access and refresh tokens stay apart because they live in
		// different maps.
		return tenantKey(tenantCtx) + "|" + hash(tokenValue);
	}


	/**
	 * Parses a stored JSON object, {@code null} if not one.
	 */
	private static @Nullable JSONObject parseJSONObject(final @Nullable String json) {
		// A cache miss returns null, and that passes through as null.
		if (json == null) {
			return null;
		}
		Object o = JSONValue.parse(json);
		// Anything that isn't a JSON object, such as an array or unparsable text, is treated like
		// a missing entry.
		return o instanceof JSONObject ? (JSONObject) o : null;
	}


	/**
	 * Parses a stored authorisation, {@code null} if none or invalid.
	 */
	private static @Nullable Authorization parseAuthorization(final @Nullable Object o) {

		// This covers both a missing entry and a non-object "authz" member of a token entry.
		if (! (o instanceof JSONObject)) {
			return null;
		}

		try {
			return Authorization.parse((JSONObject) o);
		} catch (ParseException e) {
			// The error is logged and the entry is treated as absent, so the caller rejects the
			// code or token as invalid.
			Loggers.AUTHZ_STORE_LOG.error("[AS0100] Invalid stored authorization: {}", e.getMessage());
			return null;
		}
	}


	/**
	 * Returns the number member of a JSON object, zero if missing.
	 */
	private static long getLong(final JSONObject o, final String name) {
		// A missing or non-numeric member reads as 0. For "iat" that means the epoch; for a
		// refresh token's "exp" the callers read 0 as "no expiration".
		return o.get(name) instanceof Number ? ((Number) o.get(name)).longValue() : 0L;
	}


	@Override
	public @Nullable AuthorizationRecord get(final Subject subject, final ClientID clientID, final TenantContext tenantCtx) {

		// This lookup uses a null actor, so it finds only the record stored without an actor.
		return parseAuthorization(parseJSONObject(authzMap.get(authzKey(subject, null, clientID, tenantCtx))));
	}


	@Override
	public @Nullable AuthorizationRecord get(final Subject subject, final Actor actor, final ClientID clientID, final TenantContext tenantCtx) {

		return parseAuthorization(parseJSONObject(authzMap.get(authzKey(subject, actor, clientID, tenantCtx))));
	}


	/**
	 * Completes the issuer and issue time of the specified
	 * authorisation.
	 */
	private static void complete(final Authorization authz, final TenantContext tenantCtx) {

		// Only missing values are filled in; an issuer or issue time already set is kept.
		if (authz.getIssuer() == null) {
			authz.setIssuer(tenantCtx.getIssuer());
		}
		if (authz.getIssueDate() == null) {
			authz.setIssueDate(Instant.now());
		}
	}


	@Override
	public void put(final Authorization authz, final TenantContext tenantCtx) {

		// Completion runs before the record is serialised, so every stored authorisation and every
		// token entry built from authz carries an issuer and an issue time.
		complete(authz, tenantCtx);

		String key = authzKey(authz.getSubject(), authz.getActor(), authz.getClientID(), tenantCtx);

		// A short-lived authorisation deletes any remembered one under the same subject, actor and
		// client, so consent that was not renewed as long-lived is forgotten.
		if (authz.isLongLived()) {
			// The code bindings and issued ID token belong to one
			// request, not to the remembered authorisation
			Authorization record = new Authorization(authz);
			record.setRedirectionURI(null);
			record.setCodeChallenge(null);
			record.setCodeChallengeMethod(null);
			record.setDPoPJWKThumbprintConfirmation(null);
			record.setIDTokenString(null);
			record.setIDTokenClaimsSpec(null);
			// The record is stored with no lifespan, so it stays until it is replaced, removed by
			// a short-lived put, or revoked.
			authzMap.put(key, record.toJSONObject().toJSONString());
			Loggers.AUTHZ_STORE_LOG.debug("[AS0101]{} Stored long-lived authorization: sub={} client_id={}", LogUtils.log(tenantCtx), authz.getSubject(), authz.getClientID());
		} else if (authzMap.remove(key) != null) {
			Loggers.AUTHZ_STORE_LOG.debug("[AS0102]{} Removed long-lived authorization: sub={} client_id={}", LogUtils.log(tenantCtx), authz.getSubject(), authz.getClientID());
		}
	}


	@Override
	public AuthorizationCode putAndGetCode(final Authorization authz, final TenantContext tenantCtx) {

		// The long-lived part is stored first. The code entry below keeps the full authorisation,
		// including the redirect URI, PKCE challenge and DPoP thumbprint that isValidCodeExchange
		// later checks.
		put(authz, tenantCtx);

		AuthorizationCode code = new AuthorizationCode(generateValue());
		// The code lifetime comes from the tenant configuration in seconds; Infinispan drops the
		// entry once it passes, and exchange then finds nothing.
		codeMap.put(codeKey(code, tenantCtx), authz.toJSONObject().toJSONString(), Configuration.from(tenantCtx).codeLifetime, TimeUnit.SECONDS);
		return code;
	}


	@Override
	public void put(final AuthRequestID authRequestID, final Authorization authz, final long lifetimeSeconds, final TenantContext tenantCtx) {

		complete(authz, tenantCtx);
		// The lifetime is clamped to at least one second, so for example 0 or -5 both give 1 and
		// the entry always gets a positive lifespan.
		codeMap.put(cibaKey(authRequestID, tenantCtx), authz.toJSONObject().toJSONString(), Math.max(1L, lifetimeSeconds), TimeUnit.SECONDS);
	}


	@Override
	public Tokens putAndGetTokens(final Authorization authz,
				      final TokenBinding binding,
				      final TokenEncoderSPIContext encoderCtx,
				      final @Nullable TokenTypeURI issuedTokenType,
				      final TenantContext tenantCtx) {

		// The long-lived record is updated before tokens are issued, so the remembered
		// authorisation matches what the tokens grant.
		put(authz, tenantCtx);
		return issueTokens(authz, binding, encoderCtx, issuedTokenType, tenantCtx, true);
	}


	/**
	 * Issues an access token, with the issued token type if specified,
	 * and, if requested, a refresh token for the specified authorisation.
	 */
	private Tokens issueTokens(final Authorization authz,
				   final TokenBinding binding,
				   final TokenEncoderSPIContext encoderCtx,
				   final @Nullable TokenTypeURI issuedTokenType,
				   final TenantContext tenantCtx,
				   final boolean withRefreshToken) {

		Configuration config = Configuration.from(tenantCtx);
		Instant now = Instant.now();

		// A lifetime of zero or less in the authorisation falls back to the configured default.
		// For example, 0 with a default of 3600 gives exp = now + 3600 s.
		long atLifetime = authz.getAccessTokenLifetime() > 0 ? authz.getAccessTokenLifetime() : config.defaultAccessTokenLifetime;
		Instant exp = now.plusSeconds(atLifetime);

		String atValue;

		// Identifier-based tokens are random values backed by a map entry. Any other encoding is a
		// self-contained JWT with nothing stored.
		if (TokenEncoding.IDENTIFIER.equals(authz.getAccessTokenEncoding())) {

			atValue = generateValue();

			JSONObject entry = new JSONObject();
			entry.put("authz", authz.toJSONObject());
			// Both times are kept in milliseconds; inspect reads them back with
			// Instant.ofEpochMilli.
			entry.put("iat", now.toEpochMilli());
			entry.put("exp", exp.toEpochMilli());
			putBinding(entry, binding.getX509CertificateConfirmation(), binding.getJWKThumbprintConfirmation());
			// The cache lifespan equals the token lifetime, so the entry disappears when the token
			// expires, and inspect also compares "exp" itself.
			accessTokenMap.put(tokenKey(atValue, tenantCtx), entry.toJSONString(), atLifetime, TimeUnit.SECONDS);

		} else {
			atValue = encodeJWT(authz, now, exp, binding, encoderCtx, tenantCtx);
		}

		// A DPoP thumbprint in the binding makes the token a DPoP token; otherwise it is a bearer
		// token, in both cases with the authorisation's scope.
		AccessToken accessToken = binding.getJWKThumbprintConfirmation() != null ?
			new DPoPAccessToken(atValue, atLifetime, authz.getScope(), issuedTokenType) :
			new BearerAccessToken(atValue, atLifetime, authz.getScope(), issuedTokenType);

		RefreshToken refreshToken = null;

		// refresh passes false here, so a refresh never issues a second refresh token through this
		// path; rotation creates its own.
		if (withRefreshToken && authz.issuesRefreshToken()) {
			// An empty or non-positive lifetime falls back to the default. If that default is also
			// zero or less, the token gets no exp and only the idle limit or rotation can end it.
			long rtLifetime = authz.getRefreshTokenLifetime().orElse(0L);
			if (rtLifetime <= 0) {
				rtLifetime = config.defaultRefreshTokenLifetime;
			}
			refreshToken = putRefreshToken(authz, now, rtLifetime > 0 ? now.plusSeconds(rtLifetime) : null, binding, tenantCtx);
		}

		Tokens tokens = new Tokens(accessToken, refreshToken);
		// The authorisation and session key ride along as metadata for the grant handlers, which
		// must call TokensMetadata.clear before sending the response.
		TokensMetadata.setAuthorization(tokens, authz);
		TokensMetadata.setSubjectSIDKey(tokens, authz.getSubjectSIDKey());

		Loggers.AUTHZ_STORE_LOG.debug("[AS0103]{} Issued tokens: sub={} client_id={} encoding={} refresh_token={}",
			LogUtils.log(tenantCtx), authz.getSubject(), authz.getClientID(), authz.getAccessTokenEncoding(), refreshToken != null);

		return tokens;
	}


	/**
	 * Puts the confirmation (cnf) members into the specified entry.
	 */
	private static void putBinding(final JSONObject entry,
				       final @Nullable X509CertificateConfirmation x5tCnf,
				       final @Nullable JWKThumbprintConfirmation jktCnf) {
		if (x5tCnf != null) {
			// The member names match those of the cnf claim, so the same helper fills stored
			// entries and JWT cnf objects, and getX5tCnf and getJKTCnf read both.
			entry.put("x5t#S256", x5tCnf.getValue().toString());
		}
		if (jktCnf != null) {
			entry.put("jkt", jktCnf.getValue().toString());
		}
	}


	/**
	 * Returns the client X.509 certificate confirmation of the specified
	 * entry, {@code null} if none.
	 */
	private static @Nullable X509CertificateConfirmation getX5tCnf(final Map<String,Object> entry) {
		// A member that is missing or not a string yields null, which the callers read as "not
		// bound".
		return entry.get("x5t#S256") instanceof String s ? new X509CertificateConfirmation(new Base64URL(s)) : null;
	}


	/**
	 * Returns the DPoP JWK thumbprint confirmation of the specified
	 * entry, {@code null} if none.
	 */
	private static @Nullable JWKThumbprintConfirmation getJKTCnf(final Map<String,Object> entry) {
		return entry.get("jkt") instanceof String s ? new JWKThumbprintConfirmation(new Base64URL(s)) : null;
	}


	/**
	 * Stores and returns a new refresh token.
	 */
	private RefreshToken putRefreshToken(final Authorization authz,
					     final Instant iat,
					     final @Nullable Instant exp,
					     final TokenBinding binding,
					     final TenantContext tenantCtx) {

		String value = generateValue();

		JSONObject entry = new JSONObject();
		entry.put("authz", authz.toJSONObject());
		entry.put("iat", iat.toEpochMilli());
		if (exp != null) {
			entry.put("exp", exp.toEpochMilli());
		}
		// Confirmation is copied only when the binding asks for the refresh token to be bound;
		// otherwise the refresh token can be used with any key or certificate.
		if (binding.bindsRefreshToken()) {
			putBinding(entry, binding.getX509CertificateConfirmation(), binding.getJWKThumbprintConfirmation());
		}

		// The lifespan runs from the current time, not from iat, because a rotated token keeps its
		// original exp. For example, an exp 10,000 ms ahead gives 10,000, an exp already passed
		// gives 1 ms, and no exp gives -1, which Infinispan treats as no lifespan.
		long lifespan = exp != null ? Math.max(1L, exp.toEpochMilli() - System.currentTimeMillis()) : -1L;
		// The idle limit is given in seconds and stored in milliseconds, e.g. 86400 s becomes
		// 86,400,000 ms. Zero or less becomes -1, meaning no idle limit.
		long maxIdle = authz.getRefreshTokenMaxIdle() > 0 ? authz.getRefreshTokenMaxIdle() * 1000L : -1L;

		// Infinispan drops the entry when either limit is reached, and refresh then treats the
		// token as invalid.
		refreshTokenMap.put(tokenKey(value, tenantCtx), entry.toJSONString(), lifespan, TimeUnit.MILLISECONDS, maxIdle, TimeUnit.MILLISECONDS);

		return new RefreshToken(value);
	}


	/**
	 * Encodes a self-contained (JWT) access token: signed, then encrypted
	 * if the authorisation says so. Its subject is of the access token
	 * subject type of the authorisation. The access token issue event
	 * listener is notified.
	 */
	private String encodeJWT(final Authorization authz,
				 final Instant iat,
				 final Instant exp,
				 final TokenBinding binding,
				 final TokenEncoderSPIContext encoderCtx,
				 final TenantContext tenantCtx) {

		// A stored authorisation normally has an issuer from complete; the tenant issuer is only a
		// fallback.
		Issuer issuer = authz.getIssuer() != null ? authz.getIssuer() : tenantCtx.getIssuer();

		// A pairwise subject is encoded for the client's OIDC metadata, so each client sees its
		// own subject value; inspectJWT reverses this with the subject encryption key.
		JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder()
			.issuer(issuer.getValue())
			.subject(SubjectType.PAIRWISE.equals(authz.getAccessTokenSubjectType()) ?
				SubjectCodec.encode(authz.getSubject(), encoderCtx.getOIDCClientInformation().getOIDCMetadata(), tenantCtx).getValue() :
				authz.getSubject().getValue())
			.issueTime(Date.from(iat))
			.expirationTime(Date.from(exp))
			.jwtID(generateValue().substring(0, 22))
			.claim("client_id", authz.getClientID().getValue());

		if (authz.getAudienceList() != null) {
			builder = builder.audience(Audience.toStringList(authz.getAudienceList()));
		}
		if (authz.getScope() != null) {
			builder = builder.claim("scope", authz.getScope().toString());
		}
		if (authz.getActor() != null) {
			builder = builder.claim("act", authz.getActor().toJSONObject());
		}

		JSONObject cnf = new JSONObject();
		putBinding(cnf, binding.getX509CertificateConfirmation(), binding.getJWKThumbprintConfirmation());
		// cnf is added only when there is a binding; an unbound token carries no cnf claim at all.
		if (! cnf.isEmpty()) {
			builder = builder.claim("cnf", cnf);
		}

		if (authz.getClaimNames() != null) {
			// clm lists every claim name, including those tagged access_token:, whose values are
			// also fed in below.
			builder = builder.claim("clm", List.copyOf(authz.getClaimNames()));
		}
		if (authz.getClaimsLocales() != null) {
			builder = builder.claim("cll", LangTagUtils.toStringList(authz.getClaimsLocales()));
		}
		if (authz.getPresetUserInfoClaims() != null) {
			builder = builder.claim("uip", authz.getPresetUserInfoClaims());
		}
		if (authz.getClaimsData() != null) {
			builder = builder.claim("cld", authz.getClaimsData());
		}
		if (authz.getData() != null) {
			builder = builder.claim("dat", authz.getData());
		}

		// Claims tagged access_token: are fed into the token
		for (Map.Entry<String,Object> en: sourceFedClaims(authz, encoderCtx, tenantCtx).entrySet()) {
			// Sourced claims are added last, so one named like a claim set above replaces it.
			builder = builder.claim(en.getKey(), en.getValue());
		}

		// A null algorithm makes ConfiguredJWTSigner use the configured one.
		JWSAlgorithm alg = authz.getAccessTokenJWSAlg();

		JWTClaimsSet claimsSet = builder.build();
		// The JWT type header comes from the tenant configuration; the signer throws
		// IllegalStateException if there is no key for the algorithm.
		SignedJWT jwt = new ConfiguredJWTSigner(tenantCtx, alg).sign(Configuration.from(tenantCtx).accessTokenJWTType, claimsSet);

		// The listener receives the plain claims set, even when the token is then encrypted.
		if (eventListener != null) {
			eventListener.accessTokenIssued(new AccessTokenIssueEvent(this, claimsSet), EventDispatcher.createEventContext(encoderCtx.getOIDCClientInformation(), tenantCtx));
		}

		return authz.issuesEncryptedAccessToken() ? encrypt(jwt, tenantCtx) : jwt.serialize();
	}


	/**
	 * Encrypts a signed access token JWT with the current access token
	 * encryption key of the OP ({@code dir}, {@link #ACCESS_TOKEN_ENC}).
	 */
	private static String encrypt(final SignedJWT jwt, final TenantContext tenantCtx) {

		try {
			// Only 128-bit keys usable with A128GCM are loaded, and the first one is the current
			// key.
			List<OctetSequenceKey> keys = JWKsSpec.OP.RotatedAccessTokenDirectEncryption.loadKeys(CachingJWKSetLoader.loadForOP(tenantCtx), ACCESS_TOKEN_ENC);
			if (keys.isEmpty()) {
				// Issuing fails outright rather than falling back to a plain signed token when
				// encryption is required but no key exists.
				throw new IllegalStateException("No OpenID provider access token encryption key for " + ACCESS_TOKEN_ENC);
			}

			// The "JWT" content type marks the payload as a nested JWT, and the kid lets
			// inspectJWT find the decryption key after rotation.
			JWEObject jwe = new JWEObject(
				new JWEHeader.Builder(JWEAlgorithm.DIR, ACCESS_TOKEN_ENC)
					.contentType("JWT")
					.keyID(keys.get(0).getKeyID())
					.build(),
				new Payload(jwt));
			jwe.encrypt(new DirectEncrypter(keys.get(0)));
			return jwe.serialize();

		} catch (JOSEException e) {
			throw new IllegalStateException("Couldn't encrypt access token: " + e.getMessage(), e);
		}
	}


	/**
	 * Obtains the values of the claims tagged {@code access_token:} from
	 * the claims source.
	 */
	private static Map<String,Object> sourceFedClaims(final Authorization authz,
							  final TokenEncoderSPIContext encoderCtx,
							  final TenantContext tenantCtx) {

		// The LinkedHashSet keeps request order and drops repeats, e.g. "access_token:email"
		// listed twice is requested once.
		Set<String> names = new LinkedHashSet<>();
		if (authz.getClaimNames() != null) {
			for (String claimName: authz.getClaimNames()) {
				AccessTokenFedClaim fedClaim = AccessTokenFedClaim.parse(claimName);
				if (fedClaim != null) {
					names.add(fedClaim.getName());
				}
			}
		}

		// With no tagged claims the claims source is never called.
		if (names.isEmpty()) {
			return Map.of();
		}

		final OIDCClientInformation clientInfo = encoderCtx.getOIDCClientInformation();

		// The context gives only what is known at token issue: no claims transport, client IP or
		// UserInfo access token.
		ClaimsSourceRequestContext requestCtx = new ClaimsSourceRequestContext() {

			@Override
			public Issuer getIssuer() {
				return tenantCtx.getIssuer();
			}

			@Override
			public ClientID getClientID() {
				return authz.getClientID();
			}

			@Override
			public OIDCClientInformation getOIDCClientInformation() {
				return clientInfo;
			}

			@Override
			public @Nullable OIDCClientInformation getOIDCClientInformation(final ClientID clientID) {
				// Only the token's own client can be resolved; any other client ID yields null.
				return clientInfo.getID().equals(clientID) ? clientInfo : null;
			}

			@Override
			public @Nullable ClaimsTransport getClaimsTransport() {
				return null;
			}

			@Override
			public @Nullable JSONObject getClaimsData() {
				return authz.getClaimsData();
			}

			@Override
			public @Nullable String getClientIPAddress() {
				return null;
			}

			@Override
			public @Nullable AccessToken getUserInfoAccessToken() {
				return null;
			}

			@Override
			public @Nullable SubjectSession getSubjectSession() {
				return encoderCtx.getSubjectSession();
			}

			@Override
			public @Nullable Scope getScope() {
				return authz.getScope();
			}
		};

		try {
			// The claims source is asked for the bare names in the authorised claims locales.
			UserInfo userInfo = encoderCtx.getClaimsSource().getClaims(authz.getSubject(), names, authz.getClaimsLocales(), requestCtx);
			if (userInfo == null) {
				return Map.of();
			}
			JSONObject claims = userInfo.toJSONObject();
			// "sub" is removed so the sourced subject can't replace the token subject, which may
			// be pairwise.
			claims.remove("sub");
			return claims;
		} catch (Exception e) {
			Loggers.AUTHZ_STORE_LOG.error("[AS0105]{} Couldn't source access token claims: sub={} client_id={}: {}",
				LogUtils.log(tenantCtx), authz.getSubject(), authz.getClientID(), e.getMessage());
			return Map.of();
		}
	}


	@Override
	public @Nullable Tokens exchange(final ClientID clientID,
					 final AuthorizationCodeGrant grant,
					 final TokenBinding binding,
					 final Function<AuthorizationRecord,Base64URL> sidKeyResolver,
					 final TokenEncoderSPIContext encoderCtx,
					 final TenantContext tenantCtx) {

		// Removal makes the code single-use
		Authorization authz = parseAuthorization(parseJSONObject(codeMap.remove(codeKey(grant.getAuthorizationCode(), tenantCtx))));

		// A missing, expired or unparsable code all end here, and the code is already gone from
		// the map.
		if (authz == null) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0110]{} Invalid or expired authorization code: client_id={}", LogUtils.log(tenantCtx), clientID);
			return null;
		}

		// The code was removed before these checks, so a failed exchange still uses up the code.
		if (! isValidCodeExchange(clientID, grant, binding, authz, tenantCtx)) {
			return null;
		}

		// The session key is resolved from the full stored authorisation, before the code bindings
		// are cleared below.
		authz.setSubjectSIDKey(sidKeyResolver.apply(authz));

		// The request bindings of the code aren't carried over
		authz.setRedirectionURI(null);
		authz.setCodeChallenge(null);
		authz.setCodeChallengeMethod(null);
		authz.setDPoPJWKThumbprintConfirmation(null);
		// Clearing the issue date lets complete set it to the exchange time, so the tokens count
		// as issued now when revocation times are compared.
		authz.setIssueDate(null);

		complete(authz, tenantCtx);
		// The long-lived authorisation was already stored at code time, so this path issues tokens
		// without calling put again.
		return issueTokens(authz, binding, encoderCtx, null, tenantCtx, true);
	}


	/**
	 * Checks the client, redirection URI, PKCE and DPoP key of a code
	 * exchange.
	 */
	static boolean isValidCodeExchange(final ClientID clientID,
					   final AuthorizationCodeGrant grant,
					   final TokenBinding binding,
					   final AuthorizationRecord authz,
					   final TenantContext tenantCtx) {

		// The code must be redeemed by the client it was issued to.
		if (! clientID.equals(authz.getClientID())) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0111]{} Authorization code client_id mismatch: client_id={} code_client_id={}", LogUtils.log(tenantCtx), clientID, authz.getClientID());
			return false;
		}

		// RFC 6749 section 4.1.3
		if (authz.getRedirectionURI() != null && ! authz.getRedirectionURI().equals(grant.getRedirectionURI())) {
			// This check applies only when the code was issued with a redirect URI; then the grant
			// must repeat exactly that URI.
			Loggers.AUTHZ_STORE_LOG.info("[AS0112]{} Authorization code redirect_uri mismatch: client_id={}", LogUtils.log(tenantCtx), clientID);
			return false;
		}

		// RFC 7636 section 4.6
		CodeChallenge codeChallenge = authz.getCodeChallenge();
		if (codeChallenge != null) {
			if (grant.getCodeVerifier() == null) {
				Loggers.AUTHZ_STORE_LOG.info("[AS0113]{} Missing PKCE code_verifier: client_id={}", LogUtils.log(tenantCtx), clientID);
				return false;
			}
			// A challenge without a method is treated as plain, so the verifier must then equal
			// the challenge.
			CodeChallengeMethod method = authz.getCodeChallengeMethod() != null ? authz.getCodeChallengeMethod() : CodeChallengeMethod.PLAIN;
			CodeChallenge computed = CodeChallenge.compute(method, grant.getCodeVerifier());
			// MessageDigest.isEqual compares in time independent of where the bytes first differ.
			if (! MessageDigest.isEqual(computed.getValue().getBytes(StandardCharsets.US_ASCII), codeChallenge.getValue().getBytes(StandardCharsets.US_ASCII))) {
				Loggers.AUTHZ_STORE_LOG.info("[AS0114]{} Invalid PKCE code_verifier: client_id={}", LogUtils.log(tenantCtx), clientID);
				return false;
			}
		} else if (grant.getCodeVerifier() != null) {
			// A verifier sent for a code issued without a challenge is rejected.
			Loggers.AUTHZ_STORE_LOG.info("[AS0115]{} Unexpected PKCE code_verifier: client_id={}", LogUtils.log(tenantCtx), clientID);
			return false;
		}

		// RFC 9449 section 10
		if (authz.getDPoPJWKThumbprintConfirmation() != null &&
		    ! authz.getDPoPJWKThumbprintConfirmation().equals(binding.getJWKThumbprintConfirmation())) {
			// A code bound to a DPoP key through dpop_jkt is only redeemed with a proof from that
			// same key.
			Loggers.AUTHZ_STORE_LOG.info("[AS0116]{} DPoP key doesn't match dpop_jkt of the authorization request: client_id={}", LogUtils.log(tenantCtx), clientID);
			return false;
		}

		return true;
	}


	@Override
	public @Nullable Tokens exchange(final ClientID clientID,
					 final CIBAGrant grant,
					 final AtomicReference<ErrorObject> errorCapture,
					 final TokenBinding binding,
					 final TokenEncoderSPIContext encoderCtx,
					 final TenantContext tenantCtx) {

		GenericCode.Decoded decoded;
		try {
			// The HMAC is checked against the tenant's key before any cache lookup, so forged or
			// other-tenant auth_req_ids fail here with invalid_grant.
			decoded = genericCodeGenerator.verify(new GenericCode(grant.getAuthRequestID()), tenantCtx);
		} catch (InvalidGenericCodeException e) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0120]{} Invalid auth_req_id: client_id={}: {}", LogUtils.log(tenantCtx), clientID, e.getMessage());
			errorCapture.set(OAuth2Error.INVALID_GRANT.setDescription("Invalid auth_req_id"));
			return null;
		}

		// The client ID is carried inside the signed auth_req_id, so a client polling with another
		// client's ID is rejected before the entry is touched.
		if (! clientID.equals(decoded.clientID())) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0121]{} auth_req_id client_id mismatch: client_id={}", LogUtils.log(tenantCtx), clientID);
			errorCapture.set(OAuth2Error.INVALID_GRANT.setDescription("Invalid auth_req_id"));
			return null;
		}

		// The entry is removed on the first successful poll, so a second poll for the same
		// auth_req_id sees no entry.
		Authorization authz = parseAuthorization(parseJSONObject(codeMap.remove(cibaKey(grant.getAuthRequestID(), tenantCtx))));

		if (authz == null) {
			// With no entry, the HMAC-protected exp decides between the two errors. Before exp the
			// authorisation is reported as still pending, meaning the CIBA put has not yet stored
			// it.
			if (decoded.exp().isBefore(Instant.now())) {
				errorCapture.set(EXPIRED_TOKEN);
			} else {
				errorCapture.set(AUTHORIZATION_PENDING);
			}
			return null;
		}

		// The stored authorisation's client is checked too, independently of the one decoded from
		// the code.
		if (! clientID.equals(authz.getClientID())) {
			errorCapture.set(OAuth2Error.INVALID_GRANT.setDescription("Invalid auth_req_id"));
			return null;
		}

		// Unlike the code exchange, this stores the long-lived authorisation and issues tokens,
		// possibly with a refresh token.
		return putAndGetTokens(authz, binding, encoderCtx, tenantCtx);
	}


	@Override
	public @Nullable Tokens refresh(final ClientID clientID,
					final RefreshToken refreshToken,
					final @Nullable Scope requestedScope,
					final TokenBinding binding,
					final TokenEncoderSPIContext encoderCtx,
					final TenantContext tenantCtx) {

		// The key is kept for the removal done on rotation.
		String key = tokenKey(refreshToken.getValue(), tenantCtx);
		JSONObject entry = parseJSONObject(refreshTokenMap.get(key));
		Authorization authz = entry != null ? parseAuthorization(entry.get("authz")) : null;

		// The revocation check uses the stored iat; rotated tokens keep the original iat, so one
		// revocation catches every token of the chain.
		if (authz == null || isRevoked(authz.getSubject(), authz.getClientID(), Instant.ofEpochMilli(getLong(entry, "iat")), tenantCtx)) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0130]{} Invalid, expired or revoked refresh token: client_id={}", LogUtils.log(tenantCtx), clientID);
			return null;
		}

		if (! clientID.equals(authz.getClientID())) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0131]{} Refresh token client_id mismatch: client_id={} token_client_id={}", LogUtils.log(tenantCtx), clientID, authz.getClientID());
			return null;
		}

		X509CertificateConfirmation x5tCnf = getX5tCnf(entry);
		JWKThumbprintConfirmation jktCnf = getJKTCnf(entry);
		// A bound refresh token needs the same certificate or DPoP key again. An unbound entry
		// accepts any binding.
		if ((x5tCnf != null && ! x5tCnf.equals(binding.getX509CertificateConfirmation())) ||
		    (jktCnf != null && ! jktCnf.equals(binding.getJWKThumbprintConfirmation()))) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0132]{} Refresh token binding mismatch: client_id={}", LogUtils.log(tenantCtx), clientID);
			return null;
		}

		// A copy is used so that narrowing the scope for this access token doesn't change the
		// authorisation kept in the rotated refresh token.
		Authorization tokenAuthz = new Authorization(authz);

		if (requestedScope != null) {
			// RFC 6749 section 6: no scope beyond the authorised one
			if (authz.getScope() == null || ! authz.getScope().containsAll(requestedScope)) {
				Loggers.AUTHZ_STORE_LOG.info("[AS0133]{} Requested scope exceeds the authorized: client_id={} scope={}", LogUtils.log(tenantCtx), clientID, requestedScope);
				return null;
			}
			// For example, an authorised scope "openid email profile" with a requested "email"
			// yields an access token for email only, while a requested "admin" was rejected above.
			tokenAuthz.setScope(new Scope(requestedScope));
		}

		// The per-authorisation setting wins; without one the tenant's configured default decides
		// whether to rotate.
		boolean rotate = authz.getRotatesRefreshToken().orElse(Configuration.from(tenantCtx).defaultRotateRefreshToken);

		// The access token is issued before rotation, so the presented refresh token still holds
		// the full authorisation at that point.
		Tokens accessTokenOnly = issueTokens(tokenAuthz, binding, encoderCtx, null, tenantCtx, false);

		if (! rotate) {
			return accessTokenOnly;
		}

		// Rotation: the new refresh token replaces the presented one and
		// keeps its expiration and binding
		if (refreshTokenMap.remove(key) == null) {
			// Used concurrently
			return null;
		}

		// 0 here means the stored entry had no exp, so the new token gets none either.
		long exp = getLong(entry, "exp");
		// The binding is rebuilt from the stored confirmation, and the refresh token is bound
		// whenever either confirmation is present.
		TokenBinding rtBinding = new TokenBinding(x5tCnf, jktCnf, x5tCnf != null || jktCnf != null);
		// The new token keeps the original iat and exp, so rotation never extends the refresh
		// token's life or escapes an earlier revocation.
		RefreshToken newRefreshToken = putRefreshToken(authz, Instant.ofEpochMilli(getLong(entry, "iat")), exp > 0 ? Instant.ofEpochMilli(exp) : null, rtBinding, tenantCtx);

		Tokens tokens = new Tokens(accessTokenOnly.getAccessToken(), newRefreshToken);
		// This copies the TokensMetadata set by issueTokens onto the tokens that carry the new
		// refresh token.
		tokens.getMetadata().putAll(accessTokenOnly.getMetadata());
		return tokens;
	}


	@Override
	public @Nullable AuthorizationRecord revokeAuthorizationCode(final AuthorizationCode code, final TenantContext tenantCtx) {

		// Removal invalidates the code at once; the stored authorisation, if any, is returned to
		// the caller.
		return parseAuthorization(parseJSONObject(codeMap.remove(codeKey(code, tenantCtx))));
	}


	/**
	 * Revokes the authorisation of the specified subject and client:
	 * records the revocation time and removes the long-lived
	 * authorisations.
	 */
	private void revokeAuthorization(final AuthorizationRecord authz, final TenantContext tenantCtx) {

		// The mark holds the revocation time in milliseconds; tokens issued after it stay valid.
		JSONObject mark = new JSONObject();
		mark.put("t", System.currentTimeMillis());
		// The mark has no lifespan and is overwritten by each later revocation of the same subject
		// and client.
		authzMap.put(revocationKey(authz.getSubject(), authz.getClientID(), tenantCtx), mark.toJSONString());

		// The record without an actor is always removed; the one with an actor only when this
		// authorisation has one.
		authzMap.remove(authzKey(authz.getSubject(), null, authz.getClientID(), tenantCtx));
		if (authz.getActor() != null) {
			authzMap.remove(authzKey(authz.getSubject(), authz.getActor(), authz.getClientID(), tenantCtx));
		}

		Loggers.AUTHZ_STORE_LOG.info("[AS0140]{} Revoked authorization: sub={} client_id={}", LogUtils.log(tenantCtx), authz.getSubject(), authz.getClientID());
	}


	/**
	 * Returns the last revocation time of the specified subject and
	 * client, {@code null} if none.
	 */
	private @Nullable Instant getRevocationTime(final Subject subject, final ClientID clientID, final TenantContext tenantCtx) {

		// A mark without a numeric "t" reads as time 0.
		JSONObject mark = parseJSONObject(authzMap.get(revocationKey(subject, clientID, tenantCtx)));
		return mark != null ? Instant.ofEpochMilli(getLong(mark, "t")) : null;
	}


	/**
	 * Returns {@code true} if a token of the specified subject and client
	 * issued at the specified time was revoked.
	 */
	private boolean isRevoked(final Subject subject, final ClientID clientID, final Instant iat, final TenantContext tenantCtx) {
		// TokenRevocationCheck compares the revocation time, which may be null, with the token's
		// issue time.
		return new TokenRevocationCheck(getRevocationTime(subject, clientID, tenantCtx), iat).failed();
	}


	@Override
	public @Nullable OptionalAuthorizationRecord revoke(final @Nullable ClientID clientID, final AccessToken token, final TenantContext tenantCtx) {

		// Expired, unknown and already revoked tokens give null here, so they can't be revoked
		// again.
		InspectedAccessToken inspected = inspect(token, tenantCtx);

		if (inspected == null) {
			return null;
		}

		// RFC 7009 section 2.1
		if (clientID != null && ! clientID.equals(inspected.getClientID())) {
			// A client may revoke only its own tokens; a null client ID skips this check.
			Loggers.AUTHZ_STORE_LOG.info("[AS0141]{} Access token revocation by another client: client_id={} token_client_id={}", LogUtils.log(tenantCtx), clientID, inspected.getClientID());
			return null;
		}

		// Only identifier-based tokens have an entry to remove; a JWT is ended by the revocation
		// mark written next.
		accessTokenMap.remove(tokenKey(token.getValue(), tenantCtx));
		// Revoking one token revokes the whole subject-and-client authorisation, and every older
		// token fails its revocation check.
		revokeAuthorization(inspected.getAuthorization(), tenantCtx);
		return new OptionalAuthorizationRecord(inspected.getAuthorization());
	}


	@Override
	public @Nullable OptionalAuthorizationRecord revoke(final @Nullable ClientID clientID, final RefreshToken token, final TenantContext tenantCtx) {

		// The inspection rejects a refresh token that is missing, unparsable or already revoked.
		AuthorizationRecord authz = inspect(token, tenantCtx);

		if (authz == null) {
			return null;
		}

		if (clientID != null && ! clientID.equals(authz.getClientID())) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0142]{} Refresh token revocation by another client: client_id={} token_client_id={}", LogUtils.log(tenantCtx), clientID, authz.getClientID());
			return null;
		}

		// The token's own entry is removed; its siblings fail the revocation check from the mark
		// written next.
		refreshTokenMap.remove(tokenKey(token.getValue(), tenantCtx));
		revokeAuthorization(authz, tenantCtx);
		return new OptionalAuthorizationRecord(authz);
	}


	@Override
	public @Nullable AuthorizationRecord revokeRefreshTokenOnly(final RefreshToken token, final TenantContext tenantCtx) {

		// Only this refresh token ends; no revocation mark is written, so other tokens of the
		// authorisation stay valid.
		JSONObject entry = parseJSONObject(refreshTokenMap.remove(tokenKey(token.getValue(), tenantCtx)));
		return entry != null ? parseAuthorization(entry.get("authz")) : null;
	}


	@Override
	public TokenRevocationCheck checkForRevocation(final Subject subject,
						       final @Nullable Actor actor,
						       final ClientID clientID,
						       final Instant iat,
						       final TenantContext tenantCtx) {

		// Actor is accepted but not used; revocation marks are kept per subject and client only.
		return new TokenRevocationCheck(getRevocationTime(subject, clientID, tenantCtx), iat);
	}


	@Override
	public @Nullable AccessTokenAuthorization inspect(final AccessToken token,
							  final boolean expend,
							  final @Nullable Audience audience,
							  final TenantContext tenantCtx) {

		// The shared inspection already rejects expired and revoked tokens.
		InspectedAccessToken inspected = inspect(token, tenantCtx);

		if (inspected == null) {
			return null;
		}

		// A required audience must appear in the token's audience list; a token without one fails.
		if (audience != null && (inspected.getAudienceList() == null || ! inspected.getAudienceList().contains(audience))) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0150]{} Access token audience mismatch: client_id={} aud={}", LogUtils.log(tenantCtx), inspected.getClientID(), inspected.getAudienceList());
			return null;
		}

		if (expend) {
			// For an identifier token only the presentation whose remove returns the entry
			// succeeds, so two concurrent uses can't both pass.
			if (TokenEncoding.IDENTIFIER.equals(inspected.getEncoding())) {
				// Removal makes the token single-use
				if (accessTokenMap.remove(tokenKey(token.getValue(), tenantCtx)) == null) {
					return null;
				}
			} else {
				// A JWT can't be deleted, so its hash is recorded in the expended registry until
				// its exp. expend returns false if it was already recorded.
				ExpendedTokenKey key = ExpendedTokenKey.ofAccessToken(token);
				if (! expendedTokenRegistry.expend(key, ExpendedTokenType.ACCESS_TOKEN, inspected.getExpirationTime(), null, tenantCtx.getTenantID())) {
					return null;
				}
			}
		}

		return inspected;
	}


	@Override
	public @Nullable InspectedAccessToken inspect(final AccessToken token, final TenantContext tenantCtx) {

		InspectedAccessToken inspected;

		// The map is checked first. Only on a miss is the value treated as a possible JWT.
		JSONObject entry = parseJSONObject(accessTokenMap.get(tokenKey(token.getValue(), tenantCtx)));

		if (entry != null) {
			Authorization authz = parseAuthorization(entry.get("authz"));
			if (authz == null) {
				return null;
			}
			// Identifier tokens have no JWT ID, hence null.
			inspected = new InspectedAccessToken(
				authz,
				Instant.ofEpochMilli(getLong(entry, "iat")),
				Instant.ofEpochMilli(getLong(entry, "exp")),
				TokenEncoding.IDENTIFIER,
				null,
				getX5tCnf(entry),
				getJKTCnf(entry));
		} else {
			inspected = inspectJWT(token, tenantCtx);
		}

		// A token whose exp equals the current instant is already treated as expired.
		if (inspected == null || ! inspected.getExpirationTime().isAfter(Instant.now())) {
			return null;
		}

		// Both token kinds are checked against the revocation time using their own issue time.
		if (isRevoked(inspected.getSubject(), inspected.getClientID(), inspected.getIssueTime(), tenantCtx)) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0151]{} Revoked access token: sub={} client_id={}", LogUtils.log(tenantCtx), inspected.getSubject(), inspected.getClientID());
			return null;
		}

		return inspected;
	}


	/**
	 * Inspects a self-contained (JWT) access token, signed or signed and
	 * encrypted. A pairwise subject is decoded to the local one.
	 */
	private static @Nullable InspectedAccessToken inspectJWT(final AccessToken token, final TenantContext tenantCtx) {

		// A compact JWS has three parts (2 dots) and a JWE five (4 dots). A random identifier
		// value has no dots and returns null at once.
		long dots = token.getValue().chars().filter(c -> c == '.').count();

		if (dots != 2 && dots != 4) {
			return null;
		}

		try {
			JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);
			SignedJWT jwt;

			if (dots == 4) {
				JWEObject jwe = JWEObject.parse(token.getValue());
				// The kid must name an access token encryption key of the OP; older rotated keys
				// still in the set still decrypt.
				JWK key = jwkSet.getKeyByKeyId(jwe.getHeader().getKeyID());
				if (key == null || ! JWKsSpec.OP.RotatedAccessTokenDirectEncryption.matches(key)) {
					return null;
				}
				jwe.decrypt(new DirectDecrypter((OctetSequenceKey) key));
				// A payload that isn't a signed JWT gives null and is rejected below.
				jwt = jwe.getPayload().toSignedJWT();
			} else {
				jwt = SignedJWT.parse(token.getValue());
			}

			// ConfiguredJWTSigner.verify finds the key by kid, so tokens signed with rotated keys
			// still verify while those keys remain in the set.
			if (jwt == null || ! ConfiguredJWTSigner.verify(jwt, tenantCtx)) {
				return null;
			}

			JWTClaimsSet claims = jwt.getJWTClaimsSet();

			// The issuer must be this tenant's, and sub, client_id, iat and exp must be present.
			if (! tenantCtx.getIssuer().getValue().equals(claims.getIssuer()) ||
			    claims.getSubject() == null ||
			    claims.getStringClaim("client_id") == null ||
			    claims.getIssueTime() == null ||
			    claims.getExpirationTime() == null) {
				return null;
			}

			Subject subject = new Subject(claims.getSubject());
			SubjectType subjectType = SubjectType.PUBLIC;
			try {
				// Only a pairwise subject decodes with the subject encryption key
				subject = new SIVAESBasedPairwiseSubjectCodec(JWKsSpec.OP.SubjectEncryption.loadKey(jwkSet)).decode(subject).getValue();
				// Reaching here means decoding succeeded, so the recovered local subject is used
				// and the type is recorded as pairwise.
				subjectType = SubjectType.PAIRWISE;
			} catch (InvalidPairwiseSubjectException | JOSEException e) {
				// A local subject
			}

			// The authorisation is rebuilt only from the token claims; members not carried in the
			// JWT stay unset.
			Authorization authz = new Authorization(subject, new ClientID(claims.getStringClaim("client_id")));
			authz.setAccessTokenSubjectType(subjectType);
			authz.setIssuer(new Issuer(claims.getIssuer()));
			authz.setIssueDate(claims.getIssueTime().toInstant());
			authz.setAccessTokenEncoding(TokenEncoding.SELF_CONTAINED);
			if (claims.getStringClaim("scope") != null) {
				authz.setScope(Scope.parse(claims.getStringClaim("scope")));
			}
			if (claims.getAudience() != null && ! claims.getAudience().isEmpty()) {
				authz.setAudienceList(Audience.create(claims.getAudience()));
			}
			if (claims.getJSONObjectClaim("act") != null) {
				authz.setActor(Actor.parse(new JSONObject(claims.getJSONObjectClaim("act"))));
			}
			if (claims.getStringListClaim("clm") != null) {
				authz.setClaimNames(new LinkedHashSet<>(claims.getStringListClaim("clm")));
			}
			if (claims.getStringListClaim("cll") != null) {
				authz.setClaimsLocales(LangTagUtils.parseLangTagList(claims.getStringListClaim("cll")));
			}
			if (claims.getJSONObjectClaim("uip") != null) {
				authz.setPresetUserInfoClaims(new JSONObject(claims.getJSONObjectClaim("uip")));
			}
			if (claims.getJSONObjectClaim("cld") != null) {
				authz.setClaimsData(new JSONObject(claims.getJSONObjectClaim("cld")));
			}
			if (claims.getJSONObjectClaim("dat") != null) {
				authz.setData(new JSONObject(claims.getJSONObjectClaim("dat")));
			}

			// The cnf object is read with the same helpers as stored entries, since it uses the
			// same member names.
			Map<String,Object> cnf = claims.getJSONObjectClaim("cnf");

			return new InspectedAccessToken(
				authz,
				claims.getIssueTime().toInstant(),
				claims.getExpirationTime().toInstant(),
				TokenEncoding.SELF_CONTAINED,
				claims.getJWTID(),
				cnf != null ? getX5tCnf(cnf) : null,
				cnf != null ? getJKTCnf(cnf) : null);

		} catch (java.text.ParseException | ParseException | com.nimbusds.langtag.LangTagException | JOSEException | RuntimeException e) {
			// Any parse, cryptographic or runtime failure gives null, so a malformed or tampered
			// JWT counts as an invalid token.
			return null;
		}
	}


	@Override
	public @Nullable AuthorizationRecord inspect(final RefreshToken token, final TenantContext tenantCtx) {

		JSONObject entry = parseJSONObject(refreshTokenMap.get(tokenKey(token.getValue(), tenantCtx)));
		Authorization authz = entry != null ? parseAuthorization(entry.get("authz")) : null;

		// An entry with no "iat" counts as issued at the epoch, so any revocation mark rejects it.
		if (authz == null || isRevoked(authz.getSubject(), authz.getClientID(), Instant.ofEpochMilli(getLong(entry, "iat")), tenantCtx)) {
			return null;
		}

		return authz;
	}


	@Override
	public GenericCodeGenerator getGenericCodeGenerator() {
		// The same generator made at construction is returned, so auth_req_ids it creates are
		// verified with the same tenant HMAC key.
		return genericCodeGenerator;
	}


	@Override
	public ExpendedTokenRegistry getExpendedTokenRegistry() {
		// This is the registry inspect uses for self-contained tokens, so callers expending other
		// tokens share its cache.
		return expendedTokenRegistry;
	}
}
