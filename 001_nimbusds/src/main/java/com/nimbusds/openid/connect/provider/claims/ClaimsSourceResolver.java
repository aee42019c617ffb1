package com.nimbusds.openid.connect.provider.claims;

import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.WildcardMatchUtils;
import com.nimbusds.openid.connect.provider.spi.claims.CommonClaimsSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * Claims source resolver. Maps claims names and wildcards to the corresponding
 * claims sources.
 *
 * <p>Thread-safe.
 */
@ThreadSafe
class ClaimsSourceResolver {
	
	
	/**
	 * The resolved claims sources, always present, always immutable.
	 */
	private final Map<String,CommonClaimsSource> sourceMap;
	

	/**
	 * Creates a new claims source resolver.
	 *
	 * @param sources The claims sources, empty set if none.
	 */
	public ClaimsSourceResolver(final Set<CommonClaimsSource> sources) {
		
		Map<String,CommonClaimsSource> map = new HashMap<>();
		
		for (CommonClaimsSource source: sources) {

			if (! source.isEnabled()) {
				continue;
			}

			for (String claim: source.supportedClaims()) {
				
				// Each exact claim name, wildcard patterns included, may belong to only one
				// enabled source; a duplicate is fatal.
				if (map.containsKey(claim)) {
					String msg = "Duplicate claim support: The " + claim + " claim is already supported by the enabled " + map.get(claim).getClass() + " source";
					ProviderLoggers.MAIN.fatal("[OP7004] {}", msg);
					throw new ProviderException(msg);
				}
				
				map.put(claim, source);
			}
		}

		// The map is wrapped read-only so the set from getClaimNames cannot be changed by callers.
		sourceMap = Collections.unmodifiableMap(map);
	}
	
	
	/**
	 * Returns the claim names of the authenticated subject supported by
	 * the registered claims sources.
	 *
	 * @return The supported claim names.
	 */
	public Set<String> getClaimNames() {

		return sourceMap.keySet();
	}
	
	
	/**
	 * Performs lookup of the specified claims in the claims sources.
	 *
	 * @param claimNames The claim names to look up, may include
	 *                   the {@code *} wildcard. Must not be
	 *                   {@code null}.
	 *
	 * @return The requested claims mapped to their sources,
	 *         in immutable form, empty map if no claims or
	 *         source.
	 */
	public Map<CommonClaimsSource,Set<String>> lookUp(final Set<String> claimNames) {
		
		Map<CommonClaimsSource,Set<String>> resolvedSources = new HashMap<>();
		
		for (String claim: claimNames) {
			
			// Strip the language tag and any leading verified: prefix
			String baseClaim = LangTagUtils.strip(claim);
			// Example: "verified:email#de" is stripped of its language tag to "verified:email",
			// then to "email" for matching, while the full name is still passed to the source.
			baseClaim = baseClaim.startsWith("verified:") ? baseClaim.substring("verified:".length()) : baseClaim;
			
			// Iteration order of a HashMap is unspecified, so if a name matches several wildcard
			// keys, which source wins is not fixed.
			for (Map.Entry<String,CommonClaimsSource> entry: sourceMap.entrySet()) {
				
				if (WildcardMatchUtils.wildcardMatch(baseClaim, entry.getKey())) {
					
					if (resolvedSources.get(entry.getValue()) == null) {
						// Add new map entry
						Set<String> claimsToRetrieve = new HashSet<>();
						claimsToRetrieve.add(claim); // include verified flag and lang tag
						resolvedSources.put(entry.getValue(), claimsToRetrieve);
						// Break after the first match so each requested claim is sent to exactly
						// one source.
						break;
					} else {
						// Add to existing entry
						resolvedSources.get(entry.getValue()).add(claim); // include verified flag and lang tag
						break;
					}
				}
			}
		}

		return Collections.unmodifiableMap(resolvedSources);
	}
}
