package com.nimbusds.openid.connect.provider.authz.resolvers;

import com.nimbusds.jose.JWEObject;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.idtoken.HintedSubject;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenHintValidator;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Hinted subject from id_token_hint request parameter resolver.
 */
@ThreadSafe
public class HintedSubjectResolver {
	
	/**
	 * The ID token hint validator.
	 */
	private final IDTokenHintValidator idTokenHintValidator;
	
	
	/**
	 * Creates a new hinted subject resolver.
	 *
	 * @param idTokenHintValidator The ID token hint validator. Must not
	 *                             be {@code null}.
	 */
	public HintedSubjectResolver(final IDTokenHintValidator idTokenHintValidator) {
		assert idTokenHintValidator != null;
		this.idTokenHintValidator = idTokenHintValidator;
	}
	
	
	/**
	 * Extracts the ID token hint claim from an authorisation request.
	 *
	 * @param authzRequest The authorisation request. Must not be
	 *                     {@code null}.
	 *
	 * @return The ID token hint, {@code null} if not specified.
	 */
	public static @Nullable JWT extractIDTokenHint(final AuthorizationRequest authzRequest) {

		// Only OIDC requests can carry id_token_hint.
		if (! (authzRequest instanceof AuthenticationRequest)) {
			// Skip, OAuth 2.0 request
			return null;
		}
		
		return ((AuthenticationRequest)authzRequest).getIDTokenHint();
	}
	
	
	/**
	 * Resolves the hinted subject.
	 *
	 * @param authzRequest The authorisation request. Must not be
	 *                     {@code null}.
	 * @param clientInfo   The client information. Must not be
	 *                     {@code null}.
	 * @param tenantCtx    The tenant context. Must not be {@code null}.
	 *
	 * @return The hinted subject, {@code null} if not present.
	 *
	 * @throws GeneralException On a validation exception or a server
	 *                          error.
	 */
	public @Nullable HintedSubject resolve(final AuthorizationRequest authzRequest,
	                                       final OIDCClientInformation clientInfo,
	                                       final TenantContext tenantCtx)
		throws GeneralException {
		
		JWT idTokenHint = extractIDTokenHint(authzRequest);
		if (idTokenHint == null) {
			return null;
		}

		try {
			// The validator is given this client's information directly, not a looked-up copy.
			return idTokenHintValidator.validateIDTokenHint(idTokenHint, () -> clientInfo, tenantCtx);

		} catch (BadJWTException | ClientMetadataConflictException | GeneralException e) {
			
			String clientFeedback = "Invalid id_token_hint";
			
			// Each failure kind gets its own log code and level. A metadata conflict is a warning,
			// claim errors are errors, and bad JWTs are only debug.
			if (e instanceof ClientMetadataConflictException) {
				ProviderLoggers.AUTHZ.warn("[OP1200]{} Couldn't verify id_token_hint: {}", LogUtils.log(tenantCtx), e.getMessage());
			} else if (e instanceof GeneralException) {
				ProviderLoggers.AUTHZ.error("[OP1201]{} Invalid id_token_hint claim(s): {}", LogUtils.log(tenantCtx), e.getMessage());
			} else {
				ProviderLoggers.AUTHZ.debug("[OP1204]{} Invalid id_token_hint: {}", LogUtils.log(tenantCtx), e.getMessage());
				// Only for an encrypted hint is the validation message shown to the client, and
				// then only its characters that are legal in an error description.
				if (idTokenHint instanceof JWEObject) {
					// Include the legal characters of the message
					StringBuilder safeMessage = new StringBuilder(": ");
					for (char c: e.getMessage().toCharArray()) {
						if (ErrorObject.isLegal(c)) {
							safeMessage.append(c);
						}
					}
					clientFeedback += safeMessage;
				}
			}
			
			// Every failure is turned into an invalid_request error sent to the client's redirect,
			// and the original is kept as the cause.
			throw new GeneralException(
				e.getMessage(),
				OAuth2Error.INVALID_REQUEST.appendDescription(": " + clientFeedback),
				authzRequest.getClientID(),
				authzRequest.getRedirectionURI(),
				authzRequest.impliedResponseMode(),
				authzRequest.getState(),
				e
			);
		}
	}
}
