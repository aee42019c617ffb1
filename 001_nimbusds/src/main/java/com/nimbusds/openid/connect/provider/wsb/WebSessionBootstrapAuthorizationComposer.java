package com.nimbusds.openid.connect.provider.wsb;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.tenants.manager.TenantContext;

/**
 * Web session bootstrap (WSB) composer which composes the client OP
 * authorisation instance.
 */
public class WebSessionBootstrapAuthorizationComposer {


	/**
	 * Composes a client OP authorisation instance for issuing the web
	 * session bootstrap access token.
	 *
	 * @param subject   The authenticated subject. Not {@code null}.
	 * @param clientID  The client ID. Not {@code null}.
	 * @param tokenData The web session bootstrap token data.
	 * @param tenantCtx The OP tenant context. Not {@code null}.
	 *
	 * @return The client OP authorisation.
	 */
	public static Authorization compose(final Subject subject,
					    final ClientID clientID,
                                            final WebSessionBootstrapTokenData tokenData,
					    final TenantContext tenantCtx) {

		var config = WebSessionBootstrapConfiguration.from(tenantCtx);

		// A disabled configuration leaves tokenScope null, and new Scope(null) would fail below.
		assert config.enable; // otherwise NPE

		var authz = new Authorization(subject, clientID);

		authz.setScope(new Scope(config.tokenScope));
		// An identifier-encoded token with no refresh token and a short lifetime (60 seconds by
		// default) can only be used for the bootstrap step.
		authz.setAccessTokenEncoding(TokenEncoding.IDENTIFIER);
		authz.setAccessTokenLifetime(config.tokenLifetime);
		// The audience is the OP's own issuer, because the token is redeemed at this OP.
		authz.setAudienceList(new Audience(tenantCtx.getIssuer()).toSingleAudienceList());
		authz.setData(tokenData.toJSONObject());
		authz.setLongLived(false);
		authz.setIssuesRefreshToken(false);

		return authz;
	}


	private WebSessionBootstrapAuthorizationComposer() { }
}
