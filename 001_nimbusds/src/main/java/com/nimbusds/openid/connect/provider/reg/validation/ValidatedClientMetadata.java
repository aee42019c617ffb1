package com.nimbusds.openid.connect.provider.reg.validation;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Validated and adjusted client metadata, with the resolved client JWK set.
 *
 * @param metadata The validated client metadata.
 * @param jwkSet   The client JWK set, from {@code jwks_uri} or
 *                 {@code jwks}, {@code null} if none.
 */
public record ValidatedClientMetadata(OIDCClientMetadata metadata, @Nullable JWKSet jwkSet) { }
