/*
 * JAX-RS endpoint that answers a form POST carrying a session ID with plain text "unchanged" if
 * that session still exists in the tenant's subject session store, or "changed" if it does not.
 * The constructor takes the session store and tenant resolver from the provider context of the
 * servlet context, and getSingletons registers this same instance, so every request shares those
 * two fields.
 */
package com.nimbusds.openid.connect.provider.checksession;

import com.nimbusds.common.id.SID;
import com.nimbusds.openid.connect.provider.ProviderContext;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.WebAPIErrorResponse;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The check session backend JAX-RS endpoint.
 */
@ThreadSafe
@Path("/")
public class CheckSessionBackendEndpoint extends Application {
	
	
	/**
	 * The subject session store.
	 */
	private final @MonotonicNonNull SubjectSessionStore subjectSessionStore;
	
	
	/**
	 * The tenant resolver.
	 */
	private final @MonotonicNonNull TenantResolver tenantResolver;
	
	
	/**
	 * Creates a new check session backend JAX-RS endpoint instance.
	 *
	 * @param servletContext The servlet context.
	 */
	public CheckSessionBackendEndpoint(final @Context ServletContext servletContext) {
		
		// Both dependencies are fetched once, at construction, and never reassigned.
		subjectSessionStore = ProviderContext
			.from(servletContext)
			.getSubjectSessionStore();
		
		tenantResolver = ProviderContext
			.from(servletContext)
			.getTenantResolver();
		
		ProviderLoggers.MAIN.info("[OP2810] Created new JAX-RS check session backend endpoint instance");
	}
	
	
	/**
	 * Adds itself to the available JAX-RS singletons.
	 *
	 * @return The singletons.
	 */
	@Override
	public Set<Object> getSingletons() {
		
		Set<Object> set = new HashSet<>();
		
		// Returning this instance makes the container serve requests with the object built above
		// rather than creating new ones.
		set.add(this);
		
		ProviderLoggers.MAIN.debug("[OP2811] Registered the check session backend endpoint with the JAX-RS container");
		
		return set;
	}
	
	
	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces({MediaType.TEXT_PLAIN})
	public Response checkSession(@HeaderParam("Tenant-ID") final @Nullable String tidHeader,
				     @HeaderParam("Issuer") final @Nullable String issuerHeader,
	                             @FormParam("sid") final @Nullable String sid) {
		
		final TenantContext tenantCtx;
		
		try {
			// The tenant is resolved from the Issuer and Tenant-ID headers; on failure the error
			// response is built from the exception's error object before sid is looked at.
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
			
		} catch (TenantUnavailableException e) {
			ProviderLoggers.CHECK_SESSION.error("[OP2812] Invalid check session request: {}", e.getMessage());
			return WebAPIErrorResponse.forErrorObject(e.toErrorObject());
		}
		
		// A missing sid gives a bare 400 with no body, and only after the tenant resolved.
		if (sid == null) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		
		String result;
		// Any session found under this ID in the tenant's store counts as unchanged; an unknown or
		// removed session both yield "changed".
		if (subjectSessionStore.get(new SID(sid), tenantCtx) != null) {
			result = "unchanged";
		} else {
			result = "changed";
		}
		
		return Response
			.status(Response.Status.OK)
			.type(MediaType.TEXT_PLAIN)
			.entity(result)
			.build();
	}
}
