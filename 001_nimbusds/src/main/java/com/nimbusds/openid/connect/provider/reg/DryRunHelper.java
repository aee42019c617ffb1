package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;

import java.util.List;
import java.util.Map;

/**
 * Dry run helper methods.
 *
 */
interface DryRunHelper {


	/**
	 * Determines if this is a dry run request.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 *
	 * @return {@code true} if this is a dry run request, else
	 *         {@code false}.
	 */
	static boolean isDryRun(final HTTPRequest httpRequest) {

		// Retrieve the dry run parameter
		Map<String, List<String>> params = httpRequest.getQueryStringParameters();

		// Absent parameter gives null, and the check below returns false for it. Any repeated
		// dry_run value equal to "true" is enough.
		List<String> dryRun = params.get("dry_run");
		return CollectionUtils.contains(dryRun, "true");
	}
}
