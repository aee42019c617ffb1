package com.nimbusds.openid.connect.provider.authz.resolvers;

import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.openid.connect.provider.authz.messages.in.Consent;
import com.nimbusds.openid.connect.provider.spi.grants.AccessTokenSpec;
import com.nimbusds.openid.connect.sdk.SubjectType;

import java.util.Optional;

/**
 * Policy for the pairwise subject type for self-contained access tokens
 * issued to a pairwise client.
 */
public final class PairwiseSubjectPolicy {


	/**
	 * Adjusts the issued access token (client consent) if necessary to
	 * avoid the leakage of the pairwise subject of the client.
	 *
	 * @param consent            The consent with the access token
	 *                           specification that may leak the pairwise
	 *                           subject through a self-contained access
	 *                           token. Must not be {@code null}.
	 * @param idTokenSubjectType The ID token subject type.
	 * @param disableSecurity    {@code true} to disable the policy and
	 *                           return the consent unchanged.
	 *
	 * @return The adjusted consent.
	 */
	public static Consent secureAccessTokenSubject(final Consent consent,
						       final SubjectType idTokenSubjectType,
						       final boolean disableSecurity) {

		// Disabling the policy leaves the consent unchanged, so a self-contained token may then
		// expose the subject.
		if (disableSecurity) {
			return consent;
		}

		SubjectType accessTokenSubjectType = consent.getAccessTokenSpec().getSubjectType();
		Optional<Boolean> optionalEncryptPref = consent.getAccessTokenSpec().getEncryptSelfContained();

		// Applies only to self-contained tokens for a pairwise client. A public-subject token is
		// encrypted unless encryption was explicitly chosen. A pairwise-subject token is encrypted
		// only when no preference was set, so an explicit false is kept.
		if (TokenEncoding.SELF_CONTAINED.equals(consent.getAccessTokenSpec().getEncoding()) &&
			SubjectType.PAIRWISE.equals(idTokenSubjectType) &&
			((SubjectType.PUBLIC.equals(accessTokenSubjectType) &&
			(optionalEncryptPref.isEmpty() || ! optionalEncryptPref.get())) ||
			(SubjectType.PAIRWISE.equals(accessTokenSubjectType) &&
			optionalEncryptPref.isEmpty()))) {

			// Force encryption of the self-contained access token
			return new Consent(
				consent.getScope(),
				consent.getAudienceList(),
				consent.getClaimsSpec(),
				consent.isLongLived(),
				consent.getImpersonatedSubject(),
				consent.getIDTokenSpec(),
				consent.getRefreshTokenSpec(),
				new AccessTokenSpec(
					consent.getAccessTokenSpec().getLifetime(),
					consent.getAccessTokenSpec().getAudience(),
					consent.getAccessTokenSpec().getEncoding(),
					consent.getAccessTokenSpec().getImpersonatedSubject(),
					consent.getAccessTokenSpec().getJWSAlg(),
					Optional.of(true),
					consent.getAccessTokenSpec().getSubjectType()
				),
				consent.getData()
			);
		}

		return consent;
	}


	/**
	 * Prevents public instantiation.
	 */
	private PairwiseSubjectPolicy() { }
}
