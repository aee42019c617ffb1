package com.nimbusds.openid.connect.provider.ciba.endpoint;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.ciba.CIBARequest;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.util.JWTClaimsSetUtils;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.nimbusds.openid.connect.provider.ProviderException;

import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * CIBA request resolver.
 *
 * @see #resolveFinalRequest
 */
public final class CIBARequestResolver {
	
	
	/**
	 * Resolves the final CIBA request by optionally replacing a plain text
	 * CIBA request with a signed / signed-and-encrypted one.
	 *
	 * @param originalRequest The original CIBA request.
	 * @param requestClaims   The CIBA request JWT claims, {@code null} if
	 *                        not applicable.
	 *
	 * @return The final CIBA request, either the original if already
	 *         plain-text or a new one parsed from the CIBA request JWT
	 *         claims.
	 */
	static CIBARequest resolveFinalRequest(final CIBARequest originalRequest,
					       final @Nullable JWTClaimsSet requestClaims) {
		
		// A null claims set means there was no request object, and the original request is
		// returned unchanged.
		if (requestClaims == null) {
			// Plain text request, use original
			return originalRequest;
		}
		
		// Replace the original request with a new CIBA request
		// created from the signed or signed + encrypted JWT claims
		// set (request object)
		
		try {
			HTTPRequest httpRequest = originalRequest.toHTTPRequest();
			
			Map<String,List<String>> params = httpRequest.getBodyAsFormParameters();
			// The "request" parameter must be removed before parsing, otherwise the rebuilt
			// request would carry both the JWT and its expanded claims.
			List<String> removedRequest = params.remove("request");
			assert removedRequest != null;
			// JWT claims overwrite any form parameter of the same name, so values inside the
			// request object take precedence over the plain ones.
			params.putAll(JWTClaimsSetUtils.toMultiValuedParameters(requestClaims));
			httpRequest.setBody(URLUtils.serializeParameters(params));
			
			return CIBARequest.parse(httpRequest);
			
		} catch (Exception e) {
			// Every failure, including parse errors, becomes an unchecked ProviderException
			// carrying the original as its cause.
			throw new ProviderException(e.getMessage(), e);
		}
	}
}
