package com.nimbusds.openid.connect.provider.spi.claims;

import com.nimbusds.openid.connect.provider.spi.Lifecycle;

/**
 * Common interface of the claims sources, which supply OpenID Connect
 * claims about subjects (end-users) for the ID token and the UserInfo
 * endpoint.
 */
public interface CommonClaimsSource extends Lifecycle, ClaimsSupport {
}
