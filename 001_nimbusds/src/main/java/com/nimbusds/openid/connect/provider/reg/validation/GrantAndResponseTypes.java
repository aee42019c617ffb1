package com.nimbusds.openid.connect.provider.reg.validation;

import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ResponseType;

import java.util.Set;

/**
 * Sets of grant and response types.
 *
 * @param grantTypes    The grant types.
 * @param responseTypes The response types.
 */
public record GrantAndResponseTypes(Set<GrantType> grantTypes, Set<ResponseType> responseTypes) { }
