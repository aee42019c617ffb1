package com.nimbusds.openid.connect.provider.token;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.openid.connect.provider.spi.grants.TokenRequestParameters;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecret;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Extracted OAuth 2.0 token request parameters.
 */
@Immutable
public final class ExtractedTokenRequestParameters implements TokenRequestParameters {
	
	
	/**
	 * The requested scope, {@code null} if not provided.
	 */
	private final @Nullable Scope scope;
	
	
	/**
	 * The requested resources, {@code null} if none.
	 */
	private final @Nullable List<URI> resources;
	
	
	/**
	 * The device secret for native SSO, {@code null} if not provided.
	 */
	private final @Nullable DeviceSecret deviceSecret;
	
	
	/**
	 * The custom parameters.
	 */
	private final Map<String, List<String>> customParams;
	
	
	/**
	 * Creates a new extracted token request parameters instance.
	 *
	 * @param scope  The requested scope, {@code null} if not provided.
	 * @param resources The requested resources, {@code null} if none.
	 * @param customParams The custom parameters. May be {@code null}.
	 */
	public ExtractedTokenRequestParameters(final @Nullable Scope scope,
					       final @Nullable List<URI> resources,
					       final @Nullable Map<String, List<String>> customParams) {
		// Delegates with a null device secret. Callers that have no native SSO context use this
		// constructor.
		this(scope, resources, null, customParams);
	}
	
	
	/**
	 * Creates a new extracted token request parameters instance.
	 *
	 * @param scope  The requested scope, {@code null} if not provided.
	 * @param resources The requested resources, {@code null} if none.
	 * @param deviceSecret The device secret for native SSO, {@code null} if
	 *                       not provided.
	 * @param customParams The custom parameters. May be {@code null}.
	 */
	public ExtractedTokenRequestParameters(final @Nullable Scope scope,
					       final @Nullable List<URI> resources,
					       final @Nullable DeviceSecret deviceSecret,
					       final @Nullable Map<String, List<String>> customParams) {
		this.scope = scope;
		this.resources = resources;
		this.deviceSecret = deviceSecret;
		// A null custom parameter map is normalised to an empty map, so getCustomParameters never
		// returns null. A non-null map is stored as given, without a defensive copy.
		this.customParams = customParams != null ? customParams : Collections.emptyMap();
	}
	
	
	/**
	 * Returns the scope as supplied. Null means no scope was provided, which differs from an empty
	 * scope.
	 */
	@Override
	public @Nullable Scope getScope() {
		return scope;
	}
	
	
	/**
	 * Returns the requested resources.
	 *
	 * @return The resources, {@code null} if none.
	 */
	public @Nullable List<URI> getResources() {
		return resources;
	}
	
	
	/**
	 * Returns the device secret for native SSO.
	 *
	 * @return The device secret, {@code null} if not provided.
	 */
	public @Nullable DeviceSecret getDeviceSecret() {
		return deviceSecret;
	}
	
	
	/**
	 * Returns the custom parameters.
	 *
	 * @return The custom parameters, empty map if none.
	 */
	public Map<String, List<String>> getCustomParameters() {
		return customParams;
	}
	
	
	/**
	 * Extracts the params from an OAuth 2.0 / OpenID Connect token request.
	 *
	 * @param tokenRequest The token request. Must not be {@code null}.
	 *
	 * @return The extracted params.
	 */
	public static ExtractedTokenRequestParameters of(final TokenRequest tokenRequest) {
		
		return new ExtractedTokenRequestParameters(
			tokenRequest.getScope(),
			tokenRequest.getResources(),
			tokenRequest.getDeviceSecret(),
			tokenRequest.getCustomParameters());
	}
}
