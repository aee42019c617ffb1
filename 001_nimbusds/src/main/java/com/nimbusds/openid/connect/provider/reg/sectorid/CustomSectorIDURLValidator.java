package com.nimbusds.openid.connect.provider.reg.sectorid;

import com.nimbusds.jose.util.Resource;
import com.nimbusds.jose.util.ResourceRetriever;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.client.RegistrationError;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;

import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONArray;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Validator of a client's {@code sector_identifier_uri} (OpenID Connect
 * Dynamic Client Registration 1.0, section 5). An {@code https} URL must
 * host a JSON array of redirection URIs that includes every redirection
 * URI of the client. A URN is accepted only if provider managed sector IDs
 * are enabled.
 */
@ThreadSafe
public class CustomSectorIDURLValidator {
	
	
	/**
	 * The resource retriever.
	 */
	private final ResourceRetriever retriever;
	
	
	/**
	 * If {@code true} URN sector IDs are accepted.
	 */
	private final boolean enableProviderManagedSectorIDs;
	
	
	/**
	 * Creates a new sector identifier URL validator.
	 *
	 * @param retriever                      The resource retriever for the
	 *                                       sector identifier URL. Must
	 *                                       not be {@code null}.
	 * @param enableProviderManagedSectorIDs If {@code true} URN sector
	 *                                       IDs are accepted.
	 */
	public CustomSectorIDURLValidator(final ResourceRetriever retriever, final boolean enableProviderManagedSectorIDs) {
		this.retriever = Objects.requireNonNull(retriever);
		this.enableProviderManagedSectorIDs = enableProviderManagedSectorIDs;
	}
	
	
	/**
	 * Validates the specified sector identifier URI.
	 *
	 * @param sectorIDURI  The sector identifier URI. Must not be
	 *                     {@code null}.
	 * @param redirectURIs The client redirection URIs, {@code null} if
	 *                     none.
	 *
	 * @throws GeneralException If the sector identifier URI is invalid,
	 *                          couldn't be retrieved, or doesn't list
	 *                          all redirection URIs.
	 */
	public void validate(final URI sectorIDURI, final @Nullable Set<URI> redirectURIs)
		throws GeneralException {
		
		// A URN is checked first because it has no host to retrieve. When enabled, it is accepted
		// without any retrieval.
		if (SectorIDResolver.isURN(sectorIDURI)) {
			if (! enableProviderManagedSectorIDs) {
				throw new GeneralException("Invalid sector_identifier_uri: URN sector identifiers are not enabled", RegistrationError.INVALID_CLIENT_METADATA);
			}
			return;
		}
		
		// Rejects http URLs and https URIs that carry no host, before any network call.
		if (! "https".equalsIgnoreCase(sectorIDURI.getScheme()) || sectorIDURI.getHost() == null) {
			throw new GeneralException("Invalid sector_identifier_uri: Must be an https URL", RegistrationError.INVALID_CLIENT_METADATA);
		}
		
		Resource resource;
		try {
			resource = retriever.retrieveResource(sectorIDURI.toURL());
		} catch (IOException | IllegalArgumentException e) {
			throw new GeneralException("Couldn't retrieve sector_identifier_uri: " + e.getMessage(), RegistrationError.INVALID_CLIENT_METADATA);
		}
		
		JSONArray jsonArray;
		try {
			// Content that is valid JSON but not an array also throws ParseException.
			jsonArray = JSONArrayUtils.parse(resource.getContent());
		} catch (ParseException e) {
			throw new GeneralException("Invalid sector_identifier_uri content: Not a JSON array: " + e.getMessage(), RegistrationError.INVALID_CLIENT_METADATA);
		}
		
		Set<String> listedURIs = new HashSet<>();
		// Items that aren't strings are skipped silently.
		for (Object item: jsonArray) {
			if (item instanceof String) {
				listedURIs.add((String) item);
			}
		}
		
		// With no redirection URIs the content must still be a JSON array, but nothing else is
		// checked. An empty set likewise passes the loop below.
		if (redirectURIs == null) {
			return;
		}
		
		for (URI redirectURI: redirectURIs) {
			if (! listedURIs.contains(redirectURI.toString())) {
				throw new GeneralException("The redirection URI " + redirectURI + " is not listed at the sector_identifier_uri", RegistrationError.INVALID_REDIRECT_URI);
			}
		}
	}
}
