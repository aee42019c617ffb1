package com.nimbusds.openid.connect.provider.spi.secrets;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.openid.connect.provider.spi.InvocationContext;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

/**
 * Context of a call to a {@link ClientSecretStoreCodec}.
 */
public interface SecretCodecContext extends InvocationContext {


	/**
	 * Returns the JWK set of the issuer, for example to derive a key for
	 * encrypting the client secrets.
	 *
	 * @return The issuer JWK set.
	 */
	JWKSet getIssuerJWKSet();


	/**
	 * Returns the metadata of the client whose secret is encoded or
	 * decoded.
	 *
	 * @return The client metadata.
	 */
	OIDCClientMetadata getOIDCClientMetadata();
}
