/*
 * Wraps a tenant context so that it can be passed where an invocation context is needed; every
 * method of both interfaces forwards to the wrapped context. The wrapper holds no state of its
 * own, so attributes set through it are stored on the wrapped context and are visible to anyone
 * else holding that context.
 */
package com.nimbusds.openid.connect.provider.ciba.endpoint;

import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.spi.InvocationContext;
import com.nimbusds.tenants.manager.IssuerAliases;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.Properties;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

@Immutable
public class InvocationWithTenantContext implements InvocationContext, TenantContext {
	
	
	private final TenantContext tenantCtx;
	

	public InvocationWithTenantContext(final TenantContext tenantCtx) {
		// The null check runs only when assertions are enabled. Without them a null context is
		// accepted here and fails on the first forwarded call.
		assert tenantCtx != null;
		this.tenantCtx = tenantCtx;
	}
	
	
	@Override
	public Issuer getIssuer() {
		return tenantCtx.getIssuer();
	}
	
	
	@Override
	public boolean isSingleTenantDeployment() {
		return tenantCtx.isSingleTenantDeployment();
	}
	
	
	@Override
	public boolean isMultiTenantDeployment() {
		return tenantCtx.isMultiTenantDeployment();
	}
	
	
	@Override
	public boolean isEnabled() {
		return tenantCtx.isEnabled();
	}
	
	
	@Override
	public IssuerAliases getIssuerAliases() {
		return tenantCtx.getIssuerAliases();
	}
	
	
	@Override
	public @Nullable TID getTenantID() {
		return tenantCtx.getTenantID();
	}
	
	
	@Override
	public Properties getTenantProperties() {
		return tenantCtx.getTenantProperties();
	}
	
	
	@Override
	public <T> T getAttribute(String key, Class<T> type) {
		return tenantCtx.getAttribute(key, type);
	}
	
	
	@Override
	public Set<String> getAttributeNames() {
		return tenantCtx.getAttributeNames();
	}
	
	
	@Override
	public void setAttribute(final String key, final Object value) {
		tenantCtx.setAttribute(key, value);
	}
}
