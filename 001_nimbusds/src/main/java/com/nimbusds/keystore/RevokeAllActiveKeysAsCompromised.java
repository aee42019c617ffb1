package com.nimbusds.keystore;

/**
 * Option indicating if all active (non-revoked) keys should be revoked as compromised during key rotation.
 */
public class RevokeAllActiveKeysAsCompromised implements Option {

    /**
     * This is a stateless marker, so the single instance is shared, and callers test for it with
     * instanceof or identity.
     */
    public static final RevokeAllActiveKeysAsCompromised INSTANCE = new RevokeAllActiveKeysAsCompromised();

    private RevokeAllActiveKeysAsCompromised() {}
}
