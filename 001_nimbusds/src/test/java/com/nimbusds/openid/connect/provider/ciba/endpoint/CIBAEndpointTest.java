package com.nimbusds.openid.connect.provider.ciba.endpoint;

import static com.nimbusds.openid.connect.provider.TestOP.json;
import static com.nimbusds.openid.connect.provider.TestOP.sha256Hex;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;

import net.minidev.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.ProviderContext;
import com.nimbusds.openid.connect.provider.WebApp;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;

/**
 * The CIBA endpoint with id_token_hint and with a login_hint_token from the
 * STS, the CIBA request queue web API, and the token request with the CIBA
 * grant, through the web application.
 */
public class CIBAEndpointTest {


	static final String ISSUER = "https://ciba.example.com";


	static final String REDIRECT_URI = "https://rp.example.com/cb";


	static final String CIBA_GRANT = "urn:openid:params:grant-type:ciba";


	static final String QUEUE_TOKEN_PROPERTY = "op.ciba.requestQueue.apiAccessTokenSHA256";


	static final String[] QUEUE_API = {"Tenant-ID", "ciba1", "Authorization", "Bearer queue-token", "Content-Type", "application/json"};


	static WebApp app;


	static JSONObject client;


	static HttpResponse<String> post(final String path, final String body, final JSONObject c)
		throws Exception {
		String basic = Base64.getEncoder().encodeToString((c.get("client_id") + ":" + c.get("client_secret")).getBytes(StandardCharsets.UTF_8));
		return app.send("POST", path, body, "Tenant-ID", "ciba1", "Authorization", "Basic " + basic, "Content-Type", "application/x-www-form-urlencoded");
	}


	static JSONObject register(final String grantTypes)
		throws Exception {
		HttpResponse<String> r = app.send("POST", "/clients",
			"{\"redirect_uris\":[\"" + REDIRECT_URI + "\"],\"grant_types\":[" + grantTypes + "],\"response_types\":[\"code\"]" + (grantTypes.contains(CIBA_GRANT) ? ",\"backchannel_token_delivery_mode\":\"poll\"}" : "}"),
			"Tenant-ID", "ciba1", "Authorization", "Bearer reg-token", "Content-Type", "application/json");
		assertEquals(201, r.statusCode(), r.body());
		return json(r);
	}


	@BeforeAll
	public static void start()
		throws Exception {

		System.setProperty(QUEUE_TOKEN_PROPERTY, sha256Hex("queue-token"));
		app = WebApp.start();

		JSONObject props = new JSONObject();
		props.put("op.issuer", ISSUER);
		props.put("op.pairwiseSubjects.padLocalSubjectsToLength", "0");
		props.put("op.reg.apiAccessTokenSHA256", sha256Hex("reg-token"));
		props.put("op.authz.endpoint", ISSUER + "/login");
		props.put("op.authz.apiAccessTokenSHA256", sha256Hex("authz-api-token"));
		props.put("op.ciba.enable", "true");
		props.put("op.sts.loginHintToken.apiAccessTokenSHA256", sha256Hex("sts-token"));
		JSONObject tenant = new JSONObject();
		tenant.put("tid", "ciba1");
		tenant.put("props", props);
		assertEquals(201, app.send("POST", "/tenants/", tenant.toJSONString(),
			"Authorization", "Bearer tenants-api-example-token-replace-me", "Content-Type", "application/json").statusCode());

		client = register("\"authorization_code\",\"" + CIBA_GRANT + "\"");
	}


	@AfterAll
	public static void stop()
		throws Exception {
		app.close();
		System.clearProperty(QUEUE_TOKEN_PROPERTY);
	}


	/**
	 * Signs in the subject with the authorisation session web API and
	 * returns the ID token from the code.
	 */
	static String idToken(final String subject)
		throws Exception {

		String[] api = {"Tenant-ID", "ciba1", "Authorization", "Bearer authz-api-token", "Content-Type", "application/json"};
		String query = "response_type=code&scope=openid&client_id=" + client.get("client_id") + "&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, StandardCharsets.UTF_8);
		JSONObject auth = json(app.send("POST", "/authz-session/v3/", "{\"query\":\"" + query + "\"}", api));
		JSONObject consent = json(app.send("PUT", "/authz-session/v3/" + auth.get("sid"), "{\"sub\":\"" + subject + "\"}", api));
		JSONObject response = json(app.send("PUT", "/authz-session/v3/" + consent.get("sid"), "{\"scope\":[\"openid\"],\"long_lived\":false}", api));
		String code = URI.create((String) ((JSONObject) response.get("parameters")).get("uri")).getQuery().replaceAll(".*code=([^&]*).*", "$1");
		HttpResponse<String> r = post("/token", "grant_type=authorization_code&code=" + code + "&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, StandardCharsets.UTF_8), client);
		assertEquals(200, r.statusCode(), r.body());
		return (String) json(r).get("id_token");
	}


	@Test
	public void idTokenHintRequestThenPendingGrant()
		throws Exception {

		HttpResponse<String> r = post("/ciba", "scope=openid&binding_message=W4SCT&id_token_hint=" + idToken("alice"), client);
		assertEquals(200, r.statusCode(), r.body());
		String authReqID = (String) json(r).get("auth_req_id");
		assertNotNull(authReqID);
		assertEquals(600L, ((Number) json(r).get("expires_in")).longValue());

		r = post("/token", "grant_type=" + URLEncoder.encode(CIBA_GRANT, StandardCharsets.UTF_8) + "&auth_req_id=" + authReqID, client);
		assertEquals(400, r.statusCode(), r.body());
		assertEquals("authorization_pending", json(r).get("error"));

		r = post("/token", "grant_type=" + URLEncoder.encode(CIBA_GRANT, StandardCharsets.UTF_8) + "&auth_req_id=" + authReqID.substring(1) + "x", client);
		assertEquals("invalid_grant", json(r).get("error"), r.body());
	}


	@Test
	public void loginHintTokenFromSTS()
		throws Exception {

		ProviderContext ctx = ProviderContext.from(app.servletContext());
		String sid = ctx.getSubjectSessionStore().add(
			new SubjectSession.Builder(new SubjectAuthentication(new Subject("dave"), Instant.now(), null, null)).context(SessionContext.NIA).build(),
			ctx.getTenantResolver().resolveTenantContext((String) null, "ciba1")).getKey().toString();

		String[] sts = {"Tenant-ID", "ciba1", "Authorization", "Bearer sts-token", "Content-Type", "application/json"};
		HttpResponse<String> r = app.send("POST", "/sts/issuer", "{\"template\":\"login_hint_token\",\"sub_sid\":\"" + sid + "\",\"expires_in\":60}", sts);
		assertEquals(200, r.statusCode(), r.body());
		String loginHintToken = r.body();

		assertEquals(400, app.send("POST", "/sts/issuer", "{\"template\":\"login_hint_token\",\"sub_sid\":\"nosuchsession\",\"expires_in\":60}", sts).statusCode());

		r = post("/ciba", "scope=openid&login_hint_token=" + loginHintToken, client);
		assertEquals(200, r.statusCode(), r.body());
		assertNotNull(json(r).get("auth_req_id"));

		// Single use
		r = post("/ciba", "scope=openid&login_hint_token=" + loginHintToken, client);
		assertEquals(400, r.statusCode());
		assertEquals("Expired login_hint_token", json(r).get("error_description"));
	}


	@Test
	public void rejectedRequests()
		throws Exception {

		// No login hint resolver plug-in
		HttpResponse<String> r = post("/ciba", "scope=openid&login_hint=alice", client);
		assertEquals(400, r.statusCode());
		assertEquals("invalid_request", json(r).get("error"));

		String idToken = idToken("bob");
		r = post("/ciba", "scope=openid&id_token_hint=" + idToken.substring(0, idToken.lastIndexOf('.') + 1) + "AAAA", client);
		assertEquals("Invalid id_token_hint", json(r).get("error_description"), r.body());

		r = post("/ciba", "scope=openid&binding_message=x&id_token_hint=" + idToken, client);
		assertEquals("invalid_binding_message", json(r).get("error"), r.body());

		JSONObject codeOnly = register("\"authorization_code\"");
		r = post("/ciba", "scope=openid&login_hint=alice", codeOnly);
		assertEquals("unauthorized_client", json(r).get("error"), r.body());

		codeOnly.put("client_secret", "wrong");
		assertEquals(401, post("/ciba", "scope=openid&login_hint=alice", codeOnly).statusCode());
	}


	@Test
	public void queuePollThenApprovalGivesTokens()
		throws Exception {

		HttpResponse<String> r = post("/ciba", "scope=openid&binding_message=K9PLM&id_token_hint=" + idToken("erin"), client);
		assertEquals(200, r.statusCode(), r.body());
		String authReqID = (String) json(r).get("auth_req_id");

		String poll = "{\"sub\":\"erin\"}";
		assertEquals(401, app.send("POST", "/ciba-request-queue/poll", poll, "Tenant-ID", "ciba1", "Content-Type", "application/json").statusCode());
		assertEquals(401, app.send("POST", "/ciba-request-queue/poll", poll, "Tenant-ID", "ciba1", "Authorization", "Bearer wrong", "Content-Type", "application/json").statusCode());

		r = app.send("POST", "/ciba-request-queue/poll", poll, QUEUE_API);
		assertEquals(200, r.statusCode(), r.body());
		JSONObject pending = json(r);
		assertEquals("erin", pending.get("sub"));
		assertEquals("K9PLM", ((JSONObject) pending.get("request")).get("binding_message"));
		assertEquals(client.get("client_id"), ((JSONObject) pending.get("client")).get("client_id"));
		assertEquals(204, app.send("POST", "/ciba-request-queue/poll", poll, QUEUE_API).statusCode());

		// The approval must be for the subject of the callback token
		String approval = "{\"callback_token\":\"" + pending.get("callback_token") + "\",\"scope\":[\"openid\"],\"sub\":\"%s\"}";
		r = app.send("POST", "/ciba-request-queue/authorization", approval.formatted("mallory"), QUEUE_API);
		assertEquals(400, r.statusCode(), r.body());
		assertEquals(204, app.send("POST", "/ciba-request-queue/authorization", approval.formatted("erin"), QUEUE_API).statusCode());

		r = post("/token", "grant_type=" + URLEncoder.encode(CIBA_GRANT, StandardCharsets.UTF_8) + "&auth_req_id=" + authReqID, client);
		assertEquals(200, r.statusCode(), r.body());
		assertNotNull(json(r).get("access_token"));
		assertNotNull(json(r).get("id_token"));
	}
}
