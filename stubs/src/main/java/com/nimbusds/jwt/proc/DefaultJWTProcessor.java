/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jwt.proc;


import java.security.Key;
import java.text.ParseException;
import java.util.List;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;


/**
 * Default processor of signed JWTs. The candidate keys come from the
 * JWS key selector and are tried in turn; once the signature is
 * verified the claims are checked by the claims verifier (by default a
 * {@link DefaultJWTClaimsVerifier} checking {@code exp} and
 * {@code nbf}).
 *
 * @param <C> The security context type.
 */
public class DefaultJWTProcessor<C extends SecurityContext> implements ConfigurableJWTProcessor<C> {


	/**
	 * The JWS key selector.
	 */
	private JWSKeySelector<C> jwsKeySelector;


	/**
	 * The claims verifier.
	 */
	private JWTClaimsSetVerifier<C> claimsVerifier = new DefaultJWTClaimsVerifier<>();


	/**
	 * The factory of JWS verifiers for the candidate keys.
	 */
	private final DefaultJWSVerifierFactory verifierFactory = new DefaultJWSVerifierFactory();


	@Override
	public JWSKeySelector<C> getJWSKeySelector() {
		return jwsKeySelector;
	}


	@Override
	public void setJWSKeySelector(final JWSKeySelector<C> jwsKeySelector) {
		this.jwsKeySelector = jwsKeySelector;
	}


	@Override
	public JWTClaimsSetVerifier<C> getJWTClaimsSetVerifier() {
		return claimsVerifier;
	}


	@Override
	public void setJWTClaimsSetVerifier(final JWTClaimsSetVerifier<C> claimsVerifier) {
		this.claimsVerifier = claimsVerifier;
	}


	@Override
	public JWTClaimsSet process(final String jwtString, final C context)
		throws ParseException, BadJOSEException, JOSEException {

		// Unlike the library, which goes through JWTParser and also takes encrypted JWTs, this
		// stub reads only signed JWTs.
		return process(SignedJWT.parse(jwtString), context);
	}


	@Override
	public JWTClaimsSet process(final SignedJWT signedJWT, final C context)
		throws BadJOSEException, JOSEException {

		// The library also checks the typ header first; this stub doesn't.
		if (jwsKeySelector == null) {
			throw new BadJOSEException("Signed JWT rejected: No JWS key selector is configured");
		}

		JWTClaimsSet claimsSet;
		try {
			claimsSet = signedJWT.getJWTClaimsSet();
		} catch (ParseException e) {
			throw new BadJWTException("Invalid JWT claims set: " + e.getMessage(), e);
		}

		List<? extends Key> keyCandidates = jwsKeySelector.selectJWSKeys(signedJWT.getHeader(), context);

		if (keyCandidates == null || keyCandidates.isEmpty()) {
			throw new BadJOSEException("Signed JWT rejected: Another algorithm expected, or no matching key(s) found");
		}

		for (Key key: keyCandidates) {

			JWSVerifier verifier = verifierFactory.createJWSVerifier(signedJWT.getHeader(), key);

			if (signedJWT.verify(verifier)) {
				if (claimsVerifier != null) {
					claimsVerifier.verify(claimsSet, context);
				}
				return claimsSet;
			}
		}

		throw new BadJOSEException("Signed JWT rejected: Invalid signature");
	}
}
