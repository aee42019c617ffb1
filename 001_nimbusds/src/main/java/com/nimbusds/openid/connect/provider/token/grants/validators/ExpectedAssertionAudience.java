package com.nimbusds.openid.connect.provider.token.grants.validators;

import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.JWTClaimsSetVerifier;
import com.nimbusds.oauth2.sdk.id.Issuer;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The expected audience of a JWT assertion for an authorisation grant
 * (RFC 7523, section 3): the token endpoint URI of the authorisation
 * server, or optionally its issuer identifier.
 */
@Immutable
public final class ExpectedAssertionAudience {
	
	
	/**
	 * The required claims of a JWT assertion (RFC 7523, section 3).
	 */
	private static final Set<String> REQUIRED_CLAIMS = Set.of("iss", "sub", "exp");
	
	
	/**
	 * The token endpoint URI.
	 */
	private final URI tokenEndpointURI;
	
	
	/**
	 * The issuer, {@code null} if not accepted as audience.
	 */
	private final @Nullable Issuer issuer;
	
	
	/**
	 * Creates a new expected JWT assertion audience.
	 *
	 * @param tokenEndpointURI The token endpoint URI. Must not be
	 *                         {@code null}.
	 * @param issuer           The issuer, if also accepted as audience,
	 *                         {@code null} if not.
	 */
	public ExpectedAssertionAudience(final URI tokenEndpointURI, final @Nullable Issuer issuer) {
		this.tokenEndpointURI = Objects.requireNonNull(tokenEndpointURI);
		this.issuer = issuer;
	}
	
	
	/**
	 * Returns the accepted audience values.
	 *
	 * @return The accepted audience values.
	 */
	public Set<String> getAcceptedValues() {
		
		// Insertion order puts the token endpoint first and the issuer second. If the issuer value
		// equals the endpoint URI string, the set holds it once.
		Set<String> values = new LinkedHashSet<>();
		values.add(tokenEndpointURI.toString());
		if (issuer != null) {
			values.add(issuer.getValue());
		}
		// A new set is built on each call, so changes by a caller do not reach this instance.
		return values;
	}
	
	
	/**
	 * Returns a JWT claims set verifier for JWT assertions with this
	 * expected audience: the {@code aud} must match one accepted value
	 * and the {@code iss}, {@code sub} and {@code exp} claims are
	 * required; the {@code exp} and {@code nbf} are checked.
	 *
	 * @return The JWT claims set verifier.
	 */
	public JWTClaimsSetVerifier<SecurityContext> toJWTAssertionDetailsVerifier() {
		
		// The exact-match claims and the prohibited claims are null, so no other claim value is
		// pinned and no claim is forbidden.
		return new DefaultJWTClaimsVerifier<>(getAcceptedValues(), null, REQUIRED_CLAIMS, null);
	}
}
