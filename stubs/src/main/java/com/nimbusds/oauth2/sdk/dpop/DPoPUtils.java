/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.dpop;


import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.token.AccessToken;


/**
 * DPoP utilities (RFC 9449).
 */
public final class DPoPUtils {


	/**
	 * Computes the SHA-256 hash of an access token, for the {@code ath}
	 * claim of a DPoP proof (RFC 9449, section 4.2): the base64url
	 * encoding of the SHA-256 of the ASCII token value.
	 *
	 * @param accessToken The access token. Must not be {@code null}.
	 *
	 * @return The hash.
	 *
	 * @throws JOSEException If SHA-256 isn't supported.
	 */
	public static Base64URL computeSHA256(final AccessToken accessToken)
		throws JOSEException {

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return Base64URL.encode(md.digest(accessToken.getValue().getBytes(StandardCharsets.US_ASCII)));
		} catch (NoSuchAlgorithmException e) {
			throw new JOSEException(e.getMessage(), e);
		}
	}


	/**
	 * Prevents public instantiation.
	 */
	private DPoPUtils() { }
}
