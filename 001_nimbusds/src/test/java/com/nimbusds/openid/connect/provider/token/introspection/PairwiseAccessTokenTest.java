package com.nimbusds.openid.connect.provider.token.introspection;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.nimbusds.openid.connect.provider.TestOP;

/**
 * The self-contained access token of a pairwise client with the pairwise
 * subject: encrypted, and introspected and accepted at UserInfo with that
 * subject, through the web application.
 */
public class PairwiseAccessTokenTest {


	static TestOP op;


	@BeforeAll
	public static void start()
		throws Exception {
		op = TestOP.start("pairwise");
	}


	@AfterAll
	public static void stop()
		throws Exception {
		op.app.close();
	}


	@Test
	public void encryptedAccessTokenWithPairwiseSubject()
		throws Exception {

		JSONObject client = op.registerClient("\"subject_type\":\"pairwise\"");
		JSONObject auth = TestOP.json(op.app.send("POST", "/authz-session/v3/", "{\"query\":\"" + TestOP.codeQuery(client) + "\"}", op.authzAPI));
		JSONObject consent = TestOP.json(op.app.send("PUT", "/authz-session/v3/" + auth.get("sid"), "{\"sub\":\"alice\"}", op.authzAPI));
		JSONObject response = TestOP.json(op.app.send("PUT", "/authz-session/v3/" + consent.get("sid"),
			"{\"scope\":[\"openid\"],\"long_lived\":false,\"access_token\":{\"sub_type\":\"PAIRWISE\"}}", op.authzAPI));
		String code = URI.create((String) ((JSONObject) response.get("parameters")).get("uri")).getQuery().replaceAll(".*code=([^&]*).*", "$1");
		JSONObject tokens = TestOP.json(op.app.send("POST", "/token",
			"grant_type=authorization_code&code=" + code + "&redirect_uri=" + URLEncoder.encode(TestOP.REDIRECT_URI, StandardCharsets.UTF_8), op.clientAuth(client)));

		String accessToken = (String) tokens.get("access_token");
		assertEquals(5, accessToken.split("\\.", -1).length, "not a JWE: " + accessToken);
		String pairwiseSubject = (String) ((JSONObject) JSONValue.parse(Base64.getUrlDecoder().decode(((String) tokens.get("id_token")).split("\\.")[1]))).get("sub");
		assertNotEquals("alice", pairwiseSubject);

		JSONObject introspection = TestOP.json(op.app.send("POST", "/token/introspect", "token=" + accessToken, op.clientAuth(client)));
		assertEquals(Boolean.TRUE, introspection.get("active"), introspection.toJSONString());
		assertEquals(pairwiseSubject, introspection.get("sub"));

		assertEquals(pairwiseSubject, TestOP.json(op.app.send("GET", "/userinfo", null, TestOP.with(op.tenant, "Authorization", "Bearer " + accessToken))).get("sub"));
	}
}
