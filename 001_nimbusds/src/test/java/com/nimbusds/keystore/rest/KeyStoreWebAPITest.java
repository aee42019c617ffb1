package com.nimbusds.keystore.rest;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.openid.connect.provider.WebApp;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The key store web API of a tenant, through the web application.
 */
public class KeyStoreWebAPITest {


	static final String[] TENANT = {"Tenant-ID", "ks1", "Authorization", "Bearer ks-token"};


	static final String[] FORM = {"Content-Type", "application/x-www-form-urlencoded"};


	static WebApp app;


	@BeforeAll
	public static void start()
		throws Exception {

		app = WebApp.start();
		String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("ks-token".getBytes(StandardCharsets.UTF_8)));
		HttpResponse<String> r = app.send("POST", "/tenants/",
			"{\"tid\":\"ks1\",\"props\":{\"op.issuer\":\"https://ks1.example.com\",\"keyStore.apiAccessTokenSHA256\":\"" + hash + "\"}}",
			"Authorization", "Bearer tenants-api-example-token-replace-me", "Content-Type", "application/json");
		assertEquals(201, r.statusCode(), r.body());
	}


	@AfterAll
	public static void stop()
		throws Exception {
		app.close();
	}


	static String[] with(final String[] a, final String... b) {
		String[] out = new String[a.length + b.length];
		System.arraycopy(a, 0, out, 0, a.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}


	static JSONArray keys(final String json) {
		return (JSONArray) ((JSONObject) JSONValue.parse(json)).get("keys");
	}


	@Test
	public void generateRotateListAndDelete()
		throws Exception {

		HttpResponse<String> r = app.send("POST", "/keystore/federation/generate", "ec=P-256", with(TENANT, FORM));
		assertEquals(201, r.statusCode(), r.body());
		JSONArray generated = keys(r.body());
		assertFalse(generated.isEmpty());
		for (Object k: generated) {
			assertNull(((JSONObject) k).get("d"), "private key material masked");
		}

		assertEquals(400, app.send("POST", "/keystore/federation/generate", "", with(TENANT, FORM)).statusCode());

		r = app.send("GET", "/keystore/federation", null, TENANT);
		assertEquals(200, r.statusCode(), r.body());
		int before = keys(r.body()).size();

		r = app.send("POST", "/keystore/federation/rotate", "ec=P-256", with(TENANT, FORM));
		assertEquals(200, r.statusCode(), r.body());

		r = app.send("GET", "/keystore/federation", null, TENANT);
		JSONArray after = keys(r.body());
		assertTrue(after.size() > before);

		String revokedKid = null;
		for (Object k: after) {
			if (((JSONObject) k).get("revoked") != null) {
				revokedKid = (String) ((JSONObject) k).get("kid");
			}
		}
		assertNotNull(revokedKid, after.toJSONString());

		r = app.send("GET", "/keystore/federation/history", null, TENANT);
		assertEquals(200, r.statusCode());
		assertFalse(((JSONArray) JSONValue.parse(r.body())).isEmpty());

		String activeKid = (String) ((JSONObject) after.get(0)).get("kid");
		assertEquals(400, app.send("DELETE", "/keystore/federation/" + activeKid, null, TENANT).statusCode());
		assertEquals(204, app.send("DELETE", "/keystore/federation/" + revokedKid, null, TENANT).statusCode());
		assertEquals(404, app.send("DELETE", "/keystore/federation/" + revokedKid, null, TENANT).statusCode());
		assertEquals(after.size() - 1, keys(app.send("GET", "/keystore/federation", null, TENANT).body()).size());
	}


	@Test
	public void errors()
		throws Exception {

		assertEquals(400, app.send("GET", "/keystore/nosuchctx", null, TENANT).statusCode());
		assertEquals(400, app.send("DELETE", "/keystore/op/a%5Cb", null, TENANT).statusCode());
		assertEquals(400, app.send("GET", "/keystore/op", null, "Tenant-ID", "nosuchtenant", "Authorization", "Bearer ks-token").statusCode());
		assertEquals(401, app.send("GET", "/keystore/op", null, "Tenant-ID", "ks1").statusCode());
		assertEquals(401, app.send("GET", "/keystore/op", null, "Tenant-ID", "ks1", "Authorization", "Bearer wrong").statusCode());
	}
}
