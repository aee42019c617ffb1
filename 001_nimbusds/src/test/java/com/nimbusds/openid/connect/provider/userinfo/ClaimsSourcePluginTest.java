package com.nimbusds.openid.connect.provider.userinfo;

import static com.nimbusds.openid.connect.provider.TestOP.json;
import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.TestOP;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSourceRequestContext;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import net.minidev.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A claims source plug-in of a third party, registered for the service
 * loader in the test resources: UserInfo releases the consented claims in
 * the consented locales, with the consent's claims data and preset claims.
 */
public class ClaimsSourcePluginTest {


	static final AtomicReference<JSONObject> claimsData = new AtomicReference<>();


	static TestOP op;


	/**
	 * Knows alice only; her name in German for the locale de.
	 */
	public static class ClaimsSource extends TestOP.Plugin implements AdvancedClaimsSource {


		@Override
		public Set<String> supportedClaims() {
			return Set.of("name", "family_name", "email");
		}


		@Override
		public UserInfo getClaims(final Subject subject, final Set<String> claims, final List<LangTag> claimsLocales, final ClaimsSourceRequestContext requestContext)
			throws Exception {
			claimsData.set(requestContext.getClaimsData());
			if (! "alice".equals(subject.getValue())) {
				return null;
			}
			boolean de = claimsLocales != null && claimsLocales.contains(LangTag.parse("de"));
			Map<String,String> values = Map.of("name", de ? "Alice Müller" : "Alice Miller", "family_name", "Miller", "email", "alice@example.com");
			UserInfo userInfo = new UserInfo(subject);
			claims.forEach(name -> userInfo.setClaim(name, values.get(name)));
			return userInfo;
		}
	}


	@BeforeAll
	public static void start()
		throws Exception {
		op = TestOP.start(ClaimsSourcePluginTest.class, "claims");
	}


	@AfterAll
	public static void stop()
		throws Exception {
		op.app.close();
	}


	static JSONObject userInfo(final String subject, final String consent)
		throws Exception {
		JSONObject client = op.registerClient("");
		String query = TestOP.codeQuery(client).replace("scope=openid", "scope=openid%20email%20profile&claims_locales=de");
		String accessToken = (String) op.tokens(client, op.authorize(query, subject, consent)).get("access_token");
		return json(op.app.send("GET", "/userinfo", null, TestOP.with(op.tenant, "Authorization", "Bearer " + accessToken)));
	}


	@Test
	public void consentedClaims()
		throws Exception {

		JSONObject userInfo = userInfo("alice", "{\"scope\":[\"openid\",\"email\",\"profile\"],\"claims\":[\"email\",\"name\"]," +
			"\"claims_data\":{\"tx\":\"t1\"},\"preset_claims\":{\"userinfo\":{\"member\":\"gold\"}},\"long_lived\":false}");

		assertEquals(Set.of("sub", "email", "name", "member"), userInfo.keySet(), userInfo.toJSONString());
		assertEquals("Alice Müller", userInfo.get("name"));
		assertEquals("gold", userInfo.get("member"));
		assertEquals("t1", claimsData.get().get("tx"));

		userInfo = userInfo("bob", "{\"scope\":[\"openid\",\"email\",\"profile\"],\"claims\":[\"email\",\"name\"],\"long_lived\":false}");
		assertEquals(Set.of("sub"), userInfo.keySet(), userInfo.toJSONString());
	}
}
