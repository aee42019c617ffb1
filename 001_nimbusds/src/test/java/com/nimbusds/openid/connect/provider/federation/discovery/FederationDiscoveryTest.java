package com.nimbusds.openid.connect.provider.federation.discovery;

import static org.junit.jupiter.api.Assertions.*;

import java.net.http.HttpResponse;

import net.minidev.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.openid.connect.provider.WebApp;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityType;

/**
 * The federation signed JWK set and entity configuration of a tenant,
 * through the web application.
 */
public class FederationDiscoveryTest {


	static final String ISSUER = "https://fed-op.example.com";


	static WebApp app;


	static void createTenant(final String tid, final String issuer, final boolean federation)
		throws Exception {

		JSONObject props = new JSONObject();
		props.put("op.issuer", issuer);
		props.put("op.pairwiseSubjects.padLocalSubjectsToLength", "0");
		props.put("op.federation.enable", String.valueOf(federation));
		props.put("op.federation.organizationName", "Fed OP");
		JSONObject tenant = new JSONObject();
		tenant.put("tid", tid);
		tenant.put("props", props);
		assertEquals(201, app.send("POST", "/tenants/", tenant.toJSONString(),
			"Authorization", "Bearer tenants-api-example-token-replace-me", "Content-Type", "application/json").statusCode());
	}


	@BeforeAll
	public static void start()
		throws Exception {

		app = WebApp.start();
		createTenant("fed1", ISSUER, true);
		createTenant("nofed1", "https://nofed-op.example.com", false);
	}


	@AfterAll
	public static void stop()
		throws Exception {
		app.close();
	}


	@Test
	public void entityConfigurationAndSignedJWKSet()
		throws Exception {

		HttpResponse<String> r = app.send("GET", "/.well-known/openid-federation", null, "Tenant-ID", "fed1");
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.headers().firstValue("Content-Type").orElseThrow().startsWith("application/entity-statement+jwt"));
		EntityStatement ec = EntityStatement.parse(r.body());
		assertTrue(ec.isEntityConfiguration());
		assertEquals(ISSUER, ec.getEntityID().getValue());
		ec.verifySignatureOfSelfStatement();
		JSONObject opMetadata = ec.getClaimsSet().getMetadata(EntityType.OPENID_PROVIDER);
		assertEquals(ISSUER, opMetadata.get("issuer"));
		assertEquals("Fed OP", ec.getClaimsSet().getMetadata(EntityType.FEDERATION_ENTITY).get("organization_name"));

		// The signed JWK set is signed with the federation key of the entity configuration
		r = app.send("GET", "/jwks.jwt", null, "Tenant-ID", "fed1");
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.headers().firstValue("Content-Type").orElseThrow().startsWith("application/jwk-set+jwt"));
		SignedJWT jwt = SignedJWT.parse(r.body().trim());
		assertEquals("jwk-set+jwt", jwt.getHeader().getType().toString());
		JWKSet fedKeys = ec.getClaimsSet().getJWKSet();
		assertTrue(jwt.verify(new RSASSAVerifier(fedKeys.getKeyByKeyId(jwt.getHeader().getKeyID()).toRSAKey())));
		assertEquals(ISSUER, jwt.getJWTClaimsSet().getIssuer());
		JWKSet opKeys = JWKSet.parse(jwt.getJWTClaimsSet().toJSONObject());
		assertFalse(opKeys.getKeys().isEmpty());
		assertEquals(opKeys.getKeys().size(), JWKSet.parse(app.send("GET", "/jwks.json", null, "Tenant-ID", "fed1").body()).getKeys().size());
	}


	@Test
	public void federationDisabledOrUnknownTenant()
		throws Exception {

		for (String path: new String[]{"/.well-known/openid-federation", "/jwks.jwt"}) {
			HttpResponse<String> r = app.send("GET", path, null, "Tenant-ID", "nofed1");
			assertEquals(404, r.statusCode(), path);
			assertTrue(r.body().contains("error"), r.body());
		}
		assertEquals(400, app.send("GET", "/.well-known/openid-federation", null, "Tenant-ID", "nosuchtenant").statusCode());
	}
}
