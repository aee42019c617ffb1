package com.nimbusds.openid.connect.provider.token.grants.validators;

import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.client.ClientInformation;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.JWKUtils;

import java.util.Collections;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * JSON Web Token (JWT) grant validator.
 */
@ThreadSafe
public class JWTGrantValidator {
    
    
    /**
     * Verifies the JWT assertion claims issuer, subject and audience.
     *
     * @param claimsSet The claims set.
     * @param expAud    The identifier expected in the 'aud' claim. This
     *                  value shall be the token endpoint of the
     *                  authorisation server. Must not be {@code null}.
     *
     * @throws BadJWTException If JWT claims verification failed.
     */
    public void verify(final JWTClaimsSet claimsSet,
                       final ExpectedAssertionAudience expAud)
        throws BadJWTException {
    
        // The security context passed to the verifier is null; this method checks only the claims,
        // not the signature.
        expAud.toJWTAssertionDetailsVerifier().verify(claimsSet, null);
    }
    
    
    /**
     * Creates a JWK matcher based on the specified JWS header.
     *
     * @param header The JWS header. Must not be {@code null}.
     *
     * @return The JWK matcher, {@code null} if the algorithm is not
     * supported.
     */
    public static @Nullable JWKMatcher createJWKMatcher(final JWSHeader header) {
        
        JWKMatcher.Builder builder = new JWKMatcher.Builder();
        
        // Only RSA and EC signature families map to a key type; anything else gives no matcher, so
        // the caller finds no key.
        if (JWSAlgorithm.Family.RSA.contains(header.getAlgorithm())) {
            builder.keyType(KeyType.RSA);
        } else if (JWSAlgorithm.Family.EC.contains(header.getAlgorithm())) {
            builder.keyType(KeyType.EC);
        } else {
            return null;
        }
        
        // Without a 'kid' header, every key of the matching type in the set becomes a candidate.
        if (header.getKeyID() != null) {
            builder.keyID(header.getKeyID());
        }
        
        return builder.build();
    }

    
    /**
     * Creates a JWS key selector based on the specified client
     * information.
     *
     * @param clientInfo The OIDC client information. Must not be
     *                   {@code null}.
     *
     * @return The JWS key selector.
     */
    public static JWSKeySelector createJWSKeySelector(final ClientInformation clientInfo) {
        return (header, context) -> {
            
            // HMAC-signed assertions are checked with the client secret, never with the registered
            // JWK set.
            if (JWSAlgorithm.Family.HMAC_SHA.contains(header.getAlgorithm())) {
                
                // HMAC protected, look-up key
                Secret clientSecret = clientInfo.getSecret();
                
                // Returning null instead of an empty list makes the processor reject the JWT,
                // since no key can be tried.
                if (clientSecret == null) {
                    // OIDC client has no secret to verify HMAC
                    return null;
                }

                // The secret bytes are used as-is as the HMAC key, so the client must sign with
                // the same secret.
                return Collections.singletonList(new SecretKeySpec(clientSecret.getValueBytes(), "HMAC"));
            }

            // Look-up in client JWK set
            JWKSet clientJWKSet = clientInfo.getMetadata().getJWKSet();
    
            // A client with no registered keys cannot have an RSA or EC assertion verified.
            if (clientJWKSet == null || clientJWKSet.getKeys().isEmpty()) {
                return null;
            }
    
            JWKMatcher jwkMatcher = createJWKMatcher(header);
    
            if (jwkMatcher == null) {
                return null;
            }
    
            // Several keys may match, for example during key rollover; the processor tries each
            // one.
            List<JWK> jwkMatches = new JWKSelector(jwkMatcher).select(clientJWKSet);
    
            if (jwkMatches.isEmpty()) {
                return null;
            }

            try {
                return JWKUtils.convertPublicKeys(jwkMatches);

            } catch (JOSEException e) {

                // A malformed registered key is logged and treated as no match, so the grant fails
                // rather than raising an error.
                ProviderLoggers.TOKEN.error("[OP6015] Bad registered public JWK for client {}: {}", LogSanitizer.sanitize(clientInfo.getID()), e.getMessage());
                return null;
            }
        };
    }

    
    /**
     * Verifies a self-issued JWT.
     *
     * @param jwt        The JWT. Must not be {@code null}.
     * @param expAud     The identifier expected in the 'aud' claim. This
     *                   value shall be the token endpoint of the
     *                   authorisation server. Must not be {@code null}.
     * @param clientInfo The OIDC client information. Must not be
     *                   {@code null}.
     *
     * @throws BadJOSEException If verification failed for the specified
     *                          reasons.
     */
    public void validateSelfIssued(final SignedJWT jwt,
                                   final ExpectedAssertionAudience expAud,
                                   final ClientInformation clientInfo)
        throws BadJOSEException {
    
        DefaultJWTProcessor<SecurityContext> jwtProcessor = new DefaultJWTProcessor<>();
        
        jwtProcessor.setJWSKeySelector(createJWSKeySelector(clientInfo));
        
        // The claims verifier runs only after the signature has passed, so the claims are checked
        // on an authenticated token.
        jwtProcessor.setJWTClaimsSetVerifier(expAud.toJWTAssertionDetailsVerifier());
    
        JWTClaimsSet claimsSet;

        try {
            claimsSet = jwtProcessor.process(jwt, null);
            
        } catch (JOSEException e) {
        
            // JOSE errors here are internal processing failures, not bad input, so they escape as
            // a provider error and not as BadJOSEException.
            throw new ProviderException(e.getMessage(), e);
        }
        
        assert claimsSet != null;
        
        // Checked only when assertions are enabled; the issuer match must be enforced by the
        // claims verifier set above.
        assert claimsSet.getIssuer().equals(clientInfo.getID().getValue());
    }
}
