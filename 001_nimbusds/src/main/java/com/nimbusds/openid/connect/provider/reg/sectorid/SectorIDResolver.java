package com.nimbusds.openid.connect.provider.reg.sectorid;

import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.sdk.id.SectorID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Resolves the sector identifier of a client for pairwise subjects (OpenID
 * Connect Core 1.0, section 8.1).
 *
 * <ul>
 *     <li>With an {@code https} {@code sector_identifier_uri} the sector
 *         ID is its host.
 *     <li>With a {@code urn} {@code sector_identifier_uri}, permitted
 *         for provider managed sector IDs only, the sector ID is the URN
 *         itself.
 *     <li>Else the sector ID is the host of the redirection URIs, which
 *         must all have the same host.
 *     <li>A client without redirection URIs, such as a CIBA client, gets
 *         the host of its {@code jwks_uri}.
 * </ul>
 */
public final class SectorIDResolver {
	
	
	/**
	 * The URI scheme of provider managed sector IDs.
	 */
	static final String URN_SCHEME = "urn";
	
	
	/**
	 * Returns {@code true} if the specified sector identifier URI is a
	 * URN (provider managed sector ID).
	 *
	 * @param sectorIDURI The sector identifier URI, {@code null} if none.
	 *
	 * @return {@code true} for a URN.
	 */
	public static boolean isURN(final URI sectorIDURI) {
		// Null-safe. The scheme is compared ignoring case, so "URN:..." counts too.
		return sectorIDURI != null && URN_SCHEME.equalsIgnoreCase(sectorIDURI.getScheme());
	}
	
	
	/**
	 * Resolves the sector identifier of the specified client.
	 *
	 * @param clientMetadata The client metadata. Must not be {@code null}.
	 * @param allowURNs      If {@code true} URN sector identifiers
	 *                       (provider managed) are accepted.
	 *
	 * @return The sector identifier.
	 *
	 * @throws InvalidSectorIDURIException If the sector identifier can't
	 *                                     be resolved.
	 */
	public static SectorID resolveSectorID(final OIDCClientMetadata clientMetadata, final boolean allowURNs)
		throws InvalidSectorIDURIException {
		
		URI sectorIDURI = clientMetadata.getSectorIDURI();
		
		if (sectorIDURI != null) {
			
			// Tested before the https check, so a URN gets the URN-specific error, not the scheme
			// error.
			if (isURN(sectorIDURI)) {
				if (! allowURNs) {
					throw new InvalidSectorIDURIException("The sector identifier URI must not be a URN: " + sectorIDURI);
				}
				// The whole URN is the sector ID, e.g. "urn:example:sector" stays
				// "urn:example:sector".
				return new SectorID(sectorIDURI.toString());
			}
			
			if (! "https".equalsIgnoreCase(sectorIDURI.getScheme())) {
				throw new InvalidSectorIDURIException("The sector identifier URI must have an https scheme: " + sectorIDURI);
			}
			
			if (sectorIDURI.getHost() == null) {
				throw new InvalidSectorIDURIException("The sector identifier URI must have a host: " + sectorIDURI);
			}
			
			return new SectorID(sectorIDURI.getHost());
		}
		
		// A null or empty list falls through to the jwks_uri.
		if (CollectionUtils.isNotEmpty(clientMetadata.getRedirectionURIs())) {
			
			// A set, so several redirection URIs on the same host count as one.
			Set<String> hosts = new LinkedHashSet<>();
			for (URI uri: clientMetadata.getRedirectionURIs()) {
				// For example, a custom-scheme URI such as "com.example.app:/cb" has no host.
				if (uri.getHost() == null) {
					throw new InvalidSectorIDURIException("Couldn't resolve the sector identifier: Redirection URI without host, a sector identifier URI is required: " + uri);
				}
				hosts.add(uri.getHost());
			}
			
			if (hosts.size() > 1) {
				throw new InvalidSectorIDURIException("Couldn't resolve the sector identifier: The redirection URIs have different hosts, a sector identifier URI is required");
			}
			
			// Exactly one host remains here.
			return new SectorID(hosts.iterator().next());
		}
		
		if (clientMetadata.getJWKSetURI() != null && clientMetadata.getJWKSetURI().getHost() != null) {
			return new SectorID(clientMetadata.getJWKSetURI().getHost());
		}
		
		throw new InvalidSectorIDURIException("Couldn't resolve the sector identifier: No sector identifier URI, redirection URI or JWK set URI");
	}
	
	
	/**
	 * Validates that the sector identifier of the specified client with
	 * pairwise subject type can be resolved.
	 *
	 * @param clientMetadata                 The client metadata. Must not
	 *                                       be {@code null}.
	 * @param enableProviderManagedSectorIDs If {@code true} URN sector
	 *                                       identifiers are accepted.
	 *
	 * @throws InvalidRegistrationException If the sector identifier
	 *                                      can't be resolved.
	 */
	public static void validateSectorIDURI(final OIDCClientMetadata clientMetadata, final boolean enableProviderManagedSectorIDs)
		throws InvalidRegistrationException {
		
		try {
			// The resolved sector ID is discarded; only whether it resolves matters. Nothing is
			// retrieved.
			resolveSectorID(clientMetadata, enableProviderManagedSectorIDs);
		} catch (InvalidSectorIDURIException e) {
			throw new InvalidRegistrationException("sector_identifier_uri", e.getMessage());
		}
	}
	
	
	/**
	 * Prevents instantiation.
	 */
	private SectorIDResolver() { }
}
