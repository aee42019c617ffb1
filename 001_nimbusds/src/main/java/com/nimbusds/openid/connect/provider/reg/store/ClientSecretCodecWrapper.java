package com.nimbusds.openid.connect.provider.reg.store;

import com.nimbusds.common.spi.ServiceLoaderUtility;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.reg.PreferredClientSecret;
import com.nimbusds.openid.connect.provider.reg.SecretWithRollover;
import com.nimbusds.openid.connect.provider.spi.secrets.ClientSecretStoreCodec;
import com.nimbusds.openid.connect.provider.spi.secrets.DecodedSecret;
import com.nimbusds.openid.connect.provider.spi.secrets.SecretCodecContext;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import java.time.Instant;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Client secret codec wrapper.
 */
@ThreadSafe
class ClientSecretCodecWrapper {
	
	
	/**
	 * The client secret codec SPI, {@code null} if none is configured.
	 */
	private final @Nullable ClientSecretStoreCodec codec;
	
	
	/**
	 * Creates a new client secret codec wrapper.
	 *
	 * @param codec The optional client secret codec SPI implementation,
	 *              {@code null} if none.
	 */
	private ClientSecretCodecWrapper(final @Nullable ClientSecretStoreCodec codec) {
		
		this.codec = codec;
	}
	
	
	/**
	 * Loads the client secret codec wrapper.
	 *
	 * @return The client secret codec wrapper.
	 */
	static ClientSecretCodecWrapper load() {
	
		// The codec is optional; a null result means secrets are stored without codec
		// transformation.
		ClientSecretStoreCodec codec = ServiceLoaderUtility.loadSingle(ClientSecretStoreCodec.class, null);
		
		if (codec != null) {
			ProviderLoggers.MAIN.info("[OP0138] Loaded ClientSecretStoreCodec: class={}",
						  codec.getClass().getCanonicalName());
		}
		
		return new ClientSecretCodecWrapper(codec);
	}
	
	
	/**
	 * Converts the specified OpenID Connect Dynamic Client Registration
	 * client metadata and associated tenant to a secret codec context.
	 *
	 * @param clientMetadata The client metadata for the new secret.
	 *                       Must not be {@code null}.
	 * @param tenantCtx      The tenant context. Must not be {@code null}.
	 *
	 * @return The secret codec context.
	 */
	private static SecretCodecContext toSecretCodecContext(final OIDCClientMetadata clientMetadata, final TenantContext tenantCtx) {
		
		return new SecretCodecContext() {
			
			@Override
			public Issuer getIssuer() {
				return tenantCtx.getIssuer();
			}
			
			@Override
			public JWKSet getIssuerJWKSet() {
				// The JWK set is loaded on each call to this method, not when the context is
				// created.
				return CachingJWKSetLoader.loadForOP(tenantCtx);
			}
			
			@Override
			public OIDCClientMetadata getOIDCClientMetadata() {
				return clientMetadata;
			}
		};
	}
	
	
	/**
	 * Encodes the specified client secret with the associated decoded
	 * OpenID Connect Dynamic Client Registration client metadata for
	 * persistent storage.
	 *
	 * @param origSecret     The secret as provided during create or
	 *                       update. Must not be {@code null}.
	 * @param clientMetadata The decoded client metadata to persist.
	 *                       Must not be {@code null}.
	 * @param tenantCtx      The tenant context. Must not be
	 *                       {@code null}.
	 *
	 * @return The persistent secret in string form.
	 */
	private String spiEncode(final Secret origSecret, final OIDCClientMetadata clientMetadata, final TenantContext tenantCtx) {
		
		assert codec != null;
		
		// Imported secrets go through encodeImported instead of encode.
		if (origSecret instanceof PreferredClientSecret) {
			return codec.encodeImported(origSecret, toSecretCodecContext(clientMetadata, tenantCtx));
		}
		
		// A secret already decoded from storage keeps its original encoded value, so re-storing it
		// does not re-encode it.
		if (origSecret instanceof DecodedSecret) {
			DecodedSecret decodedOrigSecret = (DecodedSecret) origSecret;
			assert decodedOrigSecret.getEncodedValue() != null;
			return decodedOrigSecret.getEncodedValue();
		}
		
		assert origSecret.getValue() != null;
		return codec.encode(origSecret, toSecretCodecContext(clientMetadata, tenantCtx));
	}
	
	
	/**
	 * Decodes the specified client secret with the associated decoded
	 * OpenID Connect Dynamic Client Registration client metadata to a
	 * {@code DecodedSecret} in memory. Called when transitioning from
	 * encoded to decoded representation.
	 *
	 * @param encodedSecretWithRollover The encoded secret to decode.
	 * @param clientMetadata            The decoded client metadata.
	 *                                  Must not be {@code null}.
	 * @param tenantCtx                 The tenant context. Must not be
	 *                                  {@code null}.
	 *
	 * @return The decoded secret.
	 */
	private SecretWithRollover spiDecode(final SecretWithRollover encodedSecretWithRollover,
					     final OIDCClientMetadata clientMetadata,
					     final TenantContext tenantCtx) {
		
		assert codec != null;
		
		// Current secret decode
		assert encodedSecretWithRollover.getValue() != null;
		// The expiration date and original encoded value are carried over onto the decoded secret;
		// the encoded value lets a later encode reuse it and lets reportEncodedSecret expose it.
		DecodedSecret decodedSecret = codec.decode(encodedSecretWithRollover.getValue(), toSecretCodecContext(clientMetadata, tenantCtx))
			.withExpiration(encodedSecretWithRollover.getExpirationDate())
			.withEncodedValue(encodedSecretWithRollover.getValue());
		
		// Previous secret decode, if any
		DecodedSecret decodedPreviousSecret = null;
		Instant rolloverDate = null;
		if (encodedSecretWithRollover.hasPrevious()) {
			assert encodedSecretWithRollover.getPrevious().getValue() != null;
			// The previous secret carries no expiration date; only the rollover date is kept, and
			// only when a previous secret exists.
			decodedPreviousSecret = codec.decode(encodedSecretWithRollover.getPrevious().getValue(), toSecretCodecContext(clientMetadata, tenantCtx))
				.withEncodedValue(encodedSecretWithRollover.getPrevious().getValue());
			rolloverDate = encodedSecretWithRollover.getRolloverDate();
		}
		
		return new SecretWithRollover(decodedSecret, decodedPreviousSecret, rolloverDate);
	}
	
	
	/**
	 * Encodes the client secret in the specified client information if
	 * the client secret is not {@code null} and the {@link
	 * #codec SPI} is configured. Called when transitioning from decoded
	 * to encoded representation.
	 *
	 * @param clientInfo The OpenID Connect client information.
	 *                   Secret must be decoded. Must not be
	 *                   {@code null}.
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 *
	 * @return The OpenID Connect client information, with encoded secret
	 *         if {@link #codec} is configured.
	 */
	public OIDCClientInformation encodeClientSecret(final OIDCClientInformation clientInfo, final TenantContext tenantCtx) {
		
		// Client information without a secret is returned unchanged, not serialized.
		if (clientInfo.getSecret() == null) {
			// Client secret is not set
			return clientInfo;
		}
		
		SecretWithRollover encodedSecretWithRollover;
		
		if (clientInfo.getSecret() instanceof SecretWithRollover) {
			
			// Client secret with value, expiration date and
			// optional rollover for previous secret
			
			if (codec != null) {
				SecretWithRollover origWithRollover = (SecretWithRollover)clientInfo.getSecret();
				
				Secret currentEncoded = new Secret(
					spiEncode(origWithRollover.getCurrent(), clientInfo.getOIDCMetadata(), tenantCtx),
					origWithRollover.getExpirationDate());
				
				Secret previousEncoded = null;
				if (origWithRollover.hasPrevious()) {
					// The previous secret is re-created without an expiration date, matching how
					// spiDecode restores it.
					previousEncoded =
						new Secret(
							spiEncode(origWithRollover.getPrevious(), clientInfo.getOIDCMetadata(), tenantCtx));
				}
				
				encodedSecretWithRollover = new SecretWithRollover(
					currentEncoded,
					previousEncoded,
					origWithRollover.getRolloverDate());
				
			} else  {
				// No codec, no transformations
				encodedSecretWithRollover = (SecretWithRollover)clientInfo.getSecret();
			}
			
		} else {
			
			if (codec != null) {
				encodedSecretWithRollover = new SecretWithRollover(new Secret(
					spiEncode(clientInfo.getSecret(), clientInfo.getOIDCMetadata(), tenantCtx),
					clientInfo.getSecret().getExpirationDate()
				));
				
			} else {
				// Nothing to transform
				encodedSecretWithRollover = new SecretWithRollover(clientInfo.getSecret());
			}
		}
		
		// Both codec and no-codec paths end in the same serialized form, which decodeClientSecret
		// parses back with SecretWithRolloverCodec.parse.
		Secret secretToStore = SecretWithRolloverCodec.serialize(encodedSecretWithRollover);
		
		return new OIDCClientInformation(
			clientInfo.getID(),
			clientInfo.getIDIssueDate(),
			clientInfo.getOIDCMetadata(),
			secretToStore,
			clientInfo.getRegistrationURI(),
			clientInfo.getRegistrationAccessToken());
	}
	
	
	/**
	 * Decodes the client secret in the specified client information if
	 * {@link #codec} is not {@code null}.
	 *
	 * @param clientInfo The OpenID Connect client information with
	 *                   encoded secret, {@code null} if none.
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 *
	 * @return The OpenID Connect client information, with decoded
	 *         secret, {@code null} if none.
	 */
	public OIDCClientInformation decodeClientSecret(final @Nullable OIDCClientInformation clientInfo, final TenantContext tenantCtx) {
		
		if (clientInfo == null || clientInfo.getSecret() == null) {
			// Client secret is not set
			return clientInfo;
		}
		
		// Parsing happens regardless of codec, since encodeClientSecret always serializes; the
		// codec step only applies on top.
		SecretWithRollover decodedSecretWithRollover = SecretWithRolloverCodec.parse(clientInfo.getSecret());
		
		if (codec != null) {
			// Without a codec the current secret is not a DecodedSecret, so reportEncodedSecret
			// leaves the metadata unchanged.
			decodedSecretWithRollover = spiDecode(decodedSecretWithRollover, clientInfo.getOIDCMetadata(), tenantCtx);
		}
		
		return new OIDCClientInformation(
			clientInfo.getID(),
			clientInfo.getIDIssueDate(),
			reportEncodedSecret(clientInfo.getOIDCMetadata(), decodedSecretWithRollover.getCurrent()),
			decodedSecretWithRollover,
			clientInfo.getRegistrationURI(),
			clientInfo.getRegistrationAccessToken());
	}
	
	
	/**
	 * If the current secret for a client has an associated encoded
	 * secret value adds that to a copy of the client metadata as the
	 * non-standard {@code encoded_client_secret} field.
	 *
	 * @param metadata      The client metadata. Must not be
	 *                      {@code null}.
	 * @param currentSecret The current secret, {@code null} if none.
	 *
	 * @return The OpenID Connect Dynamic Client Registration client
	 *         metadata with the encoded secret, if available.
	 */
	static OIDCClientMetadata reportEncodedSecret(final OIDCClientMetadata metadata, final @Nullable Secret currentSecret) {
		
		if (currentSecret instanceof DecodedSecret) {
			
			DecodedSecret decodedSecret = (DecodedSecret)currentSecret;
			
			// A blank encoded value, including null, leaves the metadata as is rather than adding
			// an empty field.
			if (StringUtils.isBlank(decodedSecret.getEncodedValue())) {
				return metadata;
			}
			
			OIDCClientMetadata out;
			
			try {
				// A copy is made by a JSON round trip so the custom field is not set on the
				// caller's metadata; a parse failure is rethrown as an unchecked
				// ProviderException.
				out = OIDCClientMetadata.parse(metadata.toJSONObject(true));
				
			} catch (ParseException e) {
				throw new ProviderException(e.getMessage(), e);
			}
			
			out.setCustomField("encoded_client_secret", decodedSecret.getEncodedValue());
			
			return out;
		}
		
		return metadata;
	}
}
