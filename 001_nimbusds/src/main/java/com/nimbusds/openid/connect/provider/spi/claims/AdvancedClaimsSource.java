package com.nimbusds.openid.connect.provider.spi.claims;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;

import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Service provider interface (SPI) for a source of OpenID Connect claims
 * about subjects (end-users) which is also given the context of the
 * request. Implementations are loaded with {@link java.util.ServiceLoader}.
 */
public interface AdvancedClaimsSource extends CommonClaimsSource {


	/**
	 * Gets the requested claims about a subject.
	 *
	 * @param subject        The subject. Must not be {@code null}.
	 * @param claims         The names of the requested claims, with
	 *                       optional language tags ({@code name#lang}).
	 *                       Must not be {@code null}.
	 * @param claimsLocales  The preferred locales for the claim values,
	 *                       by order of preference, {@code null} if not
	 *                       specified.
	 * @param requestContext The context of the claims request. Must not
	 *                       be {@code null}.
	 *
	 * @return The claims, {@code null} if the subject wasn't found.
	 *
	 * @throws Exception If retrieval of the claims failed.
	 */
	@Nullable UserInfo getClaims(final Subject subject,
				     final Set<String> claims,
				     final @Nullable List<LangTag> claimsLocales,
				     final ClaimsSourceRequestContext requestContext)
		throws Exception;
}
