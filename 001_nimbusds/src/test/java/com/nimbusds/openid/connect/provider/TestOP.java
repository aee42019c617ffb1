package com.nimbusds.openid.connect.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.openid.connect.provider.spi.InitContext;
import com.nimbusds.openid.connect.provider.spi.Lifecycle;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * A tenant of the web application for the endpoint tests outside this
 * package: created with the authorisation session web API enabled, and its
 * client registration and authorisation sessions.
 */
public final class TestOP {


	public static final String API_TOKEN = "api-token";


	public static final String REDIRECT_URI = "https://rp.example.com/cb";


	public final WebApp app;


	public final String tid;


	public final String[] tenant;


	public final String[] authzAPI;


	private TestOP(final WebApp app, final String tid) {
		this.app = app;
		this.tid = tid;
		tenant = new String[]{"Tenant-ID", tid};
		authzAPI = with(tenant, "Authorization", "Bearer " + API_TOKEN, "Content-Type", "application/json");
	}


	/**
	 * Starts the web application with a tenant, its issuer
	 * https://{tid}.example.com, and the extra properties given in pairs.
	 */
	public static TestOP start(final String tid, final String... props)
		throws Exception {

		WebApp app = WebApp.start();
		JSONObject p = new JSONObject();
		p.put("op.issuer", "https://" + tid + ".example.com");
		p.put("op.pairwiseSubjects.padLocalSubjectsToLength", "0");
		p.put("op.reg.allowOpenRegistration", "true");
		p.put("op.authz.endpoint", "https://" + tid + ".example.com/login");
		p.put("op.authz.apiAccessTokenSHA256", sha256Hex(API_TOKEN));
		for (int i = 0; i < props.length; i += 2) {
			p.put(props[i], props[i + 1]);
		}
		JSONObject tenant = new JSONObject();
		tenant.put("tid", tid);
		tenant.put("props", p);
		HttpResponse<String> r = app.send("POST", "/tenants/", tenant.toJSONString(),
			"Authorization", "Bearer tenants-api-example-token-replace-me", "Content-Type", "application/json");
		assertEquals(201, r.statusCode(), r.body());
		return new TestOP(app, tid);
	}


	/**
	 * Starts the web application as {@link #start(String, String...)}
	 * does, with the test plug-ins nested in the specified test class
	 * enabled.
	 */
	public static TestOP start(final Class<?> pluginsOf, final String tid, final String... props)
		throws Exception {

		System.setProperty(Plugin.ENABLE, pluginsOf.getName() + "$");
		try {
			return start(tid, props);
		} finally {
			System.clearProperty(Plugin.ENABLE);
		}
	}


	/**
	 * A plug-in of a third party that a test carries, registered for the
	 * service loader in the test resources: enabled only at a start for
	 * the test class it is nested in; notes its shutdown.
	 */
	public abstract static class Plugin implements Lifecycle {


		static final String ENABLE = "test.plugins.enabled";


		/**
		 * The classes of the plug-ins shut down.
		 */
		public static final Set<Class<?>> SHUT_DOWN = ConcurrentHashMap.newKeySet();


		private boolean enabled;


		@Override
		public void init(final InitContext initContext) {
			enabled = getClass().getName().startsWith(System.getProperty(ENABLE, "-"));
		}


		@Override
		public boolean isEnabled() {
			return enabled;
		}


		@Override
		public void shutdown() {
			SHUT_DOWN.add(getClass());
		}
	}


	public static String sha256Hex(final String s)
		throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
	}


	public static JSONObject json(final HttpResponse<String> r) {
		return (JSONObject) JSONValue.parse(r.body());
	}


	public static String[] with(final String[] a, final String... b) {
		String[] out = new String[a.length + b.length];
		System.arraycopy(a, 0, out, 0, a.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}


	/**
	 * Registers a client with the specified metadata JSON members (without
	 * braces) besides the redirection URI.
	 */
	public JSONObject registerClient(final String members)
		throws Exception {
		HttpResponse<String> r = app.send("POST", "/clients",
			"{\"redirect_uris\":[\"" + REDIRECT_URI + "\"]" + (members.isEmpty() ? "" : "," + members) + "}",
			with(tenant, "Content-Type", "application/json"));
		assertEquals(201, r.statusCode(), r.body());
		return json(r);
	}


	/**
	 * The headers of a form request with client_secret_basic.
	 */
	public String[] clientAuth(final JSONObject client) {
		String basic = Base64.getEncoder().encodeToString((client.get("client_id") + ":" + client.get("client_secret")).getBytes(StandardCharsets.UTF_8));
		return with(tenant, "Authorization", "Basic " + basic, "Content-Type", "application/x-www-form-urlencoded");
	}


	/**
	 * The query of a code request of the client.
	 */
	public static String codeQuery(final JSONObject client) {
		return "response_type=code&scope=openid&state=s1&nonce=n1&client_id=" + client.get("client_id") +
			"&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, StandardCharsets.UTF_8);
	}


	/**
	 * Runs an authorisation session of the V3 API for the subject to
	 * the end and returns the final response message, with the subject
	 * session ID of the consent prompt in its "sub_sid".
	 */
	public JSONObject authorize(final JSONObject client, final String subject)
		throws Exception {
		return authorize(codeQuery(client), subject, "{\"scope\":[\"openid\"],\"long_lived\":false}");
	}


	/**
	 * Runs an authorisation session of the V3 API with the query for the
	 * subject, with the consent, as {@link #authorize(JSONObject, String)}
	 * does.
	 */
	public JSONObject authorize(final String query, final String subject, final String consent)
		throws Exception {
		HttpResponse<String> r = app.send("POST", "/authz-session/v3/", "{\"query\":\"" + query + "\"}", authzAPI);
		JSONObject auth = json(r);
		assertEquals("auth", auth.get("type"), r.body());
		JSONObject consentPrompt = json(app.send("PUT", "/authz-session/v3/" + auth.get("sid"), "{\"sub\":\"" + subject + "\"}", authzAPI));
		assertEquals("consent", consentPrompt.get("type"), consentPrompt.toJSONString());
		r = app.send("PUT", "/authz-session/v3/" + consentPrompt.get("sid"), consent, authzAPI);
		JSONObject response = json(r);
		assertEquals("response", response.get("type"), r.body());
		response.put("sub_sid", ((JSONObject) consentPrompt.get("sub_session")).get("sid"));
		return response;
	}


	/**
	 * Exchanges the code of a final response message for tokens at the
	 * token endpoint and returns the token response.
	 */
	public JSONObject tokens(final JSONObject client, final JSONObject response)
		throws Exception {
		String code = URI.create((String) ((JSONObject) response.get("parameters")).get("uri")).getQuery().replaceAll(".*code=([^&]*).*", "$1");
		HttpResponse<String> r = app.send("POST", "/token",
			"grant_type=authorization_code&code=" + code + "&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, StandardCharsets.UTF_8), clientAuth(client));
		assertEquals(200, r.statusCode(), r.body());
		return json(r);
	}
}
