package com.nimbusds.openid.connect.provider.authz;

import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.StringUtils;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;

import java.net.URI;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Redirect URI template utility.
 */
public final class RedirectURITemplate {


	/**
	 * The URN scheme, RFC 8141.
	 */
	public static final String SCHEME = "urn";


	/**
	 * The redirect URI template prefix in the URN namespace.
	 */
	public static final String PREFIX = "c2id:redirect_uri_template:";


	/**
	 * The parameter placeholder.
	 */
	public static final String PLACEHOLDER = "[param]";


	/**
	 * Applies a valid redirect URI template to an input parameter.
	 *
	 * @param template The redirect URI template. Must be a valid URN,
	 *                 with a scheme, a colon, then {@link #PREFIX}
	 *                 and a value containing {@link #PLACEHOLDER}.
	 *                 Must not be {@code null}.
	 * @param param    The input parameter, encoded as a URI component.
	 *                 Must not be {@code null}.
	 *
	 * @return The final redirect URI.
	 *
	 * @throws ProviderException If the template or parameter value is
	 *                           invalid.
	 */
	public static URI applyToValidTemplate(final URI template, final String param) {

		try {
			// A null param fails here and is rethrown as ProviderException.
			Objects.requireNonNull(param);

			String prefixRemoved = template
				.toString()
				.substring(SCHEME.length() + 1 + PREFIX.length()); // + 1 for colon

			return new URI(prefixRemoved.replace(PLACEHOLDER, param));

		} catch (Exception e) {
			// The exceptions possible here and the ProviderException are all runtime
			throw new ProviderException(e.getMessage(), e);
		}
	}


	/**
	 * Applies a valid redirect URI template to an input parameter in
	 * the specified authorisation request.
	 *
	 * @param request The authorisation request. Must not be
	 *                {@code null}.
	 * @param param   The input parameter, encoded as a URI component.
	 *                If {@code null} or blank no change is made.
	 *
	 * @return The original authorisation request if the redirection URI
	 *         is not a valid redirect URI template, or a new
	 *         authorisation request with a substituted redirection URI,
	 *         as applicable.
	 *
	 * @throws ProviderException If the template or parameter value is
	 *                           invalid.
	 */
	public static AuthorizationRequest apply(final AuthorizationRequest request, final @Nullable String param) {

		// A blank or null param, or a request without a redirect URI, leaves the request
		// unchanged.
		if (StringUtils.isBlank(param) || request.getRedirectionURI() == null) {
			return request;
		}

		URI redirectURI = request.getRedirectionURI();

		// isTemplate also returns false for a prefixed URN with zero or several placeholders, so
		// such requests pass through unchanged.
		if (! isTemplate(redirectURI)) {
			return request;
		}

		final URI finalRedirectURI = applyToValidTemplate(redirectURI, param);

		// AuthenticationRequest is a subtype of AuthorizationRequest. It is tested first so the
		// OpenID-specific parameters are kept.
		if (request instanceof AuthenticationRequest) {
			return new AuthenticationRequest.Builder((AuthenticationRequest) request)
				.redirectionURI(finalRedirectURI)
				.build();
		} else {
			// Generic OAuth 2.0 request
			return new AuthorizationRequest.Builder(request)
				.redirectionURI(finalRedirectURI)
				.build();
		}
	}


	/**
	 * Applies a valid redirect URI template to an input parameter in
	 * the specified general exception.
	 *
	 * @param e     The general exception. Must not be {@code null}.
	 * @param param The input parameter, encoded as a URI component.
	 *              If {@code null} or blank no change is made.
	 *
	 * @return The original general exception if the redirection URI is
	 *         not a valid redirect URI template, or a new general
	 *         exception with a substituted redirection URI, as
	 *         applicable.
	 *
	 * @throws ProviderException If the template or parameter value is
	 *                           invalid.
	 */
	public static GeneralException apply(final GeneralException e, final @Nullable String param) {

		if (StringUtils.isBlank(param) || e.getRedirectionURI() == null) {
			return e;
		}

		if (! isTemplate(e.getRedirectionURI())) {
			return e;
		}

		final URI finalRedirectURI = applyToValidTemplate(e.getRedirectionURI(), param);

		// The subtype is tested first so the client metadata survives the rewrite.
		if (e instanceof GeneralExceptionWithClientInfo) {
			return new GeneralExceptionWithClientInfo(
				e.getMessage(),
				e.getErrorObject(),
				((GeneralExceptionWithClientInfo) e).getOIDCClientInformation(),
				finalRedirectURI,
				e.getResponseMode(),
				e.getState());
		} else {
			return new GeneralException(
				e.getMessage(),
				e.getErrorObject(),
				e.getClientID(),
				finalRedirectURI,
				e.getResponseMode(),
				e.getState(),
				e.getCause());
		}
	}


	/**
	 * Returns {@code true} if the specified redirect URI is a
	 * correctly formatted template.
	 *
	 * <p>The redirection URI template must be a URN, with a scheme, a
	 * colon, then {@link #PREFIX} and a value containing exactly one
	 * {@link #PLACEHOLDER}.
	 *
	 * @param redirectURI The redirect URI to test. Must not be
	 *                    {@code null}.
	 *
	 * @return {@code true} if the specified redirect URI is a URN,
	 *         with the template prefix, and has a single parameter
	 *         placeholder.
	 */
	public static boolean isTemplate(final URI redirectURI) {

		try {
			return isTemplateWithException(redirectURI);
		} catch (ParseException e) {
			return false;
		}
	}


	/**
	 * Returns {@code true} if the specified redirect URI is a
	 * correctly formatted template.
	 *
	 * <p>The redirection URI template must be a URN, with a scheme, a
	 * colon, then a scheme-specific part starting with {@link #PREFIX}
	 * and containing exactly one {@link #PLACEHOLDER}.
	 *
	 * @param redirectURI The redirect URI to test. Must not be
	 *                    {@code null}.
	 *
	 * @return {@code true} if the specified redirect URI is a valid
	 *         template.
	 *
	 * @throws ParseException If the {@link #PLACEHOLDER parameter
	 *                        placeholder} is missing or present more
	 *                        than once.
	 */
	public static boolean isTemplateWithException(final URI redirectURI) throws ParseException {

		// The scheme is compared case-insensitively, but the prefix match below is case-sensitive.
		if (! SCHEME.equalsIgnoreCase(redirectURI.getScheme())) {
			return false;
		}

		if (redirectURI.getSchemeSpecificPart() == null) {
			return false;
		}

		if (! redirectURI.getSchemeSpecificPart().startsWith(PREFIX)) {
			return false;
		}

		String templateValue = redirectURI.getSchemeSpecificPart().substring(PREFIX.length());

		int firstPlaceholder = templateValue.indexOf(PLACEHOLDER);
		if (firstPlaceholder < 0) {
			throw new ParseException("The redirect_uri template must contain a " + PLACEHOLDER + " placeholder");
		}

		// The second search starts after the first placeholder. For "[param][param]" the first is
		// at 0 and the second at 7, which is rejected.
		int secondPlaceholder = templateValue.indexOf(PLACEHOLDER, firstPlaceholder + PLACEHOLDER.length());

		if (secondPlaceholder >= 0) {
			throw new ParseException("The redirect_uri template must contain exactly one " + PLACEHOLDER + " placeholder");
		}

		return true;
	}


	/**
	 * Prevents public instantiation.
	 */
	private RedirectURITemplate() { }
}
