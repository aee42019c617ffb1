package com.nimbusds.openid.connect.provider.sts;

import static org.junit.jupiter.api.Assertions.*;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.nimbusds.openid.connect.provider.WebApp;

/**
 * The security token service (STS) endpoint, through the web application:
 * private_key_jwt and JAR issue, its API access tokens and request checks.
 * The login_hint_token template is exercised in CIBAEndpointTest.
 */
public class STSEndpointTest {


	static final String ISSUER = "https://sts.example.com";


	static WebApp app;


	static final String[] STS = {"Tenant-ID", "sts1", "Authorization", "Bearer sts-token", "Content-Type", "application/json"};


	static String sha256Hex(final String s)
		throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
	}


	static JSONObject jwtPart(final String jwt, final int i) {
		return (JSONObject) JSONValue.parse(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[i]), StandardCharsets.UTF_8));
	}


	@BeforeAll
	public static void start()
		throws Exception {

		app = WebApp.start();

		JSONObject props = new JSONObject();
		props.put("op.issuer", ISSUER);
		props.put("op.pairwiseSubjects.padLocalSubjectsToLength", "0");
		props.put("op.sts.privateKeyJWT.apiAccessTokenSHA256", sha256Hex("sts-token"));
		props.put("op.sts.jar.apiAccessTokenSHA256", sha256Hex("sts-token"));
		JSONObject tenant = new JSONObject();
		tenant.put("tid", "sts1");
		tenant.put("props", props);
		assertEquals(201, app.send("POST", "/tenants/", tenant.toJSONString(),
			"Authorization", "Bearer tenants-api-example-token-replace-me", "Content-Type", "application/json").statusCode());
	}


	@AfterAll
	public static void stop()
		throws Exception {
		app.close();
	}


	@Test
	public void privateKeyJWTAndJAR()
		throws Exception {

		HttpResponse<String> r = app.send("POST", "/sts/issuer",
			"{\"template\":\"private_key_jwt\",\"alg\":\"RS256\",\"iss\":\"client-1\",\"aud\":\"https://as.example.com/token\",\"expires_in\":60}", STS);
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.headers().firstValue("Content-Type").orElseThrow().startsWith("application/jwt"));
		JSONObject claims = jwtPart(r.body(), 1);
		assertEquals("client-1", claims.get("iss"));
		assertEquals("client-1", claims.get("sub"));
		assertEquals(60L, ((Number) claims.get("exp")).longValue() - ((Number) claims.get("iat")).longValue());

		// Signed with a key of the OP JWK set
		String kid = (String) jwtPart(r.body(), 0).get("kid");
		JSONArray keys = (JSONArray) ((JSONObject) JSONValue.parse(app.send("GET", "/jwks.json", null, "Tenant-ID", "sts1").body())).get("keys");
		assertTrue(keys.stream().anyMatch(k -> kid.equals(((JSONObject) k).get("kid"))));

		r = app.send("POST", "/sts/issuer",
			"{\"template\":\"JAR\",\"alg\":\"RS256\",\"aud\":\"https://as.example.com\",\"parameters\":{\"client_id\":\"client-2\",\"response_type\":\"code\",\"scope\":\"openid\"}}", STS);
		assertEquals(200, r.statusCode(), r.body());
		claims = jwtPart(r.body(), 1);
		assertEquals("client-2", claims.get("iss"));
		assertEquals("client-2", claims.get("client_id"));
		assertEquals("code", claims.get("response_type"));
	}


	@Test
	public void rejectedRequests()
		throws Exception {

		String pkJWT = "{\"template\":\"private_key_jwt\",\"alg\":\"RS256\",\"iss\":\"client-1\",\"aud\":\"https://as.example.com/token\",\"expires_in\":60}";
		assertEquals(401, app.send("POST", "/sts/issuer", pkJWT, "Tenant-ID", "sts1", "Content-Type", "application/json").statusCode());
		assertEquals(401, app.send("POST", "/sts/issuer", pkJWT, "Tenant-ID", "sts1", "Authorization", "Bearer wrong", "Content-Type", "application/json").statusCode());

		// No token configured for login_hint_token, direct issue not allowed
		assertEquals(403, app.send("POST", "/sts/issuer", "{\"template\":\"login_hint_token\",\"sub_sid\":\"x\",\"expires_in\":60}", STS).statusCode());

		assertEquals(400, app.send("POST", "/sts/issuer", "{\"template\":\"saml\"}", STS).statusCode());
		assertEquals(400, app.send("POST", "/sts/issuer", pkJWT.replace("60", "1"), STS).statusCode());
		assertEquals(400, app.send("POST", "/sts/issuer", pkJWT.replace("RS256", "none"), STS).statusCode());
		assertEquals(400, app.send("POST", "/sts/issuer", pkJWT, "Tenant-ID", "nosuchtenant", "Authorization", "Bearer sts-token", "Content-Type", "application/json").statusCode());
	}
}
