package com.nimbusds.openid.connect.provider.sso;

import com.nimbusds.authzstore.IDTokenClaimsSpec;
import com.nimbusds.common.id.SID;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.idtoken.SessionIDGenerator;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;
import com.nimbusds.openid.connect.sdk.claims.DeviceSecretHash;
import com.nimbusds.openid.connect.sdk.claims.HashClaim;
import com.nimbusds.openid.connect.sdk.claims.SessionID;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSSOScopeValue;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecret;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Utilities for native client group SSO.
 */
public class NativeClientGroupSSOUtils {
    
    
    /**
     * Returns {@code true} if the OAuth 2.0 authorisation scope contains
     * {@link com.nimbusds.openid.connect.sdk.OIDCScopeValue#OPENID} and
     * {@link DeviceSSOScopeValue#DEVICE_SSO}.
     *
     * @param scope The scope to test. May be {@code null}.
     *
     * @return {@code true} if contains both values, otherwise
     *         {@code false}.
     */
    public static boolean containsDeviceSSO(final @Nullable Scope scope) {
   
        // A null scope yields false; both openid and device_sso must be present.
        return scope != null &&
               scope.contains(OIDCScopeValue.OPENID) &&
               scope.contains(DeviceSSOScopeValue.DEVICE_SSO);
    }
    
    
    /**
     * Computes the hash of the specified device secret.
     *
     * @param deviceSecret The device secret. Must not be {@code null}.
     *
     * @return The device secret hash, as a claim.
     */
    public static DeviceSecretHash computeDeviceSecretHash(final DeviceSecret deviceSecret) {
        
        // The hash is computed as for the other hash claims with RS256, so the issuer and the
        // verifier must both use this method for ds_hash values to match.
        return new DeviceSecretHash(HashClaim.computeValue(deviceSecret, JWSAlgorithm.RS256, null));
    }
    
    
    /**
     * Adds the native client group SSO claims (ds_hash and OIDC SID) to
     * the specified claims spec.
     *
     * @param deviceSecret    The device secret, {@code null} if not
     *                        specified.
     * @param clientID        The client ID. Must not be {@code null}.
     * @param idTokenClaimsSpec The ID token claims spec to add the
     *                        claims to. Must not be {@code null}.
     */
    public static void addDeviceSSOClaims(final @Nullable DeviceSecret deviceSecret,
                                          final ClientID clientID,
                                          final IDTokenClaimsSpec idTokenClaimsSpec) {
        // With no device secret, the claims spec is left as it is: neither ds_hash nor sid is set.
        if (deviceSecret == null) {
            // No device secret, nothing to add
            return;
        }
        
        // Compute hash for the device_secret
        DeviceSecretHash dsHash = computeDeviceSecretHash(deviceSecret);
        
        // Add ds_hash claim
        idTokenClaimsSpec.getReadyClaims().setDeviceSecretHash(dsHash);
        
        // Add OIDC SID
        SessionID sid = SessionIDGenerator.generate(clientID, new SID(deviceSecret.getValue()));
        // The sid is derived from the client ID and the session ID taken from the device secret,
        // matching the session lookup by the same value in the grant handler.
        idTokenClaimsSpec.getReadyClaims().setSessionID(sid);
    }
    
    
    /**
     * Prevents public instantiation.
     */
    private NativeClientGroupSSOUtils() {
    }
}
