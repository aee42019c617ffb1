package com.nimbusds.openid.connect.provider;

import static org.junit.jupiter.api.Assertions.*;

import org.infinispan.manager.EmbeddedCacheManager;
import org.infinispan.lifecycle.ComponentStatus;
import org.junit.jupiter.api.Test;

/**
 * The web application starts with its shipped settings.
 */
public class StartTest {


	@Test
	public void startsWithListenersAndStopsCacheManager()
		throws Exception {

		System.setProperty("op_start_test", "restored");

		EmbeddedCacheManager cacheManager;

		try (WebApp app = WebApp.start()) {

			assertEquals("restored", System.getProperty("op.start.test"));

			cacheManager = (EmbeddedCacheManager) app.servletContext().getAttribute(EmbeddedCacheManager.class.getName());
			assertEquals(ComponentStatus.RUNNING, cacheManager.getStatus());
			assertTrue(cacheManager.getCacheNames().contains("tenantRegistry.tenants"));

			assertTrue(app.send("GET", "/", null).statusCode() < 500);
		}

		assertEquals(ComponentStatus.TERMINATED, cacheManager.getStatus());
	}
}
