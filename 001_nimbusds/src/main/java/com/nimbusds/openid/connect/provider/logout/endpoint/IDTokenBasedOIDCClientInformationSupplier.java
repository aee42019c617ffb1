package com.nimbusds.openid.connect.provider.logout.endpoint;

import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.openid.connect.provider.idtoken.OIDCClientInformationSupplier;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.List;
import java.util.Objects;

/**
 * ID token based OpenID Connect relying party registration info supplier.
 */
class IDTokenBasedOIDCClientInformationSupplier implements OIDCClientInformationSupplier {
	
	
	/**
	 * The registered OpenID Connect relying parties.
	 */
	private final ReadOnlyClientRegistry clientRegistry;
	
	
	/**
	 * The resolved OpenID Connect relying party registration info.
	 */
	private OIDCClientInformation resolvedClientInfo;
	
	
	/**
	 * Creates a new ID token based OpenID Connect relying party
	 * registration info supplier.
	 *
	 * @param clientRegistry The registered OpenID Connect relying
	 *                       parties. Must not be null.
	 */
	public IDTokenBasedOIDCClientInformationSupplier(final ReadOnlyClientRegistry clientRegistry) {
		this.clientRegistry = Objects.requireNonNull(clientRegistry);
	}
	
	
	/**
	 * Always true, so callers must pass the ID token claims to resolveWithIDTokenClaimsSet before
	 * calling get.
	 */
	@Override
	public boolean requiresIDTokenClaimsSet() {
		return true;
	}
	
	
	@Override
	public OIDCClientInformation get() {
		
		// Reached when get is called before any successful resolve.
		if (resolvedClientInfo == null) {
			throw new IllegalStateException();
		}
		
		return resolvedClientInfo;
	}
	
	
	/**
	 * The single audience value of the ID token is taken as the client ID and looked up for the
	 * tenant. Every failure throws BadJWTException and leaves any earlier resolved value in place.
	 */
	@Override
	public void resolveWithIDTokenClaimsSet(final IDTokenClaimsSet idTokenClaimsSet,
						final TenantContext tenantCtx)
		throws BadJWTException {
	
		List<Audience> audience = idTokenClaimsSet.getAudience();
		
		// sanity checks
		if (CollectionUtils.isEmpty(audience)) {
			throw new BadJWTException("Missing ID token audience");
		}
		
		// Exactly one audience is accepted, since it alone names the client; an audience of ["a",
		// "b"] is rejected.
		if (audience.size() > 1) {
			throw new BadJWTException("Too many audience values");
		}
		
		Audience firstAud = audience.get(0);
		
		if (firstAud == null) {
			throw new BadJWTException("Illegal ID token audience value");
		}
		
		ClientID clientID = new ClientID(firstAud);
		
		OIDCClientInformation clientInfo = clientRegistry.getClient(clientID, tenantCtx);
		
		if (clientInfo == null) {
			throw new BadJWTException("Invalid client ID");
		}
		
		resolvedClientInfo = clientInfo;
	}
}
