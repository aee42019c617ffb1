package com.nimbusds.openid.connect.provider.authz.compat;

import static org.junit.jupiter.api.Assertions.*;

import java.net.http.HttpResponse;

import net.minidev.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.nimbusds.openid.connect.provider.TestOP;

/**
 * The authorisation session web API V2, the V3 API behind its compatibility
 * filter: final responses become redirects (or 204 for ajax), errors status
 * 220 without the message type.
 */
public class AuthorizationSessionV2FilterTest {


	static TestOP op;


	static JSONObject client;


	@BeforeAll
	public static void start()
		throws Exception {
		op = TestOP.start("v2");
		client = op.registerClient("");
	}


	@AfterAll
	public static void stop()
		throws Exception {
		op.app.close();
	}


	/**
	 * Runs a V2 session up to the consent and submits it.
	 */
	static HttpResponse<String> consent(final String query)
		throws Exception {
		HttpResponse<String> r = op.app.send("POST", "/authz-session/v2/", "{\"query\":\"" + TestOP.codeQuery(client) + "\"}", op.authzAPI);
		assertEquals(200, r.statusCode(), r.body());
		JSONObject auth = TestOP.json(r);
		assertEquals("auth", auth.get("type"));
		JSONObject consent = TestOP.json(op.app.send("PUT", "/authz-session/v2/" + auth.get("sid"), "{\"sub\":\"alice\"}", op.authzAPI));
		assertEquals("consent", consent.get("type"));
		return op.app.send("PUT", "/authz-session/v2/" + consent.get("sid") + query, "{\"scope\":[\"openid\"],\"long_lived\":false}", op.authzAPI);
	}


	@Test
	public void finalResponseIsRedirect()
		throws Exception {

		HttpResponse<String> r = consent("");
		assertEquals(302, r.statusCode(), r.body());
		String location = r.headers().firstValue("Location").orElseThrow();
		assertTrue(location.startsWith(TestOP.REDIRECT_URI + "?"), location);
		assertTrue(location.contains("code="), location);
		assertTrue(location.contains("state=s1"), location);
		assertEquals("", r.body());
		assertTrue(r.headers().firstValue("Subject-Session-ID").isPresent());

		r = consent("?ajax=true");
		assertEquals(204, r.statusCode(), r.body());
		assertTrue(r.headers().firstValue("Location").orElseThrow().contains("code="));
	}


	/**
	 * Multi-byte UTF-8 characters come through a passed and a rewritten
	 * message unchanged.
	 */
	@Test
	public void multiByteCharactersPassUnchanged()
		throws Exception {

		JSONObject named = op.registerClient("\"client_name\":\"Gr\u00fc\u00dfe \u65e5\u672c\"");
		JSONObject auth = TestOP.json(op.app.send("POST", "/authz-session/v2/", "{\"query\":\"" + TestOP.codeQuery(named) + "\"}", op.authzAPI));
		HttpResponse<String> r = op.app.send("PUT", "/authz-session/v2/" + auth.get("sid"), "{\"sub\":\"alice\"}", op.authzAPI);
		assertEquals("Gr\u00fc\u00dfe \u65e5\u672c", ((JSONObject) TestOP.json(r).get("client")).get("name"), r.body());

		r = op.app.send("POST", "/authz-session/v2/", "{\"query\":\"" + TestOP.codeQuery(named).replace("rp.example.com", "other.example.com") + "\",\"data\":{\"note\":\"Gr\u00fc\u00dfe\"}}", op.authzAPI);
		assertEquals(220, r.statusCode(), r.body());
		assertEquals("Gr\u00fc\u00dfe", ((JSONObject) TestOP.json(r).get("data")).get("note"), r.body());
	}


	@Test
	public void errorIsStatus220()
		throws Exception {

		HttpResponse<String> r = op.app.send("POST", "/authz-session/v2/", "{\"query\":\"response_type=code&scope=openid&client_id=nosuchclient\"}", op.authzAPI);
		assertEquals(220, r.statusCode(), r.body());
		JSONObject error = TestOP.json(r);
		assertNull(error.get("type"));
		assertNotNull(error.get("error"));

		// Other statuses pass through
		assertEquals(401, op.app.send("POST", "/authz-session/v2/", "{\"query\":\"response_type=code\"}", op.tenant).statusCode());
	}
}
