package com.nimbusds.openid.connect.provider.authz.resolvers;

import com.nimbusds.oauth2.sdk.Scope;

import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Resolved requested and consented scope.
 *
 * @param newlyRequestedScope The newly requested scope, i.e. requested
 *                            scope values excluding any already consented
 *                            to by the subject. Never {@code null}.
 * @param consentedScope      The already consented to scope that is
 *                            re-applied (assuming there are no other scope
 *                            changes). Never {@code null}.
 * @param otherConsentedScope The already consented to scope values that do
 *                            not apply to the current auth request (would
 *                            be removed). Never {@code null}.
 */
@Immutable
public record ResolvedScopeRequest(Scope newlyRequestedScope, Scope consentedScope, Scope otherConsentedScope) {


	/**
	 * Creates a new resolved requested and consented scope.
	 *
	 * @param newlyRequestedScope The newly requested scope, i.e.
	 *                            requested scope values excluding any
	 *                            already consented to by the subject.
	 *                            Must not be {@code null}.
	 * @param consentedScope      The already consented to scope that is
	 *                            reapplied (assuming there are no other
	 *                            scope changes). Must not be {@code null}.
	 * @param otherConsentedScope The already consented to scope values that
	 *                            do not apply to the current auth request
	 *                            (would be removed). Must not be
	 *                            {@code null}.
	 */
	public ResolvedScopeRequest(final Scope newlyRequestedScope,
	                            final Scope consentedScope,
	                            final Scope otherConsentedScope) {
		// Nulls are rejected here, which is what guarantees the "never null" contract.
		this.newlyRequestedScope = Objects.requireNonNull(newlyRequestedScope);
		this.consentedScope = Objects.requireNonNull(consentedScope);
		this.otherConsentedScope = Objects.requireNonNull(otherConsentedScope);
	}


	/**
	 * Returns {@code true} if there are no newly requested scope values.
	 *
	 * @return {@code true} if there are no newly requested scope values.
	 */
	public boolean noNewlyRequestedScopeValues() {

		return newlyRequestedScope.isEmpty();
	}


	/**
	 * Resolves the requested and consented scope.
	 *
	 * @param requestedScope The scope requested by the client for the
	 *                       current authorisation request. May be
	 *                       {@code null} if no scope was requested.
	 * @param consentedScope The scope consented to by the subject. May be
	 *                       empty but not {@code null}.
	 *
	 * @return The resolved requested and consented scope.
	 */
	public static ResolvedScopeRequest resolve(final @Nullable Scope requestedScope,
	                                           final Scope consentedScope) {

		// Each requested value goes to exactly one of the first two scopes. Example: requested
		// "openid email" and consented "openid profile" gives new "email", kept "openid" and other
		// "profile".
		final Scope newlyRequestedScope = new Scope(); // requested, but currently unconsented
		final Scope trimmedConsentedScope = new Scope(); // consented scope by the user that is also currently requested

		final Scope otherConsentedScope = new Scope(); // scope values that would be revoked if granting

		if (requestedScope != null) {
			for (Scope.Value sv: requestedScope) {
				if (consentedScope.contains(sv)) {
					trimmedConsentedScope.add(sv);
				} else {
					newlyRequestedScope.add(sv);
				}
			}
		}

		// Consented values the current request does not ask for. With a null requested scope, all
		// consented values end up here.
		for (Scope.Value sv: consentedScope) {
			if (! trimmedConsentedScope.contains(sv)) {
				otherConsentedScope.add(sv);
			}
		}

		return new ResolvedScopeRequest(newlyRequestedScope, trimmedConsentedScope, otherConsentedScope);
	}
}
