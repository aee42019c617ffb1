package com.nimbusds.openid.connect.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Set;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.ciba.queue.CIBARequestQueue;
import com.nimbusds.openid.connect.provider.ciba.queue.CIBARequestRecipient;
import com.nimbusds.openid.connect.provider.ciba.queue.PendingCIBARequest;
import com.nimbusds.tenants.manager.TID;

/**
 * Records written through to an SQL database and to the DynamoDB stand-in
 * are read back after the web application restarts.
 */
public class PersistenceTest {


	static final String[] TENANTS_AUTHZ = {"Authorization", "Bearer tenants-api-example-token-replace-me", "Content-Type", "application/json"};


	static final String[] KEYS_AUTHZ = {"Tenant-ID", "p1", "Authorization", "Bearer p-token"};


	@AfterEach
	public void reset() {
		System.clearProperty("infinispan.configurationFile");
	}


	static void roundTrip(final String infinispanFile)
		throws Exception {

		System.setProperty("infinispan.configurationFile", infinispanFile);

		String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("p-token".getBytes(StandardCharsets.UTF_8)));
		String tenantJSON = "{\"tid\":\"p1\",\"metadata\":{\"n\":1},\"props\":{\"op.issuer\":\"https://p1.example.com\",\"keyStore.apiAccessTokenSHA256\":\"" + hash + "\"," +
			"\"op.pairwiseSubjects.padLocalSubjectsToLength\":\"0\",\"op.reg.allowOpenRegistration\":\"true\"," +
			"\"op.authz.endpoint\":\"https://p1.example.com/login\",\"op.authz.apiAccessTokenSHA256\":\"" + hash + "\"}}";

		String tenant;
		String keys;
		JSONObject client;

		try (WebApp app = WebApp.start()) {
			assertEquals(201, app.send("POST", "/tenants/", tenantJSON, TENANTS_AUTHZ).statusCode());
			tenant = app.send("GET", "/tenants/p1", null, TENANTS_AUTHZ).body();
			HttpResponse<String> r = app.send("POST", "/keystore/op/generate", "", "Tenant-ID", "p1", "Authorization", "Bearer p-token", "Content-Type", "application/x-www-form-urlencoded");
			assertEquals(201, r.statusCode(), r.body());
			keys = app.send("GET", "/keystore/op", null, KEYS_AUTHZ).body();
			r = app.send("POST", "/clients", "{\"redirect_uris\":[\"https://rp.example.com/cb\"],\"client_name\":\"RP\"}", "Tenant-ID", "p1", "Content-Type", "application/json");
			assertEquals(201, r.statusCode(), r.body());
			client = (JSONObject) JSONValue.parse(r.body());
		}

		try (WebApp app = WebApp.start()) {
			assertEquals(JSONValue.parse(tenant), JSONValue.parse(app.send("GET", "/tenants/p1", null, TENANTS_AUTHZ).body()));
			assertEquals(JSONValue.parse(keys), JSONValue.parse(app.send("GET", "/keystore/op", null, KEYS_AUTHZ).body()));
			assertEquals("1", app.send("GET", "/tenants/count", null, TENANTS_AUTHZ).body());
			HttpResponse<String> r = app.send("GET", "/clients/" + client.get("client_id"), null, "Tenant-ID", "p1", "Authorization", "Bearer " + client.get("registration_access_token"));
			assertEquals(200, r.statusCode(), r.body());
			assertEquals("RP", ((JSONObject) JSONValue.parse(r.body())).get("client_name"));
			assertEquals(1L, ((Number) ((JSONObject) JSONValue.parse(app.send("GET", "/tenants/p1/metadata", null, TENANTS_AUTHZ).body())).get("n")).longValue());
		}
	}


	@Test
	public void sqlDatabase()
		throws Exception {

		FileUtils.deleteDirectory(new File("target/h2"));
		roundTrip("/WEB-INF/infinispan-sql.xml");
	}


	@Test
	public void dynamoDB()
		throws Exception {

		roundTrip("/WEB-INF/infinispan-dynamodb.xml");

		// A pending CIBA request is read back under its tenant's recipient key
		CIBARequestRecipient recipient = new CIBARequestRecipient(new Subject("alice"), 1, new TID("p1"));
		try (WebApp app = WebApp.start()) {
			ProviderContext.from(app.servletContext()).getCacheManager().getCache(CIBARequestQueue.MAP_NAME).put(recipient,
				PendingCIBARequest.parse(JSONObjectUtils.parse("{\"key\":\"a1\",\"hint_type\":\"login_hint\",\"request\":{},\"client\":{},\"iat\":" + Instant.now().getEpochSecond() + ",\"ttl\":600}")));
		}
		try (WebApp app = WebApp.start()) {
			assertEquals(Set.of(recipient), Set.copyOf(ProviderContext.from(app.servletContext()).getCacheManager().getCache(CIBARequestQueue.MAP_NAME).keySet()));
		}
	}
}
