package com.nimbusds.openid.connect.provider.discovery;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.openid.connect.provider.ProviderException;

import java.util.LinkedList;
import java.util.List;

/**
 * Exports the public key(s) of the specified private JSON Web Key (JWK) set.
 */
public class PublicJWKSetExporter {


	/**
	 * Exports the public keys of the specified private JSON Web Key 
	 * (JWK) set.
	 *
	 * @param opJWKSet The private JWK set. Must not be {@code null}.
	 *
	 * @return The exported public JWK set.
	 */
	public static JWKSet export(JWKSet opJWKSet) {

		List<JWK> publicKeys = new LinkedList<>();

		// Keys of any type other than RSA, EC or OKP, such as symmetric keys, are dropped so that
		// they are never published.
		for (JWK jwk: opJWKSet.getKeys()) {

			if (jwk instanceof RSAKey) {

				RSAKey rsaJWK = (RSAKey)jwk;

				try {
					// Only the public key, use, key ID and certificate chain are copied; the
					// private parts and any other attributes are left out.
					publicKeys.add(
						new RSAKey.Builder(rsaJWK.toRSAPublicKey())
							.keyUse(rsaJWK.getKeyUse())
							.keyID(rsaJWK.getKeyID())
							.x509CertChain(rsaJWK.getX509CertChain())
							.build());

				} catch (JOSEException e) {

					throw new ProviderException(e.getMessage(), e);
				}

			} else if (jwk instanceof ECKey) {

				ECKey ecJWK = (ECKey)jwk;

				try {
					publicKeys.add(
						new ECKey.Builder(ecJWK.getCurve(), ecJWK.toECPublicKey())
							.keyUse(ecJWK.getKeyUse())
							.keyID(ecJWK.getKeyID())
							.x509CertChain(ecJWK.getX509CertChain())
							.build());

				} catch (JOSEException e) {

					throw new ProviderException(e.getMessage(), e);
				}

			} else if (jwk instanceof OctetKeyPair) {

				OctetKeyPair okpJWK = (OctetKeyPair)jwk;

				// Only the public x value is taken, and no certificate chain is copied for these
				// keys.
				publicKeys.add(new OctetKeyPair.Builder(okpJWK.getCurve(), okpJWK.getX())
					.keyUse(okpJWK.getKeyUse())
					.keyID(okpJWK.getKeyID())
					.build());
			}
		}

		// An empty or unsupported-only input set yields an empty key set rather than an error.
		return new JWKSet(publicKeys);
	}
}
