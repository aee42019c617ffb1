package com.nimbusds.openid.connect.provider.token.grants;

import static com.nimbusds.openid.connect.provider.TestOP.json;
import static com.nimbusds.openid.connect.provider.TestOP.with;
import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.tokenexchange.TokenExchangeGrant;
import com.nimbusds.openid.connect.provider.TestOP;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;
import com.nimbusds.openid.connect.provider.spi.grants.AccessTokenSpec;
import com.nimbusds.openid.connect.provider.spi.grants.ClaimsSpec;
import com.nimbusds.openid.connect.provider.spi.grants.ClientCredentialsGrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.GrantHandlerContext;
import com.nimbusds.openid.connect.provider.spi.grants.IDTokenSpec;
import com.nimbusds.openid.connect.provider.spi.grants.SelfIssuedJWTGrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.SubjectAuthorization;
import com.nimbusds.openid.connect.provider.spi.grants.TokenExchangeAuthorization;
import com.nimbusds.openid.connect.provider.spi.grants.TokenExchangeGrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.TokenIntrospection;
import com.nimbusds.openid.connect.provider.spi.grants.TokenRequestParameters;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.function.Supplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Grant handler plug-ins of a third party, registered for the service
 * loader in the test resources: the client credentials, the self-issued
 * JWT bearer and the token exchange grants at the token endpoint.
 */
public class GrantHandlerPluginTest {


	static final String TOKEN_EXCHANGE = "urn:ietf:params:oauth:grant-type:token-exchange";


	static TestOP op;


	/**
	 * Client credentials plug-in: the client is the subject.
	 */
	public static class ClientCredentials extends TestOP.Plugin implements ClientCredentialsGrantHandler {


		@Override
		public SubjectAuthorization processGrant(final TokenRequestParameters tokenRequestParams, final ClientID clientID, final OIDCClientMetadata clientMetadata, final GrantHandlerContext handlerContext) {
			return new SubjectAuthorization(new Subject(clientID.getValue()), tokenRequestParams.getScope(), AccessTokenSpec.DEFAULT, IDTokenSpec.NONE, ClaimsSpec.NONE, null);
		}
	}


	/**
	 * Self-issued JWT bearer plug-in: the subject of the assertion is the
	 * subject.
	 */
	public static class SelfIssuedJWT extends TestOP.Plugin implements SelfIssuedJWTGrantHandler {


		@Override
		public SubjectAuthorization processSelfIssuedGrant(final JWTClaimsSet jwtClaimsSet, final TokenRequestParameters tokenRequestParams, final ClientID clientID, final OIDCClientMetadata clientMetadata, final GrantHandlerContext handlerContext) {
			return new SubjectAuthorization(new Subject(jwtClaimsSet.getSubject()), new Scope("read"), AccessTokenSpec.DEFAULT, IDTokenSpec.NONE, ClaimsSpec.NONE, null);
		}
	}


	/**
	 * Token exchange plug-in: an access token of this server for one of
	 * the scope "read", for the same subject.
	 */
	public static class TokenExchange extends TestOP.Plugin implements TokenExchangeGrantHandler {


		@Override
		public TokenExchangeAuthorization processGrant(final TokenExchangeGrant tokenExchangeGrant, final TokenRequestParameters tokenRequestParams, final ClientID clientID, final boolean confidentialClient,
							       final OIDCClientMetadata clientMetadata, final TokenIntrospection tokenIntrospection, final Supplier<JWTSigner> jwtSignerSupplier, final GrantHandlerContext handlerContext)
			throws GeneralException {
			AccessTokenAuthorization subjectToken = tokenIntrospection.getAccessTokenAuthorization();
			if (subjectToken == null) {
				throw new GeneralException(OAuth2Error.INVALID_GRANT);
			}
			return new TokenExchangeAuthorization(subjectToken.getSubject(), new Scope("read"), AccessTokenSpec.DEFAULT, ClaimsSpec.NONE, null);
		}
	}


	@BeforeAll
	public static void start()
		throws Exception {
		op = TestOP.start(GrantHandlerPluginTest.class, "grants", "op.reg.apiAccessTokenSHA256", TestOP.sha256Hex(TestOP.API_TOKEN));
	}


	@AfterAll
	public static void stop()
		throws Exception {
		op.app.close();
		assertTrue(TestOP.Plugin.SHUT_DOWN.contains(ClientCredentials.class));
	}


	@Test
	public void clientCredentialsGrant()
		throws Exception {

		JSONArray grantTypes = (JSONArray) json(op.app.send("GET", "/.well-known/openid-configuration", null, op.tenant)).get("grant_types_supported");
		assertTrue(grantTypes.contains("client_credentials"), grantTypes.toJSONString());
		assertTrue(grantTypes.contains("urn:ietf:params:oauth:grant-type:jwt-bearer"), grantTypes.toJSONString());

		JSONObject client = register("client_credentials");

		HttpResponse<String> r = op.app.send("POST", "/token", "grant_type=client_credentials&scope=read", op.clientAuth(client));
		assertEquals(200, r.statusCode(), r.body());
		assertEquals("read", json(r).get("scope"));
		assertNotNull(json(r).get("access_token"));
		assertNull(json(r).get("com.nimbusds.authzstore.TokensMetadata.authorization"));
	}


	@Test
	public void jwtBearerGrant()
		throws Exception {

		JSONObject client = register("urn:ietf:params:oauth:grant-type:jwt-bearer");
		String claims = "{\"iss\":\"" + client.get("client_id") + "\",\"sub\":\"alice\",\"aud\":\"https://grants.example.com/token\",\"exp\":" + (Instant.now().getEpochSecond() + 60) + "}";
		String[] form = with(op.tenant, "Content-Type", "application/x-www-form-urlencoded");

		HttpResponse<String> r = op.app.send("POST", "/token", "grant_type=urn:ietf:params:oauth:grant-type:jwt-bearer&assertion=" + hs256((String) client.get("client_secret"), claims), form);
		assertEquals(200, r.statusCode(), r.body());
		assertNotNull(json(r).get("access_token"));

		r = op.app.send("POST", "/token", "grant_type=urn:ietf:params:oauth:grant-type:jwt-bearer&assertion=" + hs256("another-secret-of-at-least-32-bytes", claims), form);
		assertEquals(400, r.statusCode());
		assertEquals("invalid_grant", json(r).get("error"));
	}


	@Test
	public void tokenExchangeGrant()
		throws Exception {

		JSONArray grantTypes = (JSONArray) json(op.app.send("GET", "/.well-known/openid-configuration", null, op.tenant)).get("grant_types_supported");
		assertTrue(grantTypes.contains(TOKEN_EXCHANGE), grantTypes.toJSONString());

		JSONObject client = register("client_credentials", TOKEN_EXCHANGE);
		String subjectToken = (String) json(op.app.send("POST", "/token", "grant_type=client_credentials&scope=write", op.clientAuth(client))).get("access_token");
		String exchange = "grant_type=" + TOKEN_EXCHANGE + "&subject_token_type=urn:ietf:params:oauth:token-type:access_token&subject_token=";

		HttpResponse<String> r = op.app.send("POST", "/token", exchange + subjectToken, op.clientAuth(client));
		assertEquals(200, r.statusCode(), r.body());
		assertEquals("urn:ietf:params:oauth:token-type:access_token", json(r).get("issued_token_type"));
		assertEquals("read", json(r).get("scope"));

		r = op.app.send("POST", "/token", exchange + "nosuchtoken", op.clientAuth(client));
		assertEquals(400, r.statusCode());
		assertEquals("invalid_grant", json(r).get("error"));
	}


	/**
	 * Registers a client for the grant types with the master token of the
	 * client registration, as open registration doesn't permit them.
	 */
	static JSONObject register(final String... grantTypes)
		throws Exception {
		HttpResponse<String> r = op.app.send("POST", "/clients", "{\"grant_types\":[\"" + String.join("\",\"", grantTypes) + "\"],\"response_types\":[]}",
			with(op.tenant, "Content-Type", "application/json", "Authorization", "Bearer " + TestOP.API_TOKEN));
		assertEquals(201, r.statusCode(), r.body());
		return json(r);
	}


	static String hs256(final String secret, final String claims)
		throws Exception {
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		String signingInput = b64.encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8)) + "." + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return signingInput + "." + b64.encodeToString(mac.doFinal(signingInput.getBytes(StandardCharsets.US_ASCII)));
	}
}
