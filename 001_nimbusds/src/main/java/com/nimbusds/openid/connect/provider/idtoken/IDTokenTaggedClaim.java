package com.nimbusds.openid.connect.provider.idtoken;

import com.nimbusds.oauth2.sdk.util.CollectionUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Tagged claim name utilities.
 */
public class IDTokenTaggedClaim {


	/**
	 * The tagged claim name prefix.
	 */
	public static final String PREFIX = "id_token:";


	/**
	 * Returns {@code true} if the claim name is tagged with the
	 * {@link #PREFIX ID token prefix}.
	 *
	 * @param claimName The claim name, {@code null} if unspecified.
	 *
	 * @return {@code true} if tagged, else {@code false}.
	 */
	public static boolean isTagged(@Nullable final String claimName) {

		// The check is case-sensitive: "ID_TOKEN:x" is not tagged.
		return claimName != null && claimName.startsWith(PREFIX);
	}


	/**
	 * Returns a filtered set containing only the tagged claim names
	 * with the prefix removed.
	 *
	 * @param claimNames The claim names, {@code null} if unspecified.
	 *
	 * @return A set with the filtered claim names, empty set if none.
	 */
	public static Set<String> filterTaggedAndStripPrefix(@Nullable final Set<String> claimNames) {

		if (CollectionUtils.isEmpty(claimNames)) {
			return Collections.emptySet();
		}

		Set<String> out = new HashSet<>();

		for (String claimName : claimNames) {
			if (isTagged(claimName)) {
				// Duplicates collapse after stripping: "id_token:email" and a second tagged
				// "id_token:email" yield one "email".
				out.add(stripPrefix(claimName));
			}
		}

		return out;
	}


	/**
	 * Strips the tagged claim name prefix.
	 *
	 * @param claimName The claim name, {@code null} if unspecified.
	 *
	 * @return The claim name without the prefix, {@code null} if not
	 *         specified.
	 */
	public static String stripPrefix(@Nullable final String claimName) {

		if (isTagged(claimName)) {
			// For example, "id_token:email" becomes "email". Untagged names and null come back
			// unchanged.
			return claimName.substring(PREFIX.length());
		} else {
			return claimName;
		}
	}


	/**
	 * Strips the tagged claim name prefix in a claim names set.
	 *
	 * @param claimNames The claim names, {@code null} if unspecified.
	 *
	 * @return A set of the claim names without the prefix, the
	 *         original set if {@code null} or empty.
	 */
	public static Set<String> stripPrefix(@Nullable final Set<String> claimNames) {

		if (CollectionUtils.isEmpty(claimNames)) {
			// Null or empty input is returned as is rather than copied, so callers may receive
			// null back.
			return claimNames;
		}

		Set<String> out = new HashSet<>();

		for (String claimName : claimNames) {
			// Stripping can merge names: "email" and "id_token:email" both become one "email"
			// entry.
			out.add(stripPrefix(claimName));
		}

		return out;
	}


	/**
	 * Removes any tagged claims.
	 *
	 * @param claimNames The claim names, {@code null} if unspecified.
	 *
	 * @return A set containing only the untagged claims, the original
	 *         set if {@code null} or empty.
	 */
	public static Set<String> removeTagged(@Nullable final Set<String> claimNames) {

		if (CollectionUtils.isEmpty(claimNames)) {
			return claimNames;
		}

		Set<String> out = new HashSet<>();

		for (String claimName : claimNames) {
			if (! isTagged(claimName)) {
				out.add(claimName);
			}
		}

		return out;
	}


	/**
	 * Private constructor.
	 */
	private IDTokenTaggedClaim() { }
}
