/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.nativesso;


import com.nimbusds.oauth2.sdk.Scope;


/**
 * Scope values of OpenID Connect Native SSO for Mobile Apps 1.0.
 */
public final class DeviceSSOScopeValue {


	/**
	 * The {@code device_sso} scope value, requesting a device secret.
	 */
	public static final Scope.Value DEVICE_SSO = new Scope.Value("device_sso");


	private DeviceSSOScopeValue() { }
}
