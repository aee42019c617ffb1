package com.nimbusds.openid.connect.provider.par;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import net.minidev.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.nimbusds.openid.connect.provider.TestOP;

/**
 * Pushed authorisation requests, and their request_uri used to start an
 * authorisation session, through the web application.
 */
public class PARTest {


	static TestOP op;


	static JSONObject client;


	@BeforeAll
	public static void start()
		throws Exception {
		op = TestOP.start("par");
		client = op.registerClient("\"require_pushed_authorization_requests\":true");
	}


	@AfterAll
	public static void stop()
		throws Exception {
		op.app.close();
	}


	static String startQuery(final String requestURI) {
		return "client_id=" + client.get("client_id") + "&request_uri=" + URLEncoder.encode(requestURI, StandardCharsets.UTF_8);
	}


	@Test
	public void pushedRequestStartsSession()
		throws Exception {

		HttpResponse<String> r = op.app.send("POST", "/par", TestOP.codeQuery(client), op.clientAuth(client));
		assertEquals(201, r.statusCode(), r.body());
		String requestURI = (String) TestOP.json(r).get("request_uri");
		assertTrue(requestURI.startsWith("urn:ietf:params:oauth:request_uri:"), requestURI);
		assertTrue(((Number) TestOP.json(r).get("expires_in")).longValue() > 0);

		r = op.app.send("POST", "/authz-session/v3/", "{\"query\":\"" + startQuery(requestURI) + "\"}", op.authzAPI);
		JSONObject auth = TestOP.json(r);
		assertEquals("auth", auth.get("type"), r.body());
		JSONObject consent = TestOP.json(op.app.send("PUT", "/authz-session/v3/" + auth.get("sid"), "{\"sub\":\"alice\"}", op.authzAPI));
		assertEquals("consent", consent.get("type"), consent.toJSONString());
		r = op.app.send("PUT", "/authz-session/v3/" + consent.get("sid"), "{\"scope\":[\"openid\"],\"long_lived\":false}", op.authzAPI);
		String uri = (String) ((JSONObject) TestOP.json(r).get("parameters")).get("uri");
		assertTrue(uri.startsWith(TestOP.REDIRECT_URI) && uri.contains("code=") && uri.contains("state=s1"), uri);
	}


	@Test
	public void invalidRequests()
		throws Exception {

		// No client authentication
		HttpResponse<String> r = op.app.send("POST", "/par", TestOP.codeQuery(client), TestOP.with(op.tenant, "Content-Type", "application/x-www-form-urlencoded"));
		assertEquals(401, r.statusCode(), r.body());
		assertEquals("invalid_client", TestOP.json(r).get("error"));

		// The client requires PAR
		r = op.app.send("POST", "/authz-session/v3/", "{\"query\":\"" + TestOP.codeQuery(client) + "\"}", op.authzAPI);
		String uri = (String) ((JSONObject) TestOP.json(r).get("parameters")).get("uri");
		assertTrue(uri.contains("error=invalid_request"), r.body());

		// Unknown request_uri
		r = op.app.send("POST", "/authz-session/v3/", "{\"query\":\"" + startQuery("urn:ietf:params:oauth:request_uri:nosuchrequest") + "\"}", op.authzAPI);
		uri = (String) ((JSONObject) TestOP.json(r).get("parameters")).get("uri");
		assertTrue(uri.contains("error=invalid_request_uri"), r.body());
	}
}
