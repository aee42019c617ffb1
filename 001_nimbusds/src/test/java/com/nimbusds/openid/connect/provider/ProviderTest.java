package com.nimbusds.openid.connect.provider;

import static com.nimbusds.openid.connect.provider.TestOP.json;
import static com.nimbusds.openid.connect.provider.TestOP.sha256Hex;
import static com.nimbusds.openid.connect.provider.TestOP.with;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The OpenID Provider endpoints of a tenant, through the web application:
 * metadata, JWK set, client registration, the authorisation session web API,
 * the token, UserInfo, introspection and revocation endpoints.
 */
public class ProviderTest {


	static final String ISSUER = "https://op.example.com";


	static final String[] TENANT = {"Tenant-ID", "op1"};


	static final String[] AUTHZ_API = {"Tenant-ID", "op1", "Authorization", "Bearer authz-api-token", "Content-Type", "application/json"};


	static final String REDIRECT_URI = "https://rp.example.com/cb";


	static WebApp app;


	static JSONObject client;


	static String[] clientAuth() {
		String basic = Base64.getEncoder().encodeToString((client.get("client_id") + ":" + client.get("client_secret")).getBytes(StandardCharsets.UTF_8));
		return with(TENANT, "Authorization", "Basic " + basic, "Content-Type", "application/x-www-form-urlencoded");
	}


	@BeforeAll
	public static void start()
		throws Exception {

		app = WebApp.start();

		JSONObject props = new JSONObject();
		props.put("op.issuer", ISSUER);
		props.put("op.pairwiseSubjects.padLocalSubjectsToLength", "0");
		props.put("op.reg.allowOpenRegistration", "true");
		props.put("op.authz.endpoint", ISSUER + "/login");
		props.put("op.authz.apiAccessTokenSHA256", sha256Hex("authz-api-token"));
		JSONObject tenant = new JSONObject();
		tenant.put("tid", "op1");
		tenant.put("props", props);
		assertEquals(201, app.send("POST", "/tenants/", tenant.toJSONString(),
			"Authorization", "Bearer tenants-api-example-token-replace-me", "Content-Type", "application/json").statusCode());

		HttpResponse<String> r = app.send("POST", "/clients",
			"{\"redirect_uris\":[\"" + REDIRECT_URI + "\"],\"client_name\":\"RP\",\"grant_types\":[\"authorization_code\",\"refresh_token\"],\"response_types\":[\"code\"]}",
			with(TENANT, "Content-Type", "application/json"));
		assertEquals(201, r.statusCode(), r.body());
		client = json(r);
	}


	@AfterAll
	public static void stop()
		throws Exception {
		app.close();
	}


	/**
	 * Runs an authorisation session for the specified subject to the end
	 * and returns the code.
	 */
	static String authorize(final String subject)
		throws Exception {

		String query = "response_type=code&scope=openid&state=s1&nonce=n1&client_id=" + client.get("client_id") +
			"&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, StandardCharsets.UTF_8);
		HttpResponse<String> r = app.send("POST", "/authz-session/v3/", "{\"query\":\"" + query + "\"}", AUTHZ_API);
		assertEquals(200, r.statusCode(), r.body());
		JSONObject auth = json(r);
		assertEquals("auth", auth.get("type"));

		r = app.send("PUT", "/authz-session/v3/" + auth.get("sid"), "{\"sub\":\"" + subject + "\"}", AUTHZ_API);
		JSONObject consent = json(r);
		assertEquals("consent", consent.get("type"), r.body());

		r = app.send("PUT", "/authz-session/v3/" + consent.get("sid"), "{\"scope\":[\"openid\"],\"long_lived\":true,\"refresh_token\":{\"issue\":true}}", AUTHZ_API);
		JSONObject response = json(r);
		assertEquals("response", response.get("type"), r.body());

		URI uri = URI.create((String) ((JSONObject) response.get("parameters")).get("uri"));
		assertTrue(uri.toString().startsWith(REDIRECT_URI));
		assertTrue(uri.getQuery().contains("state=s1"));
		for (String p: uri.getQuery().split("&")) {
			if (p.startsWith("code=")) {
				return p.substring(5);
			}
		}
		throw new AssertionError("No code: " + uri);
	}


	static JSONObject tokens(final String subject)
		throws Exception {

		HttpResponse<String> r = app.send("POST", "/token",
			"grant_type=authorization_code&code=" + authorize(subject) + "&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, StandardCharsets.UTF_8),
			clientAuth());
		assertEquals(200, r.statusCode(), r.body());
		return json(r);
	}


	@Test
	public void providerMetadataAndConfigurationCheck()
		throws Exception {

		JSONObject metadata = json(app.send("GET", "/.well-known/openid-configuration", null, TENANT));
		assertEquals(ISSUER, metadata.get("issuer"));
		assertEquals(ISSUER + "/token", metadata.get("token_endpoint"));
		assertEquals(ISSUER + "/login", metadata.get("authorization_endpoint"));
		assertTrue(((JSONArray) metadata.get("grant_types_supported")).contains("authorization_code"));
		assertFalse(((JSONArray) metadata.get("grant_types_supported")).contains("client_credentials"));

		assertEquals(400, app.send("GET", "/.well-known/openid-configuration", null, "Tenant-ID", "nosuchtenant").statusCode());

		assertEquals(204, app.send("POST", "/config/check", "op.issuer=" + ISSUER + "\nop.pairwiseSubjects.padLocalSubjectsToLength=0\n").statusCode());
		HttpResponse<String> r = app.send("POST", "/config/check", "op.issuer=" + ISSUER + "\nop.pairwiseSubjects.padLocalSubjectsToLength=x\n");
		assertEquals(400, r.statusCode());
		assertEquals("op.pairwiseSubjects.padLocalSubjectsToLength", json(r).get("property_name"));
		r = app.send("POST", "/config/check", "op.issuer=" + ISSUER + "\nop.pairwiseSubjects.padLocalSubjectsToLength=0\n" +
			"op.idToken.includeSubjectSessionClaims=*\nop.authz.feedSubjectSessionClaimsIntoIDToken=true\n");
		assertEquals(400, r.statusCode());
		assertEquals("op.idToken.includeSubjectSessionClaims", json(r).get("property_name"));
	}


	@Test
	public void publicJWKSet()
		throws Exception {

		HttpResponse<String> r = app.send("GET", "/jwks.json", null, TENANT);
		assertEquals(200, r.statusCode());
		JSONArray keys = (JSONArray) json(r).get("keys");
		assertFalse(keys.isEmpty());
		for (Object k: keys) {
			assertNull(((JSONObject) k).get("d"));
			assertNotEquals("oct", ((JSONObject) k).get("kty"));
		}
	}


	@Test
	public void clientRegistration()
		throws Exception {

		String[] rat = with(TENANT, "Authorization", "Bearer " + client.get("registration_access_token"));
		String path = "/clients/" + client.get("client_id");

		HttpResponse<String> r = app.send("GET", path, null, rat);
		assertEquals(200, r.statusCode(), r.body());
		assertEquals("RP", json(r).get("client_name"));

		assertEquals(401, app.send("GET", path, null, with(TENANT, "Authorization", "Bearer wrong")).statusCode());

		r = app.send("POST", "/clients", "{\"redirect_uris\":[\"https://rp2.example.com/cb\"],\"client_name\":\"RP2\"}", with(TENANT, "Content-Type", "application/json"));
		JSONObject rp2 = json(r);
		String[] rat2 = with(TENANT, "Authorization", "Bearer " + rp2.get("registration_access_token"), "Content-Type", "application/json");
		String path2 = "/clients/" + rp2.get("client_id");
		rp2.put("client_name", "RP2b");
		rp2.remove("registration_access_token");
		rp2.remove("registration_client_uri");
		rp2.remove("client_secret_expires_at");
		rp2.remove("client_id_issued_at");
		r = app.send("PUT", path2, rp2.toJSONString(), rat2);
		assertEquals(200, r.statusCode(), r.body());
		assertEquals("RP2b", json(r).get("client_name"));
		String[] newRat = with(TENANT, "Authorization", "Bearer " + json(r).get("registration_access_token"));
		assertEquals(204, app.send("DELETE", path2, null, newRat).statusCode());
		assertEquals(401, app.send("GET", path2, null, newRat).statusCode());

		r = app.send("POST", "/clients", "{\"redirect_uris\":[\"not a uri\"]}", with(TENANT, "Content-Type", "application/json"));
		assertEquals(400, r.statusCode());

		r = app.send("POST", "/clients", "{\"redirect_uris\":[\"" + REDIRECT_URI + "\"],\"response_types\":[\"bogus\"]}", with(TENANT, "Content-Type", "application/json"));
		assertEquals(400, r.statusCode(), r.body());
	}


	@Test
	public void authorizationSession()
		throws Exception {

		assertNotNull(authorize("carol"));

		assertEquals(401, app.send("POST", "/authz-session/v3/", "{\"query\":\"response_type=code\"}", "Tenant-ID", "op1", "Content-Type", "application/json").statusCode());
		assertEquals(404, app.send("GET", "/authz-session/v3/nosuchsession", null, AUTHZ_API).statusCode());

		String query = "response_type=code&scope=openid&client_id=nosuchclient&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, StandardCharsets.UTF_8);
		HttpResponse<String> r = app.send("POST", "/authz-session/v3/", "{\"query\":\"" + query + "\"}", AUTHZ_API);
		assertEquals("error", json(r).get("type"), r.body());
	}


	/**
	 * The hybrid response type "code token", and a loopback redirection
	 * URI registered without a port used with any port (RFC 8252).
	 */
	@Test
	public void hybridAndLoopbackRequests()
		throws Exception {

		HttpResponse<String> r = app.send("POST", "/clients",
			"{\"application_type\":\"native\",\"redirect_uris\":[\"" + REDIRECT_URI + "\",\"http://127.0.0.1/cb\"],\"grant_types\":[\"authorization_code\",\"implicit\"],\"response_types\":[\"code\",\"code token\"]}",
			with(TENANT, "Content-Type", "application/json"));
		assertEquals(201, r.statusCode(), r.body());
		JSONObject rp = json(r);
		assertTrue(((JSONArray) rp.get("response_types")).contains("code token"), r.body());

		for (String query: new String[]{
			"response_type=code%20token&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, StandardCharsets.UTF_8),
			"response_type=code&redirect_uri=" + URLEncoder.encode("http://127.0.0.1:50123/cb", StandardCharsets.UTF_8)}) {
			r = app.send("POST", "/authz-session/v3/", "{\"query\":\"" + query + "&scope=openid&nonce=n1&client_id=" + rp.get("client_id") + "\"}", AUTHZ_API);
			assertEquals("auth", json(r).get("type"), query + ": " + r.body());
		}
	}


	@Test
	public void tokenEndpoint()
		throws Exception {

		JSONObject tokens = tokens("alice");
		assertNotNull(tokens.get("access_token"));
		assertNotNull(tokens.get("id_token"));
		for (String name: tokens.keySet()) {
			assertFalse(name.contains("."), "internal metadata in the token response: " + name);
		}

		HttpResponse<String> r = app.send("POST", "/token", "grant_type=refresh_token&refresh_token=" + tokens.get("refresh_token"), clientAuth());
		assertEquals(200, r.statusCode(), r.body());
		assertNotNull(json(r).get("access_token"));

		r = app.send("POST", "/token", "grant_type=client_credentials", clientAuth());
		assertEquals("unsupported_grant_type", json(r).get("error"));

		r = app.send("POST", "/token", "grant_type=authorization_code&code=nosuchcode&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, StandardCharsets.UTF_8), clientAuth());
		assertEquals(400, r.statusCode());
		assertEquals("invalid_grant", json(r).get("error"));

		r = app.send("POST", "/token", "grant_type=refresh_token&refresh_token=x", with(TENANT, "Content-Type", "application/x-www-form-urlencoded", "Authorization", "Basic " + Base64.getEncoder().encodeToString((client.get("client_id") + ":wrong").getBytes(StandardCharsets.UTF_8))));
		assertEquals(401, r.statusCode());
		assertEquals("invalid_client", json(r).get("error"));
	}


	@Test
	public void userInfoIntrospectionAndRevocation()
		throws Exception {

		JSONObject tokens = tokens("bob");
		String[] bearer = with(TENANT, "Authorization", "Bearer " + tokens.get("access_token"));

		HttpResponse<String> r = app.send("GET", "/userinfo", null, bearer);
		assertEquals(200, r.statusCode(), r.body());
		assertEquals("bob", json(r).get("sub"));

		r = app.send("POST", "/token/introspect", "token=" + tokens.get("access_token"), clientAuth());
		assertEquals(200, r.statusCode(), r.body());
		assertEquals(Boolean.TRUE, json(r).get("active"));
		assertEquals("bob", json(r).get("sub"));

		r = app.send("POST", "/token/introspect", "token=" + tokens.get("refresh_token"), clientAuth());
		assertEquals(Boolean.TRUE, json(r).get("active"), r.body());
		assertEquals("bob", json(r).get("sub"));

		assertEquals(200, app.send("POST", "/token/revoke", "token=" + tokens.get("refresh_token"), clientAuth()).statusCode());

		assertEquals(Boolean.FALSE, json(app.send("POST", "/token/introspect", "token=" + tokens.get("access_token"), clientAuth())).get("active"));
		assertEquals(Boolean.FALSE, json(app.send("POST", "/token/introspect", "token=" + tokens.get("refresh_token"), clientAuth())).get("active"));
		assertEquals(401, app.send("GET", "/userinfo", null, bearer).statusCode());
		assertEquals(401, app.send("GET", "/userinfo", null, TENANT).statusCode());
	}
}
