package com.nimbusds.openid.connect.provider.common;

import com.nimbusds.oauth2.sdk.client.ClientMetadata;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Proof key for code exchange (PKCE) utilities.
 */
public class PKCEUtils {


	/**
	 * The client metadata field for the code challenge method.
	 */
	public static final String CLIENT_METADATA_FIELD = "code_challenge_method";


	/**
	 * Returns the code challenge method from a client metadata instance.
	 *
	 * @param clientMetadata The client metadata. Must not be
	 *                       {@code null}.
	 *
	 * @return The client's preferred code challenge method, {@code null}
	 *         if not specified.
	 */
	public static @Nullable CodeChallengeMethod getCodeChallengeMethod(final ClientMetadata clientMetadata) {

		// The method is stored as a custom field, so absence means no preferred method.
		Object value = clientMetadata.getCustomField(CLIENT_METADATA_FIELD);
		if (value == null) {
			return null;
		}

		return CodeChallengeMethod.parse(value.toString());
	}


	/**
	 * Sets the code challenge method to the specified client metadata.
	 *
	 * @param clientMetadata The client metadata. Must not be
	 *                       {@code null}.
	 * @param method         The client's preferred code challenge 
	 *                       method, {@code null} if not set / required.
	 */
	public static void setCodeChallengeMethod(final ClientMetadata clientMetadata, final @Nullable CodeChallengeMethod method) {

		if (method == null) {
			// A null method removes the field rather than storing null, so a later get returns
			// null.
			clientMetadata.getCustomFields().remove(CLIENT_METADATA_FIELD);
			return;
		}
		clientMetadata.setCustomField(CLIENT_METADATA_FIELD, method.getValue());
	}


	/**
	 * Parses a code challenge method.
	 *
	 * @param value The string value. May be {@code null} or blank.
	 *
	 * @return The parsed code challenge method, {@code null} if the
	 *         input string wasn't specified or was blank.
	 */
	public static @Nullable CodeChallengeMethod parseCodeChallengeMethod(final @Nullable String value) {

		// Blank input gives null instead of a method parsed from empty text.
		if (StringUtils.isBlank(value)) {
			return null;
		}

		return CodeChallengeMethod.parse(value);
	}


	/**
	 * Private constructor.
	 */
	private PKCEUtils() {}
}
