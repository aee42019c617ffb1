package com.nimbusds.openid.connect.provider.reg.validation;

import com.nimbusds.oauth2.sdk.util.URIUtils;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.sdk.rp.ApplicationType;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.net.URI;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Logout URI validator for an OpenID Provider.
 *
 * <p>Supports:
 *
 * <ul>
 *     <li>OpenID Connect Front-Channel Logout 1.0.
 *     <li>OpenID Connect Back-Channel Logout 1.0.
 * </ul>
 */
public class LogoutURIValidator {


	/**
	 * Tests if the scheme, domain and port of the specified URI match those
	 * of any URI in the specified pool.
	 *
	 * @param uri  The URI. Must not be {@code null}.
	 * @param pool The pool of URI. Must not be {@code null}.
	 *
	 * @return {@code true} if the scheme, domain and port match of any
	 *         URI in the pool, else {@code false}.
	 */
	static boolean schemeDomainAndPortMatch(final URI uri, final Set<URI> pool) {

		// Null entries in the pool are skipped, so a null in the redirect URIs cannot match.
		for (URI c: pool) {

			if (c == null) {
				continue;
			}

			if (StringUtils.equals(uri.getScheme(), c.getScheme()) &&
				StringUtils.equals(uri.getHost(), c.getHost()) &&
				uri.getPort() == c.getPort()) {

				return true;
			}
		}

		return false;
	}


	/**
	 * Validates the front-channel logout URI (applicable to OP-initiated
	 * front-channel logout).
	 *
	 * <p>Checks the following - if violated throws an
	 * {@link InvalidRegistrationException}:
	 *
	 * <ul>
	 *     <li>If no URI is specified there is nothing to validate.
	 *     <li>The optional URI must not contain a fragment.
	 *     <li>One or more redirect_uris must be registered.
	 *     <li>Any front-channel logout URI must only include
	 *         scheme, host and port components which match those of
	 *         at least one registered redirect_uri.
	 *     <li>For web clients (application_type=web) the URI scheme
	 *         must be https (with the exception of http for tests).
	 *     <li>For native clients (application_type=native) if the URI
	 *         scheme is http then the host must be localhost or a
	 *         loopback IP address.
	 * </ul>
	 *
	 * @param metadata                     The client metadata. Must not
	 *                                     be {@code null}.
	 * @param allowNonTLSLogoutURIsForTest {@code true} if non-TLS
	 *                                     front-channel logout URIs for
	 *                                     test must be allowed.
	 * @throws InvalidRegistrationException In case of a client metadata
	 *                              violation.
	 */
	public static void validateFrontChannelURI(final OIDCClientMetadata metadata,
						   final boolean allowNonTLSLogoutURIsForTest)
		throws InvalidRegistrationException {

		URI uri = metadata.getFrontChannelLogoutURI();

		if (uri == null) {
			return;
		}

		// The fragment check comes first, so a URI with a fragment is rejected even if the
		// redirect URI checks would also fail.
		if (uri.getFragment() != null){
			throw new InvalidRegistrationException("frontchannel_logout_uri", "The front-channel logout URI must not contain a fragment");
		}

		// Checked before the match so that an empty registration gets its own error message.
		if (CollectionUtils.isEmpty(metadata.getRedirectionURIs())) {
			throw new InvalidRegistrationException("frontchannel_logout_uri", "Front-channel logout requires one or more redirect_uris to be registered");
		}

		if (! schemeDomainAndPortMatch(uri, metadata.getRedirectionURIs())) {
			throw new InvalidRegistrationException("frontchannel_logout_uri", "The front-channel logout URI must match the scheme, host and port of a registered redirect_uri");
		}

		// The https check compares case-sensitively, so "HTTPS" is rejected here even though the
		// back-channel check accepts it.
		if (ApplicationType.WEB.equals(metadata.getApplicationType())) {
			// HTTPS required
			if (! "https".equals(uri.getScheme()) &&
				! ("http".equals(uri.getScheme()) && allowNonTLSLogoutURIsForTest)) {
				throw new InvalidRegistrationException("frontchannel_logout_uri", "The front-channel logout" +
					" URI scheme for web clients (application_type=web) must be https");
			}
		} else if (ApplicationType.NATIVE.equals(metadata.getApplicationType())) {
			// Native clients may use https or a custom scheme freely; only plain http is limited
			// to loopback.
			if ("http".equals(uri.getScheme())) {
				// Must be a localhost or loopback IP address
				if (! URIUtils.isLocalHost(uri)) {
					throw new InvalidRegistrationException("frontchannel_logout_uri", "The front-channel logout" +
						" http URI for native clients (application_type=native) must be localhost or a loopback IP address");
				}
			}
		} else {
			// Any other application type, including null, is reached only here and is accepted
			// when assertions are off.
			assert false;
		}
	}


	/**
	 * Validates the back-channel logout URI (applicable to OP-initiated
	 * back-channel logout).
	 *
	 * <p>Checks the following - if violated throws an
	 * {@link InvalidRegistrationException}:
	 *
	 * <ul>
	 *     <li>The optional URI must not contain a fragment.
	 *     <li>The URI scheme must be https (except for test).
	 * </ul>
	 *
	 * @param metadata                     The client metadata. Must not
	 *                                     be {@code null}.
	 * @param allowNonTLSLogoutURIsForTest {@code true} if non-TLS
	 *                                     back-channel logout URIs for
	 *                                     test must be allowed.
	 * @throws InvalidRegistrationException In case of a client metadata
	 *                              violation.
	 */
	public static void validateBackChannelURI(final OIDCClientMetadata metadata,
						  final boolean allowNonTLSLogoutURIsForTest)
		throws InvalidRegistrationException {

		URI uri = metadata.getBackChannelLogoutURI();

		if (uri == null) {
			return;
		}

		if (uri.getFragment() != null){
			throw new InvalidRegistrationException("backchannel_logout_uri", "The back-channel logout URI must not contain a fragment");
		}

		// With the test flag set, any scheme passes, not just http.
		if (! "https".equalsIgnoreCase(uri.getScheme()) && ! allowNonTLSLogoutURIsForTest) {
			throw new InvalidRegistrationException("backchannel_logout_uri", "The back-channel logout URI scheme must be https");
		}
	}


	/**
	 * Clears the session required flags if no logout URIs are specified.
	 *
	 * @param metadata The client metadata. Must not be {@code null}.
	 */
	public static void clearSessionFlagsIfNoLogoutURIsRegistered(final OIDCClientMetadata metadata) {

		// Stops a session-required flag from being stored when no URI exists to deliver the logout
		// to.
		if (metadata.getFrontChannelLogoutURI() == null) {
			metadata.requiresFrontChannelLogoutSession(false);
		}

		if (metadata.getBackChannelLogoutURI() == null) {
			metadata.requiresBackChannelLogoutSession(false);
		}
	}
}
