package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Subject;

import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorisation for a subject (end-user or other entity), produced by a
 * grant handler: the authorised scope, and the specifications of the
 * access token, the ID token and the claims.
 */
@Immutable
public class SubjectAuthorization {


	/**
	 * The authorised subject.
	 */
	private final Subject subject;


	/**
	 * The authorised scope.
	 */
	private final Scope scope;


	/**
	 * The access token specification.
	 */
	private final AccessTokenSpec accessTokenSpec;


	/**
	 * The ID token specification.
	 */
	private final IDTokenSpec idTokenSpec;


	/**
	 * The claims specification.
	 */
	private final ClaimsSpec claimsSpec;


	/**
	 * Additional data, {@code null} if none.
	 */
	private final @Nullable JSONObject data;


	/**
	 * Creates a new subject authorisation.
	 *
	 * @param subject         The subject. Must not be {@code null}.
	 * @param scope           The authorised scope. Must not be
	 *                        {@code null}.
	 * @param accessTokenSpec The access token specification. Must not
	 *                        be {@code null}.
	 * @param idTokenSpec     The ID token specification,
	 *                        {@link IDTokenSpec#NONE} for none. Must not
	 *                        be {@code null}.
	 * @param claimsSpec      The claims specification,
	 *                        {@link ClaimsSpec#NONE} for none. Must not
	 *                        be {@code null}.
	 * @param data            Additional data to store with the
	 *                        authorisation, {@code null} if none.
	 */
	public SubjectAuthorization(final Subject subject,
				    final Scope scope,
				    final AccessTokenSpec accessTokenSpec,
				    final IDTokenSpec idTokenSpec,
				    final ClaimsSpec claimsSpec,
				    final @Nullable JSONObject data) {
		// Each required member is checked here, so a null fails right away with a
		// NullPointerException instead of later, when tokens are built. A grant handler that wants
		// no ID token or no claims passes IDTokenSpec.NONE or ClaimsSpec.NONE rather than null.
		this.subject = Objects.requireNonNull(subject);
		this.scope = Objects.requireNonNull(scope);
		this.accessTokenSpec = Objects.requireNonNull(accessTokenSpec);
		this.idTokenSpec = Objects.requireNonNull(idTokenSpec);
		this.claimsSpec = Objects.requireNonNull(claimsSpec);
		// The additional data is the only member that may be null; getData can return null and
		// callers must allow for it.
		this.data = data;
	}


	/**
	 * Returns the authorised subject.
	 *
	 * @return The subject.
	 */
	public Subject getSubject() {
		return subject;
	}


	/**
	 * Returns the authorised scope.
	 *
	 * @return The scope.
	 */
	public Scope getScope() {
		return scope;
	}


	/**
	 * Returns the access token specification.
	 *
	 * @return The access token specification.
	 */
	public AccessTokenSpec getAccessTokenSpec() {
		return accessTokenSpec;
	}


	/**
	 * Returns the ID token specification.
	 *
	 * @return The ID token specification.
	 */
	public IDTokenSpec getIDTokenSpec() {
		return idTokenSpec;
	}


	/**
	 * Returns the claims specification.
	 *
	 * @return The claims specification.
	 */
	public ClaimsSpec getClaimsSpec() {
		return claimsSpec;
	}


	/**
	 * Returns the additional data.
	 *
	 * @return The data, {@code null} if none.
	 */
	public @Nullable JSONObject getData() {
		return data;
	}
}
