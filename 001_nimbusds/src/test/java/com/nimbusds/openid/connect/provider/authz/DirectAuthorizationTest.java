package com.nimbusds.openid.connect.provider.authz;

import static org.junit.jupiter.api.Assertions.*;

import java.net.http.HttpResponse;

import net.minidev.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.nimbusds.openid.connect.provider.TestOP;

/**
 * The direct authorisation web API: tokens for a subject without an
 * end-user session, through the web application.
 */
public class DirectAuthorizationTest {


	static TestOP op;


	static JSONObject client;


	@BeforeAll
	public static void start()
		throws Exception {
		op = TestOP.start("direct");
		client = op.registerClient("\"grant_types\":[\"authorization_code\",\"refresh_token\"]");
	}


	@AfterAll
	public static void stop()
		throws Exception {
		op.app.close();
	}


	@Test
	public void directAuthorization()
		throws Exception {

		HttpResponse<String> r = op.app.send("POST", "/direct-authz/",
			"{\"sub\":\"alice\",\"client_id\":\"" + client.get("client_id") + "\",\"scope\":[\"openid\",\"email\"],\"long_lived\":true,\"refresh_token\":{\"issue\":true}}",
			op.authzAPI);
		assertEquals(200, r.statusCode(), r.body());
		JSONObject tokens = TestOP.json(r);
		assertNotNull(tokens.get("refresh_token"));
		assertFalse(r.body().contains("TokensMetadata"), r.body());

		// The access token is good at the UserInfo endpoint
		r = op.app.send("GET", "/userinfo", null, TestOP.with(op.tenant, "Authorization", "Bearer " + tokens.get("access_token")));
		assertEquals(200, r.statusCode(), r.body());
		assertEquals("alice", TestOP.json(r).get("sub"));
	}


	@Test
	public void invalidRequests()
		throws Exception {

		String body = "{\"sub\":\"alice\",\"client_id\":\"" + client.get("client_id") + "\",\"scope\":[\"openid\"]}";
		assertEquals(401, op.app.send("POST", "/direct-authz/", body, TestOP.with(op.tenant, "Content-Type", "application/json")).statusCode());

		HttpResponse<String> r = op.app.send("POST", "/direct-authz/", body.replace((String) client.get("client_id"), "nosuchclient"), op.authzAPI);
		assertEquals(401, r.statusCode(), r.body());
		assertEquals("invalid_client", TestOP.json(r).get("error"));

		r = op.app.send("POST", "/direct-authz/", body.replace("}", ",\"refresh_token\":{\"issue\":true}}"), op.authzAPI);
		assertEquals(400, r.statusCode(), r.body());

		r = op.app.send("POST", "/direct-authz/", body.replace("\"sub\":\"alice\"", "\"sub_sid\":\"nosuchsession\""), op.authzAPI);
		assertEquals(400, r.statusCode(), r.body());
		assertEquals("invalid_request", TestOP.json(r).get("error"));
	}
}
