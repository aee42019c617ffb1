package com.nimbusds.openid.connect.provider.ciba.endpoint;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.KeySourceException;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.nimbusds.oauth2.sdk.auth.verifier.InvalidClientException;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.clientauth.CredentialsSelector;
import com.nimbusds.openid.connect.provider.reg.resources.jwks.RemoteClientJWKSetSource;
import com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

/**
 * Verifies a signed CIBA request JWT.
 */
@ThreadSafe
public class SignedCIBARequestVerifier {

    /**
     * Creates a JWK matcher based on the specified JWS header and
     * registered for the client JWS algorithm.
     *
     * @param jwsHeader     The JWS header. Must not be {@code null}.
     * @param registeredAlg The client-registered JWS algorithm. Must not
     *                      be {@code null}.
     *
     * @return The JWK matcher.
     *
     * @throws InvalidClientException If the JWS algorithm in the header
     *                                hasn't been registered for the
     *                                client.
     */
    public static JWKMatcher createJWKMatcher(final JWSHeader jwsHeader, final JWSAlgorithm registeredAlg)
            throws InvalidClientException {

        // The header algorithm is checked again here although verify() already compared it,
        // because this method is public and static and may be called on its own.
        if (! registeredAlg.equals(jwsHeader.getAlgorithm())) {
            throw new InvalidClientException("Client not registered for " + jwsHeader.getAlgorithm());
        }

        JWKMatcher.Builder builder = new JWKMatcher.Builder();

        // Only RSA and EC families get a key type; any other algorithm, such as an HMAC one, ends
        // in a ProviderException rather than an InvalidClientException.
        if (JWSAlgorithm.Family.RSA.contains(jwsHeader.getAlgorithm())) {
            builder.keyType(KeyType.RSA);
        } else if (JWSAlgorithm.Family.EC.contains(jwsHeader.getAlgorithm())) {
            builder.keyType(KeyType.EC);
        } else {
            throw new ProviderException("Unsupported JWS algorithm: " + jwsHeader.getAlgorithm());
        }

        // Without a key ID in the header the matcher selects by key type alone, so every RSA or EC
        // key of the client is tried.
        if (jwsHeader.getKeyID() != null) {
            builder.keyID(jwsHeader.getKeyID());
        }

        return builder.build();
    }


    /**
     * The remote client JWK set source.
     */
    private final RemoteClientJWKSetSource remoteClientJWKSetSource;


    /**
     * Creates a new signed CIBA request JWT verifier / processor.
     *
     * @param remoteClientJWKSetSource The remote client JWK set source.
     *                                 Must not be {@code null}.
     */
    public SignedCIBARequestVerifier(final RemoteClientJWKSetSource remoteClientJWKSetSource) {

        this.remoteClientJWKSetSource = Objects.requireNonNull(remoteClientJWKSetSource);
    }


    /**
     * Verifies the specified signed CIBA request JWT.
     *
     * @param requestJWT   The signed JWT. Must not be {@code null}.
     * @param clientInfo   The OIDC client info. Must not be
     *                     {@code null}.
     * @param clientAuthID The client authentication ID. Must not be
     *                     {@code null}.
     * @param tenantCtx    The tenant context. Must not be
     *                     {@code null}.
     *
     * @return The validated JWT claims set.
     *
     * @throws BadJOSEException If the JWT is invalid.
     * @throws JOSEException    For other issues.
     */
    public JWTClaimsSet verify(final SignedJWT requestJWT,
                               final OIDCClientInformation clientInfo,
                               final ClientAuthenticationID clientAuthID,
                               final TenantContext tenantCtx)
            throws BadJOSEException, JOSEException {

        // The registered algorithm is checked before any key lookup, so a client with no
        // registered algorithm or a mismatched header is refused without fetching its JWK set.
        JWSAlgorithm registeredAlg = getAndValidateJWSAlgorithm(requestJWT, clientInfo);

        ConfigurableJWTProcessor<SecurityContext> jwtProcessor = new DefaultJWTProcessor();

        // The key selector runs inside process(), after the JWS header has been parsed, so the
        // matcher is built from the header of this very JWT.
        jwtProcessor.setJWSKeySelector((jwsHeader, context) -> {

            try {
                return new CredentialsSelector(remoteClientJWKSetSource, null)
                        .selectPublicKeys(
                                createJWKMatcher(jwsHeader, registeredAlg),
                                null,
                                clientInfo.getMetadata().getJWKSetURI(),
                                clientInfo.getMetadata().getJWKSet(),
                                false,
                                clientInfo.getID(),
                                clientAuthID,
                                tenantCtx);
            } catch (InvalidClientException e) {
                // The key selector may only throw KeySourceException, so the client error is
                // wrapped and surfaces from process() as a JOSE failure.
                throw new KeySourceException(e.getMessage(), e);
            }
        });

        // The claims verifier is tied to this tenant's issuer and this client's ID, so a new
        // processor is built per call rather than shared.
        jwtProcessor.setJWTClaimsSetVerifier(
                new CIBARequestClaimsVerifier(tenantCtx.getIssuer(), clientInfo.getID()));

        // A null security context is passed because neither the key selector nor the claims
        // verifier uses it.
        return jwtProcessor.process(requestJWT, null);
    }


    /**
     * Validates that the client has a JWS algorithm registered for signed
     * CIBA requests, and that the JWS header of the signed OIDC request
     * JWT matches it.
     *
     * @param request    The signed JWT. Must not be {@code null}.
     * @param clientInfo The OIDC client info. Must not be
     *                   {@code null}.
     *
     * @return The client-registered JWS algorithm.
     *
     * @throws BadJOSEException If the client has no JWS algorithm
     *                          registered for signed requests, or if the
     *                          JWS header of the signed request JWT
     *                          doesn't match it.
     */
    private static JWSAlgorithm getAndValidateJWSAlgorithm(final SignedJWT request,
                                                           final OIDCClientInformation clientInfo)
            throws BadJOSEException {

        JWSAlgorithm registeredAlg = clientInfo.getMetadata().getBackChannelAuthRequestJWSAlg();

        // A null algorithm means the client never registered for signed CIBA requests, and the
        // request is refused.
        if (registeredAlg == null) {
            throw new BadJOSEException("Client not registered for signed requests");
        }

        JWSHeader header = request.getHeader();

        if (! registeredAlg.equals(header.getAlgorithm())) {
            throw new BadJOSEException("Client registered for " + registeredAlg + " signed requests");
        }

        return registeredAlg;
    }
}
