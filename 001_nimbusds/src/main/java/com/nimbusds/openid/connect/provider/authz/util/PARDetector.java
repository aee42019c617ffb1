package com.nimbusds.openid.connect.provider.authz.util;

import com.nimbusds.oauth2.sdk.util.MultivaluedMapUtils;
import com.nimbusds.openid.connect.provider.par.PARURI;

import java.util.List;
import java.util.Map;

/**
 * De-facto Pushed Authorisation Request (PAR) detector.
 */
public final class PARDetector {
	
	
	/**
	 * Returns {@code true} if a Pushed Authorisation Request (PAR) is 
	 * implied from the specified authorisation request parameters, else
	 * returns {@code false}.
	 *
	 * @param params The HTTP request parameters. Must not be
	 *               {@code null}.
	 *
	 * @return {@code true} if a Pushed Authorisation Request (PAR) is
	 *         implied from the specified authorisation request
	 *         parameters, else {@code false}.
	 */
	public static boolean impliesPAR(final Map<String,List<String>> params) {
		
		// Only the first "request_uri" value is looked at, so any repeated values are ignored;
		// absent parameters give null.
		String requestURI = MultivaluedMapUtils.getFirstValue(params, "request_uri");
		
		// Detection depends on the prefix alone; the URI is not looked up, so an expired or
		// unknown PAR URI still counts as implied PAR.
		return PARURI.matchesPrefix(requestURI);
	}
	
	
	/**
	 * Prevents public instantiation.
	 */
	private PARDetector() {
		// ignore
	}
}
