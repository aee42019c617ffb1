package com.nimbusds.openid.connect.provider.events;

import static com.nimbusds.openid.connect.provider.TestOP.json;
import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.openid.connect.provider.TestOP;
import com.nimbusds.openid.connect.provider.spi.clientauth.CertificateVerification;
import com.nimbusds.openid.connect.provider.spi.clientauth.PrivateKeyJWTCertificateVerifier;
import com.nimbusds.openid.connect.provider.spi.clientauth.PrivateKeyJWTContext;
import com.nimbusds.openid.connect.provider.spi.events.AccessTokenIssueEvent;
import com.nimbusds.openid.connect.provider.spi.events.AccessTokenIssueEventListener;
import com.nimbusds.openid.connect.provider.spi.events.EventContext;
import com.nimbusds.openid.connect.provider.spi.events.IDTokenIssueEvent;
import com.nimbusds.openid.connect.provider.spi.events.IDTokenIssueEventListener;
import com.nimbusds.openid.connect.provider.spi.events.SubjectAuthAndConsentEvent;
import com.nimbusds.openid.connect.provider.spi.events.SubjectAuthAndConsentEventListener;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minidev.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Event listener plug-ins of a third party, registered for the service
 * loader in the test resources: the ID token, access token and
 * authentication and consent events of a web code flow reach them; the
 * certificate verifier plug-in is shut down on stop.
 */
public class EventListenerPluginTest {


	static final List<Object> events = new CopyOnWriteArrayList<>();


	static TestOP op;


	/**
	 * Records the events.
	 */
	public static class Listener extends TestOP.Plugin implements IDTokenIssueEventListener, AccessTokenIssueEventListener, SubjectAuthAndConsentEventListener {


		@Override
		public void idTokenIssued(final IDTokenIssueEvent event, final EventContext eventContext) {
			events.add(event);
		}


		@Override
		public void accessTokenIssued(final AccessTokenIssueEvent event, final EventContext eventContext) {
			events.add(event);
		}


		@Override
		public void subjectAuthenticatedAndConsented(final SubjectAuthAndConsentEvent event, final EventContext eventContext) {
			events.add(event);
		}
	}


	/**
	 * Certificate verifier plug-in requiring no certificate.
	 */
	public static class CertificateVerifier extends TestOP.Plugin implements PrivateKeyJWTCertificateVerifier {


		@Override
		public Optional<CertificateVerification> checkCertificateRequirement(final PrivateKeyJWTContext context) {
			return Optional.empty();
		}
	}


	@BeforeAll
	public static void start()
		throws Exception {
		op = TestOP.start(EventListenerPluginTest.class, "events");
	}


	@AfterAll
	public static void stop()
		throws Exception {
		op.app.close();
		assertTrue(TestOP.Plugin.SHUT_DOWN.contains(CertificateVerifier.class));
	}


	@Test
	public void eventsOfWebCodeFlow()
		throws Exception {

		JSONObject client = op.registerClient("");
		JSONObject response = op.authorize(TestOP.codeQuery(client), "alice",
			"{\"scope\":[\"openid\"],\"claims\":[\"email\"],\"data\":{\"level\":\"gold\"},\"long_lived\":false}");

		assertEquals(1, events.size(), events.toString());
		assertEquals(client.get("client_id"), ((IDTokenIssueEvent) events.get(0)).getJWTClaimsSet().getAudience().get(0));

		op.tokens(client, response);

		assertEquals(3, events.size(), events.toString());
		AccessTokenIssueEvent atEvent = (AccessTokenIssueEvent) events.get(1);
		assertEquals("alice", atEvent.getJWTClaimsSet().getSubject());
		assertEquals(client.get("client_id"), atEvent.getJWTClaimsSet().getClaim("client_id"));

		SubjectAuthAndConsentEvent consentEvent = (SubjectAuthAndConsentEvent) events.get(2);
		assertEquals("alice", consentEvent.getSubject().getValue());
		assertTrue(consentEvent.getClaims().contains("email"), consentEvent.getClaims().toString());
		assertEquals("gold", consentEvent.getAuthorizationData().get("level"));
		assertEquals("alice", consentEvent.getSubjectSession().getSubject().getValue());
	}
}
