package com.nimbusds.openid.connect.provider.reg.validation;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.client.RegistrationError;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.openid.connect.provider.authz.RedirectURITemplate;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.sdk.rp.ApplicationType;

import java.net.URI;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Extended validator for client registered redirection URIs, with
 * support for redirection URI templates.
 */
@ThreadSafe
public final class ExtendedRedirectURIValidator {
	
	
	/**
	 * The maximum allowed redirection URI length, in characters.
	 */
	public static final int MAX_ALLOWED_LENGTH = 1024;
	
	
	/**
	 * If {@code true} http redirection URIs to a DNS host are rejected.
	 */
	private final boolean requireTLSRedirectionURIs;
	
	
	/**
	 * If {@code true} allows registering authorisation redirects to
	 * localhost, for development or test purposes (insecure).
	 */
	private final boolean allowLocalhostRedirectionURIsForTest;
	
	
	/**
	 * Creates a new extended redirection URI validator.
	 *
	 * @param requireTLSRedirectionURIs             Specifies whether http
	 *                                              redirection URIs to a
	 *                                              DNS host are
	 *                                              rejected.
	 * @param allowLocalhostRedirectionURIsForTest  Specifies whether to
	 *                                              register authorisation
	 *                                              redirects to localhost
	 *                                              for development or
	 *                                              test purposes
	 *                                              (insecure).
	 */
	public ExtendedRedirectURIValidator(final boolean requireTLSRedirectionURIs, final boolean allowLocalhostRedirectionURIsForTest) {
		
		this.requireTLSRedirectionURIs = requireTLSRedirectionURIs;
		this.allowLocalhostRedirectionURIsForTest = allowLocalhostRedirectionURIsForTest;
	}
	
	
	/**
	 * If no authorisation grant requiring a redirection URI is
	 * registered clears the specified redirection URIs (if any).
	 * Such grants are: authorisation code, implicit.
	 *
	 * @param grantTypes         The registered grant types. Must not be
	 *                           {@code null}.
	 * @param redirectionURIs    The redirection URIs to clear. May be
	 *                           {@code null}.
	 *
	 * @return {@code null} if redirection URIs to clear aren't
	 *         applicable to any of the client grant types.
	 */
	public static @Nullable Set<URI> clearIfNotRequired(final Set<GrantType> grantTypes, @Nullable final Set<URI> redirectionURIs) {
		
		// A null input stays null, while a non-empty set is returned unchanged only when an
		// authorization code or implicit grant is present.
		if (redirectionURIs == null) {
			return null;
		}
		
		if (! grantTypes.contains(GrantType.AUTHORIZATION_CODE) &&
			! grantTypes.contains(GrantType.IMPLICIT)) {
			return null;
		}
		
		return redirectionURIs;
	}
	
	
	/**
	 * Validates the redirection URIs registered for a new client.
	 *
	 * @param appType          The declared client application type.
	 * @param grantTypes       The registered grant types.
	 * @param redirectionURIs  The redirection URIs, {@code null} if
	 *                         none are registered.
	 *
	 * @throws InvalidRegistrationException If the registered redirection
	 *                                      URIs are invalid.
	 */
	public void validate(final ApplicationType appType, final Set<GrantType> grantTypes, @Nullable final Set<URI> redirectionURIs)
		throws InvalidRegistrationException {
		
		// Are redirect URIs needed?
		if (! grantTypes.contains(GrantType.AUTHORIZATION_CODE) &&
			! grantTypes.contains(GrantType.IMPLICIT)) {
			// Nope
			return;
		}
		
		// An authorization code or implicit client must register at least one URI; both null and
		// empty sets are rejected.
		if (CollectionUtils.isEmpty(redirectionURIs)) {
			ErrorObject error = RegistrationError.INVALID_REDIRECT_URI.appendDescription(
				": Missing redirection URI(s)");
			throw new InvalidRegistrationException(error);
		}
		
		// Scheme and length are checked for every URI before any type-specific check. The length
		// limit counts characters of the full string form.
		for (URI uri: redirectionURIs) {
			
			if (uri.getScheme() == null) {
				ErrorObject error = RegistrationError.INVALID_REDIRECT_URI.appendDescription(
					": The redirection URIs must have a scheme");
				throw new InvalidRegistrationException(error);
			}
			
			if (uri.toString().length() > MAX_ALLOWED_LENGTH) {
				ErrorObject error = RegistrationError.INVALID_REDIRECT_URI.appendDescription(
					": The redirection URIs must not exceed " + MAX_ALLOWED_LENGTH + " characters");
				throw new InvalidRegistrationException(error);
			}
		}
		
		if (ApplicationType.WEB.equals(appType)) {
			
			for (URI uri: redirectionURIs) {
				
				// Allow redirection URI templates
				try {
					// Templates skip the host-type checks below but have already passed the scheme
					// and length checks above.
					if (RedirectURITemplate.isTemplateWithException(uri)) {
						// Redirection URI template
						continue;
					}
				} catch (ParseException e) {
					ErrorObject error = RegistrationError.INVALID_REDIRECT_URI.appendDescription(": Illegal redirection URI template: " + e.getMessage());
					throw new InvalidRegistrationException(error);
				}
				
				RedirectURIType uriType = RedirectURIType.detect(uri);
				
				if (RedirectURIType.HTTPS_HOST == uriType) {
					// ok
				} else if (RedirectURIType.HTTP_HOST == uriType) {
					
					// Plain http to a DNS host is allowed for web clients only when TLS is not
					// required, and never with the implicit grant.
					if (requireTLSRedirectionURIs) {
						ErrorObject error = RegistrationError.INVALID_REDIRECT_URI.appendDescription(
							": Web clients (application_type=web) must register an https host");
						throw new InvalidRegistrationException(error);
					}
					
					// http allowed, now check if implicit
					if (grantTypes.contains(GrantType.IMPLICIT)) {
						ErrorObject error = RegistrationError.INVALID_REDIRECT_URI.appendDescription(
							": Web clients (application_type=web) must register an https host for the implicit OAuth grant");
						throw new InvalidRegistrationException(error);
					}
				} else if (RedirectURIType.HTTP_LOCALHOST == uriType || RedirectURIType.HTTPS_LOCALHOST == uriType) {
					
					// Both http and https localhost URIs are rejected for web clients unless the
					// test flag is set.
					if (allowLocalhostRedirectionURIsForTest) {
						// ok
					} else {
						ErrorObject error = RegistrationError.INVALID_REDIRECT_URI.appendDescription(
							": Web clients (application_type=web) must register a web host (non-localhost) URI");
						throw new InvalidRegistrationException(error);
					}
				} else {
					ErrorObject error = RegistrationError.INVALID_REDIRECT_URI.appendDescription(
						": Web clients (application_type=web) must register a web host URL");
					throw new InvalidRegistrationException(error);
				}
			}
			
		} else if (ApplicationType.NATIVE.equals(appType)) {
			
			for (URI uri: redirectionURIs) {
				
				RedirectURIType uriType = RedirectURIType.detect(uri);
				
				// Native clients accept http localhost without any flag; https localhost falls
				// through to the final error branch.
				if (RedirectURIType.HTTP_LOCALHOST == uriType) {
					// ok
				} else if (RedirectURIType.HTTPS_HOST == uriType) {
					// ok
				} else if (RedirectURIType.CUSTOM_SCHEME == uriType) {
					// ok
				} else {
					String stdErrorMsg = ": Native clients must register http://localhost, http://127.0.0.1, http://[::1], https URL or custom URI";
					// http to a DNS host is rejected when TLS is required or when the client uses
					// the implicit grant.
					if (RedirectURIType.HTTP_HOST == uriType) {
						if (requireTLSRedirectionURIs) {
							ErrorObject error = RegistrationError.INVALID_REDIRECT_URI.appendDescription(stdErrorMsg);
							throw new InvalidRegistrationException(error);
						}
						
						// http allowed, now check if implicit
						if (grantTypes.contains(GrantType.IMPLICIT)) {
							ErrorObject error = RegistrationError.INVALID_REDIRECT_URI.appendDescription(
								": Native clients (application_type=native) must not register an http host for the implicit OAuth grant");
							throw new InvalidRegistrationException(error);
						}
					} else {
						ErrorObject error = RegistrationError.INVALID_REDIRECT_URI.appendDescription(stdErrorMsg);
						throw new InvalidRegistrationException(error);
					}
				}
			}
			
		} else {
			// Paranoid
			ErrorObject error = RegistrationError.INVALID_CLIENT_METADATA.appendDescription(
				": Unknown application type");
			// Both a null application type and one that is neither web nor native end here.
			throw new InvalidRegistrationException(error);
		}
	}
	
	
	/**
	 * Validates the post-logout redirection URIs registered for a new
	 * client.
	 *
	 * @param redirectionURIs The redirection URIs, {@code null} if
	 *                        none are registered.
	 *
	 * @throws InvalidRegistrationException If the registered redirection
	 *                                      URIs are invalid.
	 */
	public void validatePostLogout(@Nullable final Set<URI> redirectionURIs)
		throws InvalidRegistrationException {
		
		// Post-logout URIs are optional, so null or empty passes. Only scheme and length are
		// checked, with no host-type rules.
		if (CollectionUtils.isEmpty(redirectionURIs)) {
			return;
		}
		
		for (URI uri: redirectionURIs) {
			
			if (uri.getScheme() == null) {
				throw new InvalidRegistrationException(
					"post_logout_redirect_uris",
					"Post-logout redirection URIs must have a scheme");
			}
			
			if (uri.toString().length() > MAX_ALLOWED_LENGTH) {
				throw new InvalidRegistrationException(
					"post_logout_redirect_uris",
					"Post-logout redirection URIs must not exceed " + MAX_ALLOWED_LENGTH + " characters");
			}
		}
	}
}
