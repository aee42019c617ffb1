package com.nimbusds.openid.connect.provider.idtoken;

import com.nimbusds.authzstore.Loggers;
import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;
import com.nimbusds.openid.connect.provider.reg.sectorid.InvalidSectorIDURIException;
import com.nimbusds.openid.connect.provider.reg.sectorid.SectorIDResolver;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.openid.connect.sdk.id.InvalidPairwiseSubjectException;
import com.nimbusds.openid.connect.sdk.id.SIVAESBasedPairwiseSubjectCodec;
import com.nimbusds.openid.connect.sdk.id.SectorID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

import javax.crypto.SecretKey;

import net.jcip.annotations.ThreadSafe;

/**
 * Encodes / decodes the subject of the OP's local / non-delegated / primary
 * authentication to pair-wise subject identifiers suitable for the
 * {@link com.nimbusds.openid.connect.sdk.SubjectType#PAIRWISE} subject type.
 *
 * <p>Each pair-wise subject is an AES-SIV encrypted blob, it includes the
 * OP's local subject, the identifier of the sector they belong to, and
 * optional padding.
 */
@ThreadSafe
public class SubjectCodec {
	
	
	/**
	 * Subject codec configuration.
	 */
	public static class Configuration {
		
		
		/**
		 * The length to which to pad length-limited local subjects,
		 * zero or negative for no padding.
		 */
		public final int padLocalSubjectsToLength;
		
		
		/**
		 * Creates a new subject codec configuration from the specified
		 * properties.
		 *
		 * @param props The configuration properties. Must not be
		 *              {@code null}.
		 *
		 * @throws PropertyParseException On an invalid configuration
		 *                                property value.
		 */
		public Configuration(final Properties props)
			throws PropertyParseException {
			
			// Uses the tenant's properties; a missing or malformed value raises
			// PropertyParseException.
			PropertyRetriever pr = new PropertyRetriever(props, true);
			
			// Zero or negative disables padding, as the log message below reflects.
			padLocalSubjectsToLength = pr.getInt("op.pairwiseSubjects.padLocalSubjectsToLength");
		}
		
		
		/**
		 * Logs this configuration using the
		 * {@link Loggers#MAIN_LOG main} logger.
		 */
		public void log() {
			
			Loggers.MAIN_LOG.info("[OP0060] Pairwise subjects: Pad local subjects to length: {}",
				(padLocalSubjectsToLength > 0 ? padLocalSubjectsToLength : "no padding"));
		}
	}
	

	/**
	 * Encodes the specified OpenID Provider's local subject.
	 *
	 * <p>Note that the sector ID is obtained (and if not explicit then
	 * resolved / recovered) from the client metadata. Caution is therefore
	 * required when registering clients without the {@code sector_identifier_uri}
	 * to ensure their redirection URI {@code host} component is sound.
	 *
	 * @param localSubject       The OpenID Provider's local subject. Must
	 *                           not be {@code null}.
	 * @param clientMetadata     The OIDC client metadata. Must not be
	 *                           {@code null}.
	 * @param pairwiseCodec      The AES-SIV pair-wise subject codec. Must
	 *                           not be {@code null}.
	 *
	 * @return The public or pair-wise (encoded) subject, depending on the
	 *         {@link OIDCClientMetadata#getSubjectType config} and
	 *         the client {@link OIDCClientMetadata#getSectorIDURI()
	 *         metadata}.
	 *
	 * @throws ProviderException               If the sector ID can't be
	 *                                         resolved or the subject type
	 *                                         isn't supported.
	 */
	public static Subject encode(final Subject localSubject,
					 final OIDCClientMetadata clientMetadata,
					 final SIVAESBasedPairwiseSubjectCodec pairwiseCodec) {

		// Public subjects pass through unchanged, so no sector ID or key is needed for them.
		if (SubjectType.PUBLIC.equals(clientMetadata.getSubjectType())) {
			return localSubject;
		}

		if (SubjectType.PAIRWISE.equals(clientMetadata.getSubjectType())) {

			SectorID sectorID;
			try {
				// The sector ID comes from the sector_identifier_uri if set, else is derived from
				// the redirection URI host, so a client's pairwise subjects depend on that host
				// staying the same.
				sectorID = SectorIDResolver.resolveSectorID(clientMetadata, true);
			} catch (InvalidSectorIDURIException e) {
				throw new ProviderException("Error resolving sector ID for pairwise subject: " + e.getMessage(), e);
			}

			// The same sector ID and local subject always give the same pairwise subject, so all
			// clients in one sector see one identifier per user.
			return pairwiseCodec.encode(sectorID, localSubject);
		}

		// Reached for a null or any other subject type.
		throw new ProviderException(); // only public and pairwise supported
	}


	/**
	 * Encodes the specified OpenID Provider's local subject.
	 *
	 * @see #encode(Subject, OIDCClientMetadata, SIVAESBasedPairwiseSubjectCodec)
	 *
	 * @param localSubject            The OpenID Provider's local subject. 
	 *                                Must not be {@code null}.
	 * @param clientMetadata          The OIDC client metadata. Must not
	 *                                be {@code null}.
	 * @param opJWKSet                The JWK set that holds the subject
	 *                                encryption key. Must not be
	 *                                {@code null}.
	 * @param padSubjectToLength      The length to which to pad length-limited local
	 *                                subjects, zero or negative for
	 *                                no padding.
	 *
	 * @return The public or pair-wise (encoded) subject, depending on the
	 *         {@link OIDCClientMetadata#getSubjectType config} and
	 *         the client {@link OIDCClientMetadata#getSectorIDURI()
	 *         metadata}.
	 *
	 * @throws ProviderException               If the subject encryption
	 *                                         key can't be loaded, the
	 *                                         sector ID can't be resolved
	 *                                         or the subject type isn't
	 *                                         supported.
	 */
	protected static Subject encode(final Subject localSubject,
					final OIDCClientMetadata clientMetadata,
					final JWKSet opJWKSet,
					final int padSubjectToLength) {
		
		SecretKey aesKey;
		try {
			// The key is loaded per call from the given JWK set, so a rotated set takes effect on
			// the next call.
			aesKey = JWKsSpec.OP.SubjectEncryption.loadKey(opJWKSet);
		} catch (JOSEException e) {
			throw new ProviderException(e);
		}
		
		return encode(
			localSubject,
			clientMetadata,
			new SIVAESBasedPairwiseSubjectCodec(aesKey, padSubjectToLength));
	}
	
	
	/**
	 * Encodes the specified OpenID Provider's local subject.
	 *
	 * @see #encode(Subject, OIDCClientMetadata, SIVAESBasedPairwiseSubjectCodec)
	 *
	 * @param localSubject   The OpenID Provider's local subject. Must not
	 *                       be {@code null}.
	 * @param clientMetadata The OIDC client metadata. Must not be
	 *                       {@code null}.
	 * @param tenantCtx      The tenant context. Must not be {@code null}.
	 *
	 * @return The public or pair-wise (encoded) subject, depending on the
	 *         {@link OIDCClientMetadata#getSubjectType config} and the
	 *         client {@link OIDCClientMetadata#getSectorIDURI()
	 *         metadata}.
	 *
	 * @throws ProviderException               If the subject encryption
	 *                                         key can't be loaded, the
	 *                                         sector ID can't be resolved
	 *                                         or the subject type isn't
	 *                                         supported.
	 * @throws ConfigurationException          On a configuration error.
	 */
	public static Subject encode(final Subject localSubject,
				     final OIDCClientMetadata clientMetadata,
				     final TenantContext tenantCtx) {
		
		// The configuration is parsed on every call, so property changes for the tenant apply
		// without restart.
		Configuration config;
		try {
			config = new Configuration(tenantCtx.getTenantProperties());
			
		} catch (PropertyParseException e) {
			// The property key is appended so a bad setting can be located from the message.
			throw new ConfigurationException(
				e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
		
		// The JWK set comes through the caching loader, so repeated encodes avoid reloading keys.
		return encode(
			localSubject,
			clientMetadata,
			CachingJWKSetLoader.loadForOP(tenantCtx),
			config.padLocalSubjectsToLength);
	}


	/**
	 * Decodes the specified OpenID Provider's subject.
	 *
	 * @param subject        The OpenID Provider's subject, a pairwise
	 *                       subject value if the subject type of the
	 *                       client is pair-wise. Must not be
	 *                       {@code null}.
	 * @param clientMetadata The OIDC client metadata. Must not be
	 *                       {@code null}.
	 * @param opJWKSet       The JWK set that holds the subject encryption
	 *                       key. Must not be {@code null}.
	 *
	 * @return The decoded OpenID Provider's subject if the subject type
	 *         of the client is pair-wise, else the unmodified subject.
	 *
	 * @throws InvalidPairwiseSubjectException If the subject can't be
	 *                                         decoded.
	 */
	public static Subject decode(final Subject subject,
				     final OIDCClientMetadata clientMetadata,
				     final JWKSet opJWKSet)
		throws InvalidPairwiseSubjectException {
		
		SecretKey aesKey;
		try {
			// A key load failure is unchecked, unlike a bad subject, which surfaces as
			// InvalidPairwiseSubjectException.
			aesKey = JWKsSpec.OP.SubjectEncryption.loadKey(opJWKSet);
		} catch (JOSEException e) {
			throw new ProviderException(e.getMessage(), e);
		}
		// No padding length is given here; the padding added at encode time does not need it to
		// decode.
		return decode(subject, clientMetadata, new SIVAESBasedPairwiseSubjectCodec(aesKey));
	}


	/**
	 * Decodes the specified OpenID Provider's subject.
	 *
	 * @param subject        The OpenID Provider's subject, a pairwise
	 *                       subject value if the subject type of the
	 *                       client is pair-wise. Must not be
	 *                       {@code null}.
	 * @param clientMetadata The OIDC client metadata. Must not be
	 *                       {@code null}.
	 * @param pairwiseCodec  The AES-SIV pair-wise subject codec. Must
	 *                       not be {@code null}.
	 *
	 * @return The decoded OpenID Provider's subject if the subject type
	 *         of the client is pair-wise, else the unmodified subject.
	 *
	 * @throws InvalidPairwiseSubjectException If the subject can't be
	 *                                         decoded.
	 */
	public static Subject decode(final Subject subject,
				     final OIDCClientMetadata clientMetadata,
				     final SIVAESBasedPairwiseSubjectCodec pairwiseCodec)
		throws InvalidPairwiseSubjectException {

		// Must mirror encode: a subject issued as public is returned as is.
		if (SubjectType.PUBLIC.equals(clientMetadata.getSubjectType())) {
			return subject;
		}

		if (SubjectType.PAIRWISE.equals(clientMetadata.getSubjectType())) {

			// The decoded pair also holds the sector ID, which is discarded; only the local
			// subject is returned.
			return pairwiseCodec.decode(subject).getValue();
		}

		// Reached for a null or any other subject type, as in encode.
		throw new ProviderException(); // only public and pairwise supported
	}
}
