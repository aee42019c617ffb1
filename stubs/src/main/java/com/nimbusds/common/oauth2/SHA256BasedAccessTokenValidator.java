/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.common.oauth2;


import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.BearerTokenError;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import net.jcip.annotations.ThreadSafe;


/**
 * Master access token validator that compares the SHA-256 hash of the
 * Bearer token (RFC 6750) passed by a web API caller with the configured
 * hashes, hex encoded. With no configured hash access is disabled.
 */
@ThreadSafe
public class SHA256BasedAccessTokenValidator implements MasterAccessTokenValidator {


	/**
	 * The configured token hashes.
	 */
	private final List<byte[]> tokenHashes;


	/**
	 * Creates a new SHA-256 based access token validator.
	 *
	 * @param tokenHashes The SHA-256 hashes of the accepted tokens, hex
	 *                    encoded (64 characters), empty to disable
	 *                    access. Must not be {@code null}.
	 *
	 * @throws IllegalArgumentException If a hash is not a 64 character
	 *                                  hex string.
	 */
	public SHA256BasedAccessTokenValidator(final String[] tokenHashes) {

		List<byte[]> hashes = new ArrayList<>(tokenHashes.length);

		for (String h: tokenHashes) {
			hashes.add(parseHash(h));
		}

		this.tokenHashes = Collections.unmodifiableList(hashes);
	}


	/**
	 * Parses a hex-encoded SHA-256 hash.
	 */
	private static byte[] parseHash(final String hex) {

		if (hex == null || ! hex.trim().matches("[0-9a-fA-F]{64}")) {
			throw new IllegalArgumentException("The access token SHA-256 hash must be 64 hex characters");
		}
		return HexFormat.of().parseHex(hex.trim().toLowerCase(Locale.ROOT));
	}


	/**
	 * Creates a new SHA-256 based access token validator from
	 * properties: the hash under {@code propertyName} plus any hashes
	 * under keys starting with {@code additionalPropertyNamePrefix}.
	 *
	 * @param pr                           The property retriever. Must
	 *                                     not be {@code null}.
	 * @param propertyName                 The name of the main hash
	 *                                     property.
	 * @param required                     {@code true} if the main hash
	 *                                     must be set.
	 * @param additionalPropertyNamePrefix The key prefix of additional
	 *                                     hashes, {@code null} if none.
	 *
	 * @return The validator.
	 *
	 * @throws PropertyParseException If a required hash is missing or a
	 *                                hash is not valid.
	 */
	public static SHA256BasedAccessTokenValidator from(final PropertyRetriever pr,
							   final String propertyName,
							   final boolean required,
							   final String additionalPropertyNamePrefix)
		throws PropertyParseException {

		List<String> hashes = new ArrayList<>();

		String main = required ? pr.getString(propertyName) : pr.getOptString(propertyName, null);

		if (main != null) {
			if (! main.trim().matches("[0-9a-fA-F]{64}")) {
				throw new PropertyParseException("The access token SHA-256 hash must be 64 hex characters", propertyName, main);
			}
			hashes.add(main);
		}

		if (additionalPropertyNamePrefix != null) {
			for (String h: pr.getOptStringListMulti(additionalPropertyNamePrefix, Collections.emptyList())) {
				if (! h.trim().matches("[0-9a-fA-F]{64}")) {
					throw new PropertyParseException("The access token SHA-256 hash must be 64 hex characters", additionalPropertyNamePrefix + "*", h);
				}
				hashes.add(h);
			}
		}

		return new SHA256BasedAccessTokenValidator(hashes.toArray(new String[0]));
	}


	/**
	 * Returns the number of configured tokens.
	 *
	 * @return The number of configured token hashes.
	 */
	public int getNumberConfiguredTokens() {

		return tokenHashes.size();
	}


	/**
	 * Indicates whether access is disabled, with no configured token.
	 *
	 * @return {@code true} if access is disabled.
	 */
	public boolean accessIsDisabled() {

		return tokenHashes.isEmpty();
	}


	/**
	 * Checks whether the specified token matches a configured hash, in
	 * constant time.
	 *
	 * @param accessToken The access token, {@code null} never matches.
	 *
	 * @return {@code true} if the token is valid.
	 */
	public boolean isValid(final BearerAccessToken accessToken) {

		if (accessToken == null) {
			return false;
		}

		byte[] hash;
		try {
			hash = MessageDigest.getInstance("SHA-256").digest(accessToken.getValue().getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}

		boolean match = false;
		for (byte[] expected: tokenHashes) {
			match |= MessageDigest.isEqual(expected, hash);
		}
		return match;
	}


	/**
	 * Creates an HTTP error response exception for a Bearer token error.
	 */
	private static WebApplicationException toException(final BearerTokenError error) {

		return new WebApplicationException(
			Response.status(error.getHTTPStatusCode())
				.header("WWW-Authenticate", error.toWWWAuthenticateHeader())
				.type(MediaType.APPLICATION_JSON)
				.entity(error.toJSONObject().toJSONString())
				.build());
	}


	/**
	 * Validates the Bearer access token in the specified
	 * {@code Authorization} header value: 403 Forbidden if access is
	 * disabled, 401 Unauthorized with a {@code WWW-Authenticate} header
	 * if the token is missing ({@code Bearer}) or invalid
	 * ({@code invalid_token}).
	 */
	@Override
	public void validateBearerAccessToken(final String authzHeader)
		throws WebApplicationException {

		if (accessIsDisabled()) {
			throw new WebApplicationException(
				Response.status(Response.Status.FORBIDDEN)
					.type(MediaType.APPLICATION_JSON)
					.entity("{\"error\":\"access_denied\",\"error_description\":\"Web API disabled\"}")
					.build());
		}

		if (authzHeader == null || authzHeader.isBlank()) {
			throw toException(BearerTokenError.MISSING_TOKEN);
		}

		String[] parts = authzHeader.trim().split("\\s+");

		if (parts.length != 2 || ! parts[0].equalsIgnoreCase("Bearer")) {
			throw toException(BearerTokenError.INVALID_TOKEN);
		}

		if (! isValid(new BearerAccessToken(parts[1]))) {
			throw toException(BearerTokenError.INVALID_TOKEN);
		}
	}
}
