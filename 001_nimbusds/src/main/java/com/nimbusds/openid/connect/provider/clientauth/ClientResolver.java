package com.nimbusds.openid.connect.provider.clientauth;

import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.auth.verifier.InvalidClientException;
import com.nimbusds.oauth2.sdk.client.ClientMetadata;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.federation.reg.FederationAutomaticClientRegistry;
import com.nimbusds.openid.connect.provider.federation.reg.FederationClientAlreadyRegisteredException;
import com.nimbusds.openid.connect.provider.federation.trust.FederationClientTrustChainResolver;
import com.nimbusds.openid.connect.provider.federation.trust.TrustedFederationClient;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationID;
import com.nimbusds.openid.connect.provider.spi.clientauth.ExposedInvalidClientException;
import com.nimbusds.openid.connect.sdk.op.EndpointName;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Client resolver.
 */
@ThreadSafe
public class ClientResolver {


	/**
	 * The client registry.
	 */
	private final ReadOnlyClientRegistry clientReg;


	/**
	 * The federation automatic client registry, {@code null} if federation
	 * is not supported.
	 */
	private final @Nullable FederationAutomaticClientRegistry fedAutoClientReg;


	/**
	 * The client authenticator.
	 */
	private final ClientAuthenticator clientAuthenticator;


	/**
	 * Whether to allow public clients.
	 */
	private final boolean allowPublicClients;


	/**
	 * Whether to allow unidentified clients.
	 */
	private final boolean allowUnidentifiedClients;


	/**
	 * Creates a new client resolver.
	 *
	 * @param clientReg               The client registry. Must not be
	 *                                {@code null}.
	 * @param fedAutoClientReg        The federation automatic client
	 *                                registry, {@code null} if federation
	 *                                is not supported.
	 * @param clientAuthenticator     The client authenticator. Must not be
	 *                                {@code null}.
	 * @param allowPublicClients      Whether to allow public clients.
	 * @param allowUnidentifiedClients Whether to allow unidentified clients.
	 */
	public ClientResolver(final ReadOnlyClientRegistry clientReg,
			      final @Nullable FederationAutomaticClientRegistry fedAutoClientReg,
			      final ClientAuthenticator clientAuthenticator,
			      final boolean allowPublicClients,
			      final boolean allowUnidentifiedClients) {

		this.clientReg = Objects.requireNonNull(clientReg);
		this.fedAutoClientReg = fedAutoClientReg;
		this.clientAuthenticator = Objects.requireNonNull(clientAuthenticator);
		this.allowPublicClients = allowPublicClients;
		this.allowUnidentifiedClients = allowUnidentifiedClients;
	}


	/**
	 * Returns the client registry.
	 *
	 * @return The client registry.
	 */
	public ReadOnlyClientRegistry getClientRegistry() {

		return clientReg;
	}


	/**
	 * Returns the federation automatic client registry.
	 *
	 * @return The federation automatic client registry, {@code null} if
	 * federation is not supported.
	 */
	public @Nullable FederationAutomaticClientRegistry getFederationAutomaticClientRegistry() {

		return fedAutoClientReg;
	}


	/**
	 * Indicates whether public (unconfidential) clients are allowed.
	 *
	 * @return The value.
	 */
	public boolean allowsPublicClients() {

		return allowPublicClients;
	}


	/**
	 * Indicates whether unidentified (unknown) clients are allowed.
	 *
	 * @return The value.
	 */
	public boolean allowsUnidentifiedClients() {

		return allowUnidentifiedClients;
	}


	/**
	 * Checks whether the specified client requires authentication.
	 *
	 * @param clientMeta The client metadata. Must not be {@code null}.
	 *
	 * @return {@code true} if the client is confidential and
	 *         authentication is thus required, else {@code false}.
	 */
	public static boolean requiresAuthentication(final ClientMetadata clientMeta) {

		// Any registered method other than none, including a null method, counts as confidential.
		return ! ClientAuthenticationMethod.NONE.equals(clientMeta.getTokenEndpointAuthMethod());
	}


	/**
	 * Resolves the client details for the specified client authentication
	 * candidates.
	 *
	 * @param idResolver   The client ID resolver. Must not be
	 *                     {@code null}.
	 * @param clientAuth   Optional client authentication (obtained from
	 *                     the HTTP {@code Authorization} header or request
	 *                     body), {@code null} if not provided.
	 * @param clientAuthID The client authentication ID. Must not be
	 *                     {@code null}.
	 * @param requestCtx   The associated request context. Must not be
	 *                     {@code null}.
	 * @param log          The logger to use for exception stack traces.
	 *                     Must not be {@code null}.
	 *
	 * @return The client details.
	 *
	 * @throws SanitizedInvalidClientException If the specified client
	 *                                         auth candidates are
	 *                                         invalid.
	 */
	public ClientDetails resolve(final ClientIDResolver idResolver,
				     final @Nullable ClientAuthentication clientAuth,
				     final ClientAuthenticationID clientAuthID,
				     final RequestContext requestCtx,
				     final Logger log)
		throws SanitizedInvalidClientException {

		// A null authentication becomes an empty candidate list, which a confidential client then
		// fails with missing authentication.
		return resolve(idResolver, clientAuth != null ? List.of(clientAuth) : Collections.emptyList(), clientAuthID, requestCtx, log);
	}


	/**
	 * Resolves the client details for the specified client authentication
	 * candidates.
	 *
	 * @param idResolver     The client ID resolver. Must not be
	 *                       {@code null}.
	 * @param authCandidates The client authentication candidates, may be
	 *                       empty.
	 * @param clientAuthID   The client authentication ID. Must not be
	 *                       {@code null}.
	 * @param requestCtx     The associated request context. Must not be
	 *                       {@code null}.
	 * @param log            The logger to use for exception stack traces.
	 *                       Must not be {@code null}.
	 *
	 * @return The client details.
	 *
	 * @throws SanitizedInvalidClientException If the specified client
	 *                                         auth candidates are
	 *                                         invalid.
	 */
	public ClientDetails resolve(final ClientIDResolver idResolver,
				     final List<ClientAuthentication> authCandidates,
				     final ClientAuthenticationID clientAuthID,
				     final RequestContext requestCtx,
				     final Logger log)
		throws SanitizedInvalidClientException {

		// A null client ID is the only path to an unidentified client; it never reaches the
		// registry lookup.
		ClientID clientID = idResolver.getClientID();

		if (clientID == null) {
			if (! allowUnidentifiedClients) {
				log.info("[OP6202]{} Invalid client: Missing client_id: client_auth_id={}",
						() -> LogUtils.log(requestCtx),
					() -> clientAuthID.getValue()
				);
				throw new SanitizedInvalidClientException(clientAuthID);
			}
			return ClientDetails.forUnidentifiedClient(clientAuthID);
		}

		OIDCClientInformation clientInfo = getClientRegistry().getClient(clientID, requestCtx);

		if (clientInfo == null) {
			// Requested for OpenID Connect Federation automatically registered client?
			if (fedAutoClientReg != null && ProviderLoggers.PAR.equals(log) && CollectionUtils.isNotEmpty(authCandidates)) {
				// Only PAR supported for now
				try {
					TrustedFederationClient resolvedFedAutoClient = FederationClientTrustChainResolver.resolveForSuspectedAutomaticClient(clientID, EndpointName.PAR, authCandidates.get(0).getMethod(), requestCtx);
					// Federation automatically registered client
					clientInfo = fedAutoClientReg.registerAutomatic(resolvedFedAutoClient, requestCtx);
				} catch (GeneralException e) {
					// Return user-friendly invalid_client error
					if (OAuth2Error.INVALID_REQUEST.equals(e.getErrorObject()) ||
						OAuth2Error.MISSING_TRUST_ANCHOR.equals(e.getErrorObject()) ||
						OAuth2Error.VALIDATION_FAILED.equals(e.getErrorObject())) {
						// These three error codes are exposed to the client with the original
						// message; any other GeneralException leaves clientInfo null and ends as a
						// plain invalid client ID.
						throw SanitizedInvalidClientException.convert(new ExposedInvalidClientException(e.getMessage(), e.getMessage(), null), clientAuthID);
					}
					// Other errors fall through to the invalid client ID treatment
				} catch (FederationClientAlreadyRegisteredException e) {
					// Client registered by another request in parallel
					log.debug("[OP2112]{} Federation auto client already registered: {}", LogUtils.log(requestCtx), clientID);
				}
			}

			if (clientInfo == null) {
				log.info("[OP6205]{} Invalid client ID: client_id={} method={} client_auth_id={}",
						() -> LogUtils.log(requestCtx),
					() -> LogSanitizer.sanitize(clientID),
					() -> CollectionUtils.isNotEmpty(authCandidates) ? authCandidates.get(0).getMethod() : ClientAuthenticationMethod.NONE,
					() -> clientAuthID.getValue()
				);
				throw new SanitizedInvalidClientException(clientAuthID);
			}
		}

		// Public clients are returned without any authentication check, even when candidates were
		// supplied.
		if (! requiresAuthentication(clientInfo.getMetadata())) {
			// Public client (not confidential)
			if (! allowPublicClients) {
				log.info("[OP6224]{} Public clients not allowed: client_id={} client_auth_id={}",
						() -> LogUtils.log(requestCtx),
					() -> LogSanitizer.sanitize(clientID),
					() -> clientAuthID.getValue()
				);
				throw new SanitizedInvalidClientException(clientAuthID);
			}
			log.info("[OP6206]{} Identified public client: client_id={} client_auth_id={}",
					() -> LogUtils.log(requestCtx),
				() -> LogSanitizer.sanitize(clientID),
				() -> clientAuthID.getValue()
			);
			return ClientDetails.forPublicClient(clientInfo, clientAuthID);
		}

		// Confidential client

		if (CollectionUtils.isEmpty(authCandidates)) {
			log.info("[OP6203]{} Missing authentication: client_id={} client_auth_id={}",
					() -> LogUtils.log(requestCtx),
				() -> LogSanitizer.sanitize(clientID),
				() -> clientAuthID.getValue()
			);
			throw new SanitizedInvalidClientException(clientAuthID);
		}

		// Expect at most two candidate methods
		if (authCandidates.size() > 2) {
			log.info("[OP6203]{} Too many client authentication candidate methods: client_id={}{} client_auth_id={}",
					() -> LogUtils.log(requestCtx),
				() -> LogSanitizer.sanitize(clientID),
				() -> composeCandidateMethodsLogParam(authCandidates),
				() -> clientAuthID.getValue()
			);
			throw new SanitizedInvalidClientException(clientAuthID);
		}

		SanitizedInvalidClientException ex = null;

		// Candidates are tried in list order; the first success wins and later ones are not
		// attempted.
		for (ClientAuthentication authCandidate: authCandidates) {
			try {
				clientAuthenticator.authenticate(clientInfo, authCandidate, clientAuthID, requestCtx, log);
			} catch (InvalidClientException e) {
				// Try next
				log.info("[OP6203]{} Bad authentication: {}: client_id={} method={}{} client_auth_id={}",
						() -> LogUtils.log(requestCtx),
					e::getMessage,
					() -> LogSanitizer.sanitize(clientID),
					authCandidate::getMethod,
					() -> composeCandidateMethodsLogParam(authCandidates),
					() -> clientAuthID.getValue()
				);
				// Only the most recent failure is kept, so with two failed candidates the second
				// one's error is thrown.
				ex = SanitizedInvalidClientException.convert(e, clientAuthID);
				continue;
			}
			// Success
			log.info("[OP6204]{} Authenticated: client_id={} method={}{} client_auth_id={}",
					() -> LogUtils.log(requestCtx),
				() -> LogSanitizer.sanitize(clientID),
				authCandidate::getMethod,
				() -> composeCandidateMethodsLogParam(authCandidates),
				() -> clientAuthID.getValue()
			);
			return ClientDetails.forConfidentialClient(clientInfo, clientAuthID);
		}

		// All auth attempts failed, throw exception
		assert ex != null;
		// ex is always set here, since the list is non-empty and every iteration either returns or
		// records an exception.
		throw ex;
	}


	/**
	 * Composes a log parameter for the authentication candidate methods
	 * used in the {@link #resolve} method.
	 *
	 * @param authCandidates The authentication candidates. Must not be
	 *                       {@code null}.
	 *
	 * @return The param string.
	 */
	static String composeCandidateMethodsLogParam(final List<ClientAuthentication> authCandidates) {

		// With two candidates the result is, for example, "
		// candidate_methods=[client_secret_basic,private_key_jwt]"; with one it is empty so the
		// log line stays short.
		if (authCandidates.size() == 1) {
			// No point in logging a single candidate here
			return "";
		}

		return " candidate_methods=[" + authCandidates
			.stream()
			.map(auth -> auth.getMethod().getValue())
			.collect(Collectors.joining(",")) + "]";
	}
}
