/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.jwk.loader;


import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;


/**
 * Logs the metadata of the keys of a JWK set (type, ID, use, algorithm,
 * size, times, revocation), never the key material.
 */
public final class JWKMetaLogger {


	/**
	 * The logger.
	 */
	private static final Logger LOG = LogManager.getLogger("MAIN");


	/**
	 * Logs the metadata of the keys of the specified JWK set.
	 *
	 * @param jwkSet The JWK set, {@code null} if none.
	 */
	public static void log(final JWKSet jwkSet) {
		if (jwkSet == null) {
			return;
		}
		for (JWK jwk: jwkSet.getKeys()) {
			LOG.info("[JM0100] JWK: kty={} kid={} use={} alg={} size={} private={} pkcs11={} iat={} exp={} revoked={}",
				jwk.getKeyType(),
				jwk.getKeyID(),
				jwk.getKeyUse(),
				jwk.getAlgorithm(),
				jwk.size(),
				jwk.isPrivate(),
				PKCS11Utils.isPKCS11Key(jwk),
				toEpochSeconds(jwk.getIssueTime()),
				toEpochSeconds(jwk.getExpirationTime()),
				jwk.getKeyRevocation() != null ? jwk.getKeyRevocation().toJSONObject() : null);
		}
	}


	private static Long toEpochSeconds(final Date date) {
		return date != null ? date.getTime() / 1000 : null;
	}


	/**
	 * Prevents instantiation.
	 */
	private JWKMetaLogger() {}
}
