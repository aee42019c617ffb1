package com.nimbusds.openid.connect.provider.federation.reg;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.WebApp;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatementClaimsSet;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityType;

/**
 * Explicit and automatic OpenID Federation client registration, through the
 * web application, with the trust anchor and the RPs served by a local HTTP
 * server.
 */
public class FederationRegistrationTest {


	static final String ISSUER = "https://fed-op.example.com";


	static final String[] AUTHZ_API = {"Tenant-ID", "fedreg1", "Authorization", "Bearer authz-api-token", "Content-Type", "application/json"};


	static final String ES_TYPE = "application/entity-statement+jwt";


	static WebApp app;


	static HttpServer server;


	static String base;


	/** Entity configurations by path, statements of the anchor by subject. */
	static final Map<String, String> documents = new ConcurrentHashMap<>();


	static RSAKey anchorKey;


	static RSAKey generateKey(final String kid)
		throws Exception {

		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		var pair = gen.generateKeyPair();
		return new RSAKey.Builder((RSAPublicKey) pair.getPublic()).privateKey((RSAPrivateKey) pair.getPrivate()).keyID(kid).build();
	}


	static EntityStatementClaimsSet claims(final String iss, final String sub, final RSAKey key) {
		return new EntityStatementClaimsSet(new Issuer(iss), new Subject(sub), new Date(), new Date(System.currentTimeMillis() + 3600_000L),
			new JWKSet(key.toPublicJWK()));
	}


	/**
	 * Publishes the entity configuration of an RP under the anchor, with a
	 * statement of the anchor about it if {@code subordinate}.
	 */
	static String publishRP(final String name, final RSAKey key, final boolean subordinate)
		throws Exception {

		String rp = base + "/" + name;
		EntityStatementClaimsSet ec = claims(rp, rp, key);
		ec.setAuthorityHints(List.of(new EntityID(base + "/ta")));
		JSONObject metadata = new JSONObject();
		metadata.put("client_name", name);
		metadata.put("redirect_uris", List.of("https://" + name + ".example.com/cb"));
		metadata.put("response_types", List.of("code"));
		metadata.put("grant_types", List.of("authorization_code"));
		metadata.put("token_endpoint_auth_method", "private_key_jwt");
		metadata.put("jwks", new JSONObject(new JWKSet(key.toPublicJWK()).toJSONObject()));
		ec.setMetadata(EntityType.OPENID_RELYING_PARTY, metadata);
		String ecJWT = EntityStatement.sign(ec, key).getSignedStatement().serialize();
		documents.put("/" + name + "/.well-known/openid-federation", ecJWT);
		if (subordinate) {
			documents.put("sub:" + rp, EntityStatement.sign(claims(base + "/ta", rp, key), anchorKey).getSignedStatement().serialize());
		}
		return ecJWT;
	}


	@BeforeAll
	public static void start()
		throws Exception {

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			String doc = "/ta/fetch".equals(path) && query != null && query.startsWith("sub=") ?
				documents.get("sub:" + URLDecoder.decode(query.substring(4), StandardCharsets.UTF_8)) :
				documents.get(path);
			byte[] body = doc != null ? doc.getBytes(StandardCharsets.UTF_8) : new byte[0];
			exchange.getResponseHeaders().set("Content-Type", ES_TYPE);
			exchange.sendResponseHeaders(doc != null ? 200 : 404, doc != null ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		anchorKey = generateKey("ta");
		EntityStatementClaimsSet ta = claims(base + "/ta", base + "/ta", anchorKey);
		JSONObject fedEntity = new JSONObject();
		fedEntity.put("federation_fetch_endpoint", base + "/ta/fetch");
		ta.setMetadata(EntityType.FEDERATION_ENTITY, fedEntity);
		documents.put("/ta/.well-known/openid-federation", EntityStatement.sign(ta, anchorKey).getSignedStatement().serialize());

		app = WebApp.start();
		JSONObject props = new JSONObject();
		props.put("op.issuer", ISSUER);
		props.put("op.pairwiseSubjects.padLocalSubjectsToLength", "0");
		props.put("op.authz.endpoint", ISSUER + "/login");
		props.put("op.authz.apiAccessTokenSHA256", "0353d82749aafba20a9be7b494eb3f18b5a42371cf1d403de5970fa3c0944580");
		props.put("op.authz.includeClientInfoInAuthPrompt", "true");
		props.put("op.federation.enable", "true");
		props.put("op.federation.clientRegistrationTypes", "explicit, automatic");
		props.put("op.federation.autoClientAuthMethods.ar", "request_object");
		props.put("op.federation.trustAnchors.1", base + "/ta");
		JSONObject tenant = new JSONObject();
		tenant.put("tid", "fedreg1");
		tenant.put("props", props);
		assertEquals(201, app.send("POST", "/tenants/", tenant.toJSONString(),
			"Authorization", "Bearer tenants-api-example-token-replace-me", "Content-Type", "application/json").statusCode());
	}


	@AfterAll
	public static void stop()
		throws Exception {
		if (app != null) {
			app.close();
		}
		server.stop(0);
	}


	@Test
	public void explicitRegistration()
		throws Exception {

		String rp = base + "/rp1";
		String ec = publishRP("rp1", generateKey("rp1"), true);

		HttpResponse<String> r = app.send("POST", "/federation/clients", ec, "Tenant-ID", "fedreg1", "Content-Type", ES_TYPE);
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.headers().firstValue("Content-Type").orElseThrow().startsWith(ES_TYPE));
		EntityStatement response = EntityStatement.parse(r.body());
		assertEquals(ISSUER, response.getClaimsSet().getIssuerEntityID().getValue());
		assertEquals(rp, response.getEntityID().getValue());
		assertEquals(base + "/ta", response.getClaimsSet().toJSONObject().get("trust_anchor"));
		response.verifySignature(EntityStatement.parse(app.send("GET", "/.well-known/openid-federation", null, "Tenant-ID", "fedreg1").body())
			.getClaimsSet().getJWKSet());
		JSONObject metadata = response.getClaimsSet().getMetadata(EntityType.OPENID_RELYING_PARTY);
		assertNotNull(metadata.get("client_id"));
		assertEquals("rp1", metadata.get("client_name"));

		// Not an entity statement
		r = app.send("POST", "/federation/clients", "{}", "Tenant-ID", "fedreg1", "Content-Type", "application/json");
		assertEquals(400, r.statusCode(), r.body());

		// No statement of the anchor about the RP: no trust chain
		r = app.send("POST", "/federation/clients", publishRP("stranger1", generateKey("s1"), false), "Tenant-ID", "fedreg1", "Content-Type", ES_TYPE);
		assertEquals(401, r.statusCode(), r.body());
		assertEquals("unauthorized_client", ((JSONObject) JSONValue.parse(r.body())).get("error"));
	}


	static HttpResponse<String> authorize(final String rp, final RSAKey key)
		throws Exception {

		SignedJWT requestObject = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(),
			new JWTClaimsSet.Builder()
				.issuer(rp)
				.audience(ISSUER)
				.claim("client_id", rp)
				.claim("response_type", "code")
				.claim("scope", "openid")
				.claim("redirect_uri", "https://" + rp.substring(rp.lastIndexOf('/') + 1) + ".example.com/cb")
				.claim("state", "s1")
				.claim("nonce", "n1")
				.issueTime(new Date())
				.expirationTime(new Date(System.currentTimeMillis() + 60_000L))
				.build());
		requestObject.sign(new RSASSASigner(key));
		String query = "response_type=code&scope=openid&client_id=" + rp + "&request=" + requestObject.serialize();
		return app.send("POST", "/authz-session/v3/", "{\"query\":\"" + query + "\"}", AUTHZ_API);
	}


	@Test
	public void automaticRegistration()
		throws Exception {

		String rp = base + "/rp2";
		RSAKey key = generateKey("rp2");
		publishRP("rp2", key, true);

		HttpResponse<String> r = authorize(rp, key);
		assertEquals(200, r.statusCode(), r.body());
		JSONObject auth = (JSONObject) JSONValue.parse(r.body());
		assertEquals("auth", auth.get("type"), r.body());
		assertEquals(rp, ((JSONObject) auth.get("client")).get("client_id"), r.body());

		// Registered now: a second request goes through the registered client
		assertEquals("auth", ((JSONObject) JSONValue.parse(authorize(rp, key).body())).get("type"));

		// An entity ID without a trust chain
		RSAKey strangerKey = generateKey("s2");
		publishRP("stranger2", strangerKey, false);
		r = authorize(base + "/stranger2", strangerKey);
		assertEquals("error", ((JSONObject) JSONValue.parse(r.body())).get("type"), r.body());
	}
}
