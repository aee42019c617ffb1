package com.nimbusds.openid.connect.provider.logout.endpoint;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import net.minidev.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.openid.connect.provider.TestOP;

/**
 * The logout session web API, with the back-channel logout token sent to
 * the relying party, through the web application.
 */
public class LogoutSessionTest {


	static final String LOGOUT_URI = "https://rp.example.com/logged-out";


	static TestOP op;


	static HttpServer rp;


	static final BlockingQueue<String> received = new ArrayBlockingQueue<>(10);


	static JSONObject client;


	static String[] logoutAPI;


	@BeforeAll
	public static void start()
		throws Exception {

		rp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		rp.createContext("/bcl", exchange -> {
			received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		rp.start();

		op = TestOP.start("logout",
			"op.logout.endpoint", "https://logout.example.com/logout",
			"op.logout.apiAccessTokenSHA256", TestOP.sha256Hex("logout-api-token"),
			"op.reg.allowNonTLSLogoutURIsForTest", "true");
		logoutAPI = TestOP.with(op.tenant, "Authorization", "Bearer logout-api-token", "Content-Type", "application/json");
		client = op.registerClient(
			"\"post_logout_redirect_uris\":[\"" + LOGOUT_URI + "\"]," +
			"\"backchannel_logout_uri\":\"http://127.0.0.1:" + rp.getAddress().getPort() + "/bcl\"," +
			"\"backchannel_logout_session_required\":true");
	}


	@AfterAll
	public static void stop()
		throws Exception {
		op.app.close();
		rp.stop(0);
	}


	static HttpResponse<String> startLogout(final String query, final String sid)
		throws Exception {
		return op.app.send("POST", "/logout-session/", "{\"query\":\"" + query + "\"" + (sid != null ? ",\"sub_sid\":\"" + sid + "\"" : "") + "}", logoutAPI);
	}


	@Test
	public void logoutWithBackChannelLogoutToken()
		throws Exception {

		String sid = (String) op.authorize(client, "alice").get("sub_sid");
		String query = "client_id=" + client.get("client_id") + "&state=ls1&post_logout_redirect_uri=" + URLEncoder.encode(LOGOUT_URI, StandardCharsets.UTF_8);

		HttpResponse<String> r = startLogout(query, sid);
		assertEquals(200, r.statusCode(), r.body());
		assertEquals("confirm", TestOP.json(r).get("type"), r.body());

		r = op.app.send("PUT", "/logout-session/" + sid, "{\"confirm_logout\":true}", logoutAPI);
		JSONObject end = TestOP.json(r);
		assertEquals("end", end.get("type"), r.body());
		assertTrue(end.toJSONString().contains("state=ls1"), r.body());

		// The logout token, a signed JWT, POSTed to the relying party
		String form = received.poll(20, TimeUnit.SECONDS);
		assertNotNull(form, "no logout token received");
		assertTrue(form.startsWith("logout_token="), form);
		SignedJWT logoutToken = SignedJWT.parse(java.net.URLDecoder.decode(form.substring(13), StandardCharsets.UTF_8));
		JWK jwk = JWKSet.parse(op.app.send("GET", "/jwks.json", null, op.tenant).body()).getKeyByKeyId(logoutToken.getHeader().getKeyID());
		assertTrue(logoutToken.verify(jwk instanceof RSAKey ? new RSASSAVerifier((RSAKey) jwk) : new ECDSAVerifier((ECKey) jwk)));
		JWTClaimsSet claims = logoutToken.getJWTClaimsSet();
		assertEquals("https://logout.example.com", claims.getIssuer());
		assertEquals(client.get("client_id"), claims.getAudience().get(0));
		assertNotNull(claims.getStringClaim("sid"));
		assertEquals(Map.of(), claims.getJSONObjectClaim("events").get("http://schemas.openid.net/event/backchannel-logout"));

		// The session is gone
		assertEquals("end", TestOP.json(startLogout("", sid)).get("type"));
		assertEquals("error", TestOP.json(op.app.send("PUT", "/logout-session/" + sid, "{\"confirm_logout\":true}", logoutAPI)).get("type"));
	}


	@Test
	public void invalidRequests()
		throws Exception {

		assertEquals(401, op.app.send("POST", "/logout-session/", "{\"query\":\"\"}", TestOP.with(op.tenant, "Content-Type", "application/json")).statusCode());
		assertEquals(400, op.app.send("POST", "/logout-session/", "{}", logoutAPI).statusCode());

		assertEquals("error", TestOP.json(startLogout("client_id=nosuchclient", null)).get("type"));
		assertEquals("error", TestOP.json(startLogout("post_logout_redirect_uri=" + URLEncoder.encode(LOGOUT_URI, StandardCharsets.UTF_8), null)).get("type"));
		assertEquals("error", TestOP.json(startLogout("client_id=" + client.get("client_id") + "&post_logout_redirect_uri=https%3A%2F%2Fother.example.com", null)).get("type"));

		// Declining keeps the session
		String sid = (String) op.authorize(client, "bob").get("sub_sid");
		assertEquals("confirm", TestOP.json(startLogout("", sid)).get("type"));
		JSONObject end = TestOP.json(op.app.send("PUT", "/logout-session/" + sid, "{\"confirm_logout\":false}", logoutAPI));
		assertEquals("end", end.get("type"));
		assertEquals("confirm", TestOP.json(startLogout("", sid)).get("type"));
	}
}
