package com.nimbusds.tenants.registry.rest;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.openid.connect.provider.WebApp;

import java.net.http.HttpResponse;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The tenants web API, through the web application.
 */
public class TenantsEndpointTest {


	/**
	 * The example master token whose hash WEB-INF/tenants.properties holds.
	 */
	static final String[] AUTHZ = {"Authorization", "Bearer tenants-api-example-token-replace-me"};


	static final String[] JSON = {"Content-Type", "application/json"};


	static WebApp app;


	@BeforeAll
	public static void start()
		throws Exception {
		app = WebApp.start();
	}


	@AfterAll
	public static void stop()
		throws Exception {
		app.close();
	}


	static HttpResponse<String> call(final String method, final String path, final String body, final String... headers)
		throws Exception {
		return app.send(method, "/tenants" + path, body, headers);
	}


	static String[] with(final String[] a, final String[] b) {
		String[] out = new String[a.length + b.length];
		System.arraycopy(a, 0, out, 0, a.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}


	@Test
	public void tenantLifecycle()
		throws Exception {

		HttpResponse<String> r = call("POST", "/", "{\"tid\":\"t1\",\"props\":{\"op.issuer\":\"https://t1.example.com\"}}", with(AUTHZ, JSON));
		assertEquals(201, r.statusCode(), r.body());
		assertEquals("t1", ((JSONObject) JSONValue.parse(r.body())).get("tid"));

		r = call("POST", "/", "{\"props\":{\"op.issuer\":\"https://t2.example.com\"}}", with(AUTHZ, JSON));
		assertEquals(201, r.statusCode(), r.body());
		String tid2 = (String) ((JSONObject) JSONValue.parse(r.body())).get("tid");
		assertNotNull(tid2);

		r = call("GET", "/", null, AUTHZ);
		assertEquals(200, r.statusCode());
		assertEquals(2, ((JSONArray) JSONValue.parse(r.body())).size());

		assertEquals("2", call("GET", "/count", null, AUTHZ).body());

		r = call("GET", "/t1", null, AUTHZ);
		assertEquals(200, r.statusCode());
		assertEquals(Boolean.TRUE, ((JSONObject) JSONValue.parse(r.body())).get("enabled"));

		assertEquals(204, call("PUT", "/t1/props", "{\"op.issuer\":\"https://t1b.example.com\",\"op.x\":\"1\"}", with(AUTHZ, JSON)).statusCode());
		JSONObject props = (JSONObject) JSONValue.parse(call("GET", "/t1/props", null, AUTHZ).body());
		assertEquals("https://t1b.example.com", props.get("op.issuer"));
		assertEquals("1", props.get("op.x"));

		assertEquals("{}", call("GET", "/t1/metadata", null, AUTHZ).body());
		assertEquals(204, call("PUT", "/t1/metadata", "{\"name\":\"One\"}", with(AUTHZ, JSON)).statusCode());
		assertEquals("One", ((JSONObject) JSONValue.parse(call("GET", "/t1/metadata", null, AUTHZ).body())).get("name"));

		assertEquals(204, call("PUT", "/t1/enabled", "false", with(AUTHZ, new String[]{"Content-Type", "text/plain"})).statusCode());
		assertEquals("false", call("GET", "/t1/enabled", null, AUTHZ).body());
		assertEquals(204, call("PUT", "/t1/enabled", "true", with(AUTHZ, new String[]{"Content-Type", "text/plain"})).statusCode());
		assertEquals("true", call("GET", "/t1/enabled", null, AUTHZ).body());

		assertEquals(204, call("DELETE", "/t1", null, AUTHZ).statusCode());
		assertEquals(404, call("GET", "/t1", null, AUTHZ).statusCode());
		assertEquals(204, call("DELETE", "/" + tid2, null, AUTHZ).statusCode());
		assertEquals("0", call("GET", "/count", null, AUTHZ).body());
	}


	@Test
	public void unknownTenant()
		throws Exception {

		assertEquals(404, call("GET", "/unknown", null, AUTHZ).statusCode());
		assertEquals(404, call("GET", "/unknown/props", null, AUTHZ).statusCode());
		assertEquals(404, call("PUT", "/unknown/metadata", "{}", with(AUTHZ, JSON)).statusCode());
		assertEquals(404, call("DELETE", "/unknown", null, AUTHZ).statusCode());
	}


	@Test
	public void missingOrWrongMasterToken()
		throws Exception {

		HttpResponse<String> r = call("GET", "/", null);
		assertEquals(401, r.statusCode());
		assertTrue(r.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Bearer"));

		r = call("GET", "/count", null, "Authorization", "Bearer wrong-token");
		assertEquals(401, r.statusCode());
		assertTrue(r.headers().firstValue("WWW-Authenticate").orElse("").contains("invalid_token"));
	}


	@Test
	public void invalidOrConflictingTenant()
		throws Exception {

		HttpResponse<String> r = call("POST", "/", "{\"tid\":\"c1\",\"props\":{}}", with(AUTHZ, JSON));
		assertEquals(400, r.statusCode());
		assertEquals("invalid_request", ((JSONObject) JSONValue.parse(r.body())).get("error"));

		assertEquals(400, call("POST", "/", "not json", with(AUTHZ, JSON)).statusCode());

		assertEquals(201, call("POST", "/", "{\"tid\":\"c1\",\"props\":{\"op.issuer\":\"https://c1.example.com\"}}", with(AUTHZ, JSON)).statusCode());
		assertEquals(409, call("POST", "/", "{\"tid\":\"c1\",\"props\":{\"op.issuer\":\"https://c2.example.com\"}}", with(AUTHZ, JSON)).statusCode());
		assertEquals(409, call("POST", "/", "{\"tid\":\"c2\",\"props\":{\"op.issuer\":\"https://c1.example.com\"}}", with(AUTHZ, JSON)).statusCode());
		assertEquals(204, call("DELETE", "/c1", null, AUTHZ).statusCode());
	}
}
