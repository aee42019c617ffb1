package com.nimbusds.openid.connect.provider.wsb;

import static com.nimbusds.openid.connect.provider.TestOP.json;
import static com.nimbusds.openid.connect.provider.TestOP.sha256Hex;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.nimbusds.openid.connect.provider.WebApp;

/**
 * Web session bootstrap: the ID token with the wsb claim, its token
 * exchange for a bootstrap access token, the bootstrap endpoint setting the
 * session cookie; and the device secret of native SSO from the code grant.
 * The client is a native app, whose ID tokens are created at the token
 * endpoint.
 */
public class WebSessionBootstrapEndpointTest {


	static final String ISSUER = "https://wsb.example.com";


	static final String REDIRECT_URI = "com.example.app:/cb";


	static final String TOKEN_EXCHANGE = URLEncoder.encode("urn:ietf:params:oauth:grant-type:token-exchange", StandardCharsets.UTF_8);


	static final String ID_TOKEN_TYPE = URLEncoder.encode("urn:ietf:params:oauth:token-type:id_token", StandardCharsets.UTF_8);


	static WebApp app;


	static JSONObject client;


	static JSONObject claims(final String jwt) {
		return (JSONObject) JSONValue.parse(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8));
	}


	static HttpResponse<String> token(final String body)
		throws Exception {
		String basic = Base64.getEncoder().encodeToString((client.get("client_id") + ":" + client.get("client_secret")).getBytes(StandardCharsets.UTF_8));
		return app.send("POST", "/token", body, "Tenant-ID", "wsb1", "Authorization", "Basic " + basic, "Content-Type", "application/x-www-form-urlencoded");
	}


	static HttpResponse<String> bootstrap(final String... headers)
		throws Exception {
		String[] h = new String[headers.length + 2];
		h[0] = "Tenant-ID";
		h[1] = "wsb1";
		System.arraycopy(headers, 0, h, 2, headers.length);
		return app.send("POST", "/web-session-bootstrap/rest/v1/", "", h);
	}


	@BeforeAll
	public static void start()
		throws Exception {

		app = WebApp.start();

		JSONObject props = new JSONObject();
		props.put("op.issuer", ISSUER);
		props.put("op.pairwiseSubjects.padLocalSubjectsToLength", "0");
		props.put("op.reg.apiAccessTokenSHA256", sha256Hex("reg-token"));
		props.put("op.authz.endpoint", ISSUER + "/login");
		props.put("op.authz.apiAccessTokenSHA256", sha256Hex("authz-api-token"));
		props.put("op.webSessionBootstrap.enable", "true");
		props.put("op.webSessionBootstrap.cookie.name", "wsb_sid");
		props.put("op.sso.nativeClientGroup.enable", "true");
		JSONObject tenant = new JSONObject();
		tenant.put("tid", "wsb1");
		tenant.put("props", props);
		assertEquals(201, app.send("POST", "/tenants/", tenant.toJSONString(),
			"Authorization", "Bearer tenants-api-example-token-replace-me", "Content-Type", "application/json").statusCode());

		HttpResponse<String> r = app.send("POST", "/clients",
			"{\"redirect_uris\":[\"" + REDIRECT_URI + "\"],\"grant_types\":[\"authorization_code\",\"urn:ietf:params:oauth:grant-type:token-exchange\"],\"response_types\":[\"code\"],\"application_type\":\"native\",\"scope\":\"openid web_session_bootstrap device_sso\"}",
			"Tenant-ID", "wsb1", "Authorization", "Bearer reg-token", "Content-Type", "application/json");
		assertEquals(201, r.statusCode(), r.body());
		client = json(r);
	}


	@AfterAll
	public static void stop()
		throws Exception {
		app.close();
	}


	/**
	 * Signs in the subject with the authorisation session web API for
	 * the scope and returns the token response for the code.
	 */
	static JSONObject signIn(final String subject, final String scope)
		throws Exception {

		String[] api = {"Tenant-ID", "wsb1", "Authorization", "Bearer authz-api-token", "Content-Type", "application/json"};
		String query = "response_type=code&scope=" + URLEncoder.encode(scope, StandardCharsets.UTF_8) + "&client_id=" + client.get("client_id") +
			"&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, StandardCharsets.UTF_8);
		JSONObject auth = json(app.send("POST", "/authz-session/v3/", "{\"query\":\"" + query + "\"}", api));
		JSONObject consent = json(app.send("PUT", "/authz-session/v3/" + auth.get("sid"), "{\"sub\":\"" + subject + "\"}", api));
		String scopeArray = "[\"" + String.join("\",\"", scope.split(" ")) + "\"]";
		HttpResponse<String> r = app.send("PUT", "/authz-session/v3/" + consent.get("sid"), "{\"scope\":" + scopeArray + ",\"long_lived\":false}", api);
		JSONObject response = json(r);
		assertEquals("response", response.get("type"), r.body());
		String code = URI.create((String) ((JSONObject) response.get("parameters")).get("uri")).getQuery().replaceAll(".*code=([^&]*).*", "$1");
		r = token("grant_type=authorization_code&code=" + code + "&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, StandardCharsets.UTF_8));
		assertEquals(200, r.statusCode(), r.body());
		return json(r);
	}


	@Test
	public void bootstrapWebSession()
		throws Exception {

		String idToken = (String) signIn("alice", "openid web_session_bootstrap").get("id_token");
		assertEquals(Boolean.TRUE, claims(idToken).get("wsb"));

		HttpResponse<String> r = token("grant_type=" + TOKEN_EXCHANGE + "&subject_token=" + idToken + "&subject_token_type=" + ID_TOKEN_TYPE + "&scope=web_session_bootstrap");
		assertEquals(200, r.statusCode(), r.body());
		assertFalse(r.body().contains("TokensMetadata"), r.body());
		assertEquals("urn:ietf:params:oauth:token-type:access_token", json(r).get("issued_token_type"));
		String accessToken = (String) json(r).get("access_token");

		r = bootstrap("Authorization", "Bearer " + accessToken);
		assertEquals(204, r.statusCode(), r.body());
		String cookie = r.headers().firstValue("Set-Cookie").orElseThrow();
		assertTrue(cookie.startsWith("wsb_sid="), cookie);

		// Single use
		assertEquals(401, bootstrap("Authorization", "Bearer " + accessToken).statusCode());

		// The current session belongs to the token subject: no new cookie
		r = token("grant_type=" + TOKEN_EXCHANGE + "&subject_token=" + idToken + "&subject_token_type=" + ID_TOKEN_TYPE + "&scope=web_session_bootstrap");
		r = bootstrap("Authorization", "Bearer " + json(r).get("access_token"), "Cookie", cookie.split(";")[0]);
		assertEquals(204, r.statusCode(), r.body());
		assertTrue(r.headers().firstValue("Set-Cookie").isEmpty());
	}


	@Test
	public void rejectedRequests()
		throws Exception {

		HttpResponse<String> missing = bootstrap();
		assertEquals(401, missing.statusCode(), missing.body());
		assertEquals(401, bootstrap("Authorization", "Bearer nosuchtoken").statusCode());

		// An ID token without the wsb claim
		JSONObject tokens = signIn("bob", "openid");
		assertNull(claims((String) tokens.get("id_token")).get("wsb"));
		HttpResponse<String> r = token("grant_type=" + TOKEN_EXCHANGE + "&subject_token=" + tokens.get("id_token") + "&subject_token_type=" + ID_TOKEN_TYPE + "&scope=web_session_bootstrap");
		assertEquals(400, r.statusCode(), r.body());
		assertEquals("invalid_grant", json(r).get("error"));

		// An access token without the bootstrap scope
		r = bootstrap("Authorization", "Bearer " + tokens.get("access_token"));
		assertTrue(r.statusCode() == 401 || r.statusCode() == 403, r.statusCode() + " " + r.body());
	}


	@Test
	public void nativeSSODeviceSecret()
		throws Exception {

		JSONObject tokens = signIn("carol", "openid device_sso");
		assertNotNull(tokens.get("device_secret"), tokens.toJSONString());
		assertNotNull(claims((String) tokens.get("id_token")).get("ds_hash"));
		assertNotNull(claims((String) tokens.get("id_token")).get("sid"));
	}
}
