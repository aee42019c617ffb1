package com.nimbusds.openid.connect.provider.token.introspection;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSource;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSourceRequestContext;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSession;
import com.nimbusds.openid.connect.provider.spi.tokens.introspection.TokenIntrospectionContext;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The context for the class introspecting an access or refresh token.
 */
public class Context implements TokenIntrospectionContext {
	
	
	/**
	 * The tenant context.
	 */
	private final TenantContext tenantContext;


	/**
	 * The underlying claims source.
	 */
	private final AdvancedClaimsSource claimsSource;


	/**
	 * The client ID.
	 */
	private @Nullable ClientID clientID;


	/**
	 * The OIDC client information supplier.
	 */
	private @Nullable Supplier<OIDCClientInformation> clientInfoSupplier;

	
	/**
	 * The client registry.
	 */
	private final ReadOnlyClientRegistry clientRegistry;


	/**
	 * The additional claims data.
	 */
	private @Nullable JSONObject claimsData;
	
	
	/**
	 * The subject session supplier.
	 */
	private @Nullable Supplier<SubjectSession> sessionSupplier;
	
	
	/**
	 * Creates a new context for introspecting an access or refresh 
	 * token.
	 *
	 * @param tenantContext  The tenant context. Must not be 
	 *                       {@code null}.
	 * @param clientRegistry The client registry. Must not be 
	 *                       {@code null}.
	 * @param claimsSource   The underlying claims source. Must not be
	 *                       {@code null}.
	 */
	public Context(final TenantContext tenantContext, final ReadOnlyClientRegistry clientRegistry, final AdvancedClaimsSource claimsSource) {
		
		// These non-null checks run only when assertions are enabled, so a null argument may only
		// fail later on first use.
		assert tenantContext != null;
		this.tenantContext = tenantContext;

		assert clientRegistry != null;
		this.clientRegistry = clientRegistry;

		assert claimsSource != null;
		this.claimsSource = claimsSource;
	}


	@Override
	public TenantContext getTenantContext() {

		return tenantContext;
	}


	/**
	 * Returns the underlying claims source.
	 *
	 * @return The underlying claims source.
	 */
	public AdvancedClaimsSource getUnderlyingClaimsSource() {

		return claimsSource;
	}
	
	
	@Override
	public Issuer getIssuer() {

		return tenantContext.getIssuer();
	}


	/**
	 * Sets the OIDC client information supplier.
	 *
	 * @param clientID           The client ID. Must not be {@code null}.
	 * @param clientInfoSupplier The OIDC client information supplier.
	 *                           Must not be {@code null}.
	 */
	public void setOIDCClientInformationSupplier(final ClientID clientID, final Supplier<OIDCClientInformation> clientInfoSupplier) {

		// The client ID and its supplier are set together, so getClientID() is non-null exactly
		// when a supplier is present.
		assert clientID != null;
		this.clientID = clientID;

		assert clientInfoSupplier != null;
		this.clientInfoSupplier = clientInfoSupplier;
	}


	/**
	 * Returns the client ID.
	 *
	 * @return The client ID, {@code null} if not available.
	 */
	public @Nullable ClientID getClientID() {

		return clientID;
	}


	@Override
	public OIDCClientInformation getOIDCClientInformation() {

		// The supplier runs on every call with no caching, so repeated calls may repeat a registry
		// look-up.
		return clientInfoSupplier != null ? clientInfoSupplier.get() : null;
	}


	@Override
	public @Nullable OIDCClientInformation getOIDCClientInformation(final ClientID clientID) {

		// This look-up goes straight to the registry for this tenant, whatever client, if any, was
		// set for the token.
		return clientRegistry.getClient(clientID, tenantContext);
	}


	/**
	 * Sets the additional claims data.
	 *
	 * @param claimsData The claims data, {@code null} if none.
	 */
	public void setClaimsData(@Nullable final JSONObject claimsData) {

		this.claimsData = claimsData;
	}



	@Override
	public ClaimsSource getClaimsSource() {

		// A fresh wrapper on each call binds the advanced claims source to this context's tenant,
		// client and session.
		return new ClaimsSource() {

			@Override
			public Set<String> supportedClaims() {
				return claimsSource.supportedClaims();
			}


			@Override
			public @Nullable UserInfo getClaims(final Subject sub,
										final Set<String> requestedClaims,
										@Nullable final List<LangTag> preferredLocales)
				throws Exception {

				return claimsSource.getClaims(sub, requestedClaims, preferredLocales, new ClaimsSourceRequestContext() {
					@Override
					public Issuer getIssuer() {
						return tenantContext.getIssuer();
					}

					@Override
					public @Nullable ClientID getClientID() {
						// The ID comes from the client information and not from the stored
						// clientID field, so it is null when no supplier is set.
						return getOIDCClientInformation() != null ? getOIDCClientInformation().getID() : null;
					}

					@Override
					public @Nullable OIDCClientInformation getOIDCClientInformation() {
						return Context.this.getOIDCClientInformation();
					}

					@Override
					public @Nullable OIDCClientInformation getOIDCClientInformation(ClientID clientID) {
						return clientRegistry.getClient(clientID, tenantContext);
					}

					// No claims transport, client IP or UserInfo access token applies to
					// introspection, so each of these is null.
					@Override
					public ClaimsTransport getClaimsTransport() {
						return null;
					}

					@Override
					public String getClientIPAddress() {
						return null;
					}

					@Override
					public AccessToken getUserInfoAccessToken() {
						return null;
					}
					
					@Override
					public JSONObject getClaimsData() {
						// Read when the claims are requested, so setClaimsData calls made after
						// getClaimsSource() still take effect.
						return claimsData;
					}
					
					@Override
					public @Nullable SubjectSession getSubjectSession() {
						// Delegates to the outer context, so a session supplier set later is still
						// seen here.
						return Context.this.getSubjectSession();
					}
				});
			}
		};
	}


	/**
	 * Sets the subject session store supplier.
	 *
	 * @param sessionSupplier The subject session store supplier. Must 
	 *                        not be {@code null}.
	 */
	public void setSessionSupplier(final Supplier<SubjectSession> sessionSupplier) {
		
		assert sessionSupplier != null;
		this.sessionSupplier = sessionSupplier;
	}


	@Override
	public @Nullable SubjectSession getSubjectSession() {
		
		// Returns null when no supplier is set, for example for a token with no subject session.
		return sessionSupplier != null ? sessionSupplier.get() : null;
	}
}
