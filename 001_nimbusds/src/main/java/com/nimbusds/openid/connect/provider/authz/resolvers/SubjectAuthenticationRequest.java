package com.nimbusds.openid.connect.provider.authz.resolvers;


import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.op.ACRRequest;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * A pending request to authenticate the subject, with the hints and
 * requirements that the authorisation request puts on the authentication.
 *
 * @param reason         The reason for the authentication, e.g.
 *                       {@code no_session}, {@code expired},
 *                       {@code max_age}, {@code acr}, {@code sub},
 *                       {@code login}. Must not be {@code null}.
 * @param requiredSubject The subject that must be authenticated (from an
 *                        ID token hint), {@code null} if any.
 * @param loginHint       The login hint, {@code null} if none.
 * @param acrRequest      The requested ACR values, {@code null} if none.
 * @param selectAccount   {@code true} if the request asks the end-user
 *                        to select an account.
 * @param createAccount   {@code true} if the request asks to create an
 *                        account.
 */
@Immutable
public record SubjectAuthenticationRequest(String reason,
					   @Nullable Subject requiredSubject,
					   @Nullable String loginHint,
					   @Nullable ACRRequest acrRequest,
					   boolean selectAccount,
					   boolean createAccount) {
}
