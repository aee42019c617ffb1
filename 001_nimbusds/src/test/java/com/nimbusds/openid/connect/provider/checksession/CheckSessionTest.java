package com.nimbusds.openid.connect.provider.checksession;

import static org.junit.jupiter.api.Assertions.*;

import java.net.http.HttpResponse;

import net.minidev.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.nimbusds.openid.connect.provider.TestOP;

/**
 * The check session backend: tells whether a subject session is still
 * there, through the web application.
 */
public class CheckSessionTest {


	static TestOP op;


	@BeforeAll
	public static void start()
		throws Exception {
		op = TestOP.start("cs", "op.checkSession.iframe", "https://cs.example.com/check-session.html");
	}


	@AfterAll
	public static void stop()
		throws Exception {
		op.app.close();
	}


	HttpResponse<String> check(final String body)
		throws Exception {
		return op.app.send("POST", "/check-session/", body, TestOP.with(op.tenant, "Content-Type", "application/x-www-form-urlencoded"));
	}


	@Test
	public void checkSession()
		throws Exception {

		JSONObject response = op.authorize(op.registerClient(""), "alice");
		String sid = (String) response.get("sub_sid");
		assertNotNull(sid);
		assertTrue(((JSONObject) response.get("parameters")).get("uri").toString().contains("session_state="), response.toJSONString());

		HttpResponse<String> r = check("sid=" + sid);
		assertEquals(200, r.statusCode(), r.body());
		assertEquals("unchanged", r.body());

		assertEquals("changed", check("sid=nosuchsession").body());
		assertEquals(400, check("other=1").statusCode());
		assertEquals(400, op.app.send("POST", "/check-session/", "sid=" + sid, "Tenant-ID", "nosuchtenant", "Content-Type", "application/x-www-form-urlencoded").statusCode());
	}
}
