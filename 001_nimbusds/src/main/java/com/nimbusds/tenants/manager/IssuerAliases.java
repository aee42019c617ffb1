package com.nimbusds.tenants.manager;

import com.nimbusds.oauth2.sdk.id.Issuer;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The issuer aliases of a tenant, set by the {@code op.issuerAliases}
 * property as a list separated by spaces or commas.
 */
@Immutable
public final class IssuerAliases {


	/**
	 * The property name.
	 */
	public static final String PROPERTY_NAME = "op.issuerAliases";


	/**
	 * The aliases.
	 */
	private final Set<Issuer> aliases;


	/**
	 * Creates new issuer aliases.
	 *
	 * @param aliases The aliases, empty if none.
	 */
	public IssuerAliases(final Set<Issuer> aliases) {
		// The caller's set is copied into an insertion-ordered set and wrapped read-only. Later
		// changes to the caller's set don't alter the aliases.
		this.aliases = Collections.unmodifiableSet(new LinkedHashSet<>(aliases));
	}


	/**
	 * Parses issuer aliases from the {@link #PROPERTY_NAME} property
	 * value.
	 *
	 * @param value The property value, {@code null} if not set.
	 *
	 * @return The issuer aliases.
	 */
	public static IssuerAliases parse(final @Nullable String value) {

		Set<Issuer> set = new LinkedHashSet<>();
		if (value != null) {
			// Runs of whitespace and commas are one separator, so "a, b,,c" gives a, b and c. A
			// leading separator yields an empty token, which is skipped. Duplicates collapse in
			// the set.
			for (String s: value.split("[\\s,]+")) {
				if (! s.isEmpty()) {
					set.add(new Issuer(s));
				}
			}
		}
		return new IssuerAliases(set);
	}


	/**
	 * Returns {@code true} if aliases are configured.
	 *
	 * @return {@code true} if there is at least one alias.
	 */
	public boolean areConfigured() {
		return ! aliases.isEmpty();
	}


	/**
	 * Returns {@code true} if the specified issuer is an allowed alias.
	 *
	 * @param issuer The issuer, {@code null} if none.
	 *
	 * @return {@code true} if allowed, else {@code false}.
	 */
	public boolean isAllowed(final @Nullable Issuer issuer) {
		// Null is never allowed. Matching is by Issuer equality, with no trimming or normalisation
		// here.
		return issuer != null && aliases.contains(issuer);
	}
}
