package com.nimbusds.openid.connect.provider.sso;

import com.nimbusds.common.id.SID;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.openid.connect.provider.spi.grants.TokenExchangeAuthorization;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecret;
import com.nimbusds.sessionstore.impl.id.SIDGenerator;

import java.util.Objects;

/**
 * Token exchange authorisation for a native client group SSO token request.
 *
 * <p>See {@link com.nimbusds.openid.connect.sdk.nativesso.DeviceSecret} for
 * further information.
 */
public final class NativeClientGroupSSOTokenExchangeAuthorization extends TokenExchangeAuthorization {
	
	
	// The device secret
	private final DeviceSecret deviceSecret;
	
	
	/**
	 * Initiates a new native client group SSO token exchange
	 * authorisation.
	 *
	 * @param authZ        The original token exchange authorisation.
	 *                     Must not be {@code null}.
	 * @param deviceSecret The associated device secret. Must not be
	 *                     {@code null}.
	 */
	public NativeClientGroupSSOTokenExchangeAuthorization(final TokenExchangeAuthorization authZ,
							      final DeviceSecret deviceSecret) {
		// Copies every field of the given authorisation so the result behaves like it, with the
		// device secret added.
		super(authZ.getSubject(),
			authZ.getScope(),
			authZ.isLongLived(),
			authZ.getAccessTokenSpec(),
			authZ.getRefreshTokenSpec(),
			authZ.getIDTokenSpec(),
			authZ.getClaimsSpec(),
			authZ.getData());
		this.deviceSecret = Objects.requireNonNull(deviceSecret);
	}
	
	
	/**
	 * Returns the associated device secret.
	 *
	 * @return The associated device secret.
	 */
	public DeviceSecret getDeviceSecret() {
		return deviceSecret;
	}
	
	
	/**
	 * Returns the native client group SSO key (the key extracted from the
	 * session identifier in the {@link #getDeviceSecret() device secret}).
	 *
	 * @return The native client group SSO key.
	 */
	public Base64URL getSIDKey() {
		// The key is taken from the session ID in the device secret, since that secret value is
		// the store session ID.
		return SIDGenerator.extractSIDKey(new SID(deviceSecret.getValue()));
	}
}
