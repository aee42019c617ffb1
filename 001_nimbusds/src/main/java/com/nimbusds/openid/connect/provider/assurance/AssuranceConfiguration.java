package com.nimbusds.openid.connect.provider.assurance;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.sdk.assurance.IdentityTrustFramework;
import com.nimbusds.openid.connect.sdk.assurance.evidences.DocumentType;
import com.nimbusds.openid.connect.sdk.assurance.evidences.ElectronicRecordType;
import com.nimbusds.openid.connect.sdk.assurance.evidences.IDDocumentType;
import com.nimbusds.openid.connect.sdk.assurance.evidences.IdentityEvidenceType;
import com.nimbusds.openid.connect.sdk.assurance.evidences.IdentityVerificationMethod;
import com.nimbusds.openid.connect.sdk.assurance.evidences.ValidationMethodType;
import com.nimbusds.openid.connect.sdk.assurance.evidences.VerificationMethodType;
import com.nimbusds.openid.connect.sdk.assurance.evidences.attachment.AttachmentType;
import com.nimbusds.openid.connect.sdk.assurance.evidences.attachment.HashAlgorithm;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Identity assurance configuration: the verified claims support that the
 * OpenID Provider advertises in its metadata (OpenID Connect for Identity
 * Assurance 1.0, section 8).
 *
 * <p>All properties are optional. Without
 * {@code op.assurance.supportsVerifiedClaims=true} no verified claims
 * support is advertised and the other properties are not read.
 */
@Immutable
public final class AssuranceConfiguration implements LoggableConfiguration {


	/**
	 * The property key prefix.
	 */
	public static final String PREFIX = "op.assurance.";


	/**
	 * Whether verified claims are supported, {@code false} by default.
	 */
	public final boolean supportsVerifiedClaims;


	/**
	 * The supported trust frameworks, {@code null} if not specified.
	 */
	public final @Nullable List<IdentityTrustFramework> supportedTrustFrameworks;


	/**
	 * The supported identity evidence types, {@code null} if not
	 * specified.
	 */
	public final @Nullable List<IdentityEvidenceType> supportedIdentityEvidenceTypes;


	/**
	 * The supported document types, {@code null} if not specified.
	 */
	public final @Nullable List<DocumentType> supportedDocumentTypes;


	/**
	 * The supported identity document types (deprecated evidence type),
	 * {@code null} if not specified.
	 */
	public final @Nullable List<IDDocumentType> supportedIDDocumentTypes;


	/**
	 * The supported identity verification methods, {@code null} if not
	 * specified.
	 */
	public final @Nullable List<IdentityVerificationMethod> supportedIdentityVerificationMethods;


	/**
	 * The supported check methods for documents, {@code null} if not
	 * specified.
	 */
	public final @Nullable List<IdentityVerificationMethod> supportedMethodsForDocuments;


	/**
	 * The supported validation methods for documents, {@code null} if
	 * not specified.
	 */
	public final @Nullable List<ValidationMethodType> supportedValidationMethodsForDocuments;


	/**
	 * The supported verification methods for documents, {@code null} if
	 * not specified.
	 */
	public final @Nullable List<VerificationMethodType> supportedVerificationMethodsForDocuments;


	/**
	 * The supported electronic record types, {@code null} if not
	 * specified.
	 */
	public final @Nullable List<ElectronicRecordType> supportedElectronicRecordTypes;


	/**
	 * The names of the supported verified claims, {@code null} if not
	 * specified.
	 */
	public final @Nullable List<String> supportedVerifiedClaims;


	/**
	 * The supported attachment types, empty list if none.
	 */
	public final List<AttachmentType> supportedAttachments;


	/**
	 * The supported digest algorithms for external attachments,
	 * {@code null} if not specified.
	 */
	public final @Nullable List<HashAlgorithm> supportedDigestAlgs;


	/**
	 * Creates a new identity assurance configuration.
	 *
	 * @param props The properties. Must not be {@code null}.
	 *
	 * @throws ConfigurationException On an invalid configuration property.
	 */
	public AssuranceConfiguration(final Properties props)
		throws ConfigurationException {

		PropertyRetriever pr = new PropertyRetriever(props);

		// Every property is parsed inside one try, so a bad value in any of them surfaces as a
		// ConfigurationException that names the property key.
		try {
			supportsVerifiedClaims = pr.getOptBoolean(PREFIX + "supportsVerifiedClaims", false);

			// All final fields must be assigned before the early return. When verified claims are
			// disabled, nothing else is read, so an invalid value in another op.assurance.*
			// property goes unnoticed.
			if (! supportsVerifiedClaims) {
				supportedTrustFrameworks = null;
				supportedIdentityEvidenceTypes = null;
				supportedDocumentTypes = null;
				supportedIDDocumentTypes = null;
				supportedIdentityVerificationMethods = null;
				supportedMethodsForDocuments = null;
				supportedValidationMethodsForDocuments = null;
				supportedVerificationMethodsForDocuments = null;
				supportedElectronicRecordTypes = null;
				supportedVerifiedClaims = null;
				// supportedAttachments is never null, unlike the other lists, so callers can
				// iterate it without a null check.
				supportedAttachments = Collections.emptyList();
				supportedDigestAlgs = null;
				return;
			}

			// Each of these is null when its property is absent or set to an empty list. A blank
			// value therefore means "not specified", not "none supported".
			supportedTrustFrameworks = parseOptList(pr, "supportedTrustFrameworks", IdentityTrustFramework::new);
			supportedIdentityEvidenceTypes = parseOptList(pr, "supportedIdentityEvidenceTypes", IdentityEvidenceType::new);
			supportedDocumentTypes = parseOptList(pr, "supportedDocumentTypes", DocumentType::new);
			supportedIDDocumentTypes = parseOptList(pr, "supportedIDDocumentTypes", IDDocumentType::new);
			supportedIdentityVerificationMethods = parseOptList(pr, "supportedIdentityVerificationMethods", IdentityVerificationMethod::new);
			// Check methods for documents are parsed into the same type as the identity
			// verification methods.
			supportedMethodsForDocuments = parseOptList(pr, "supportedMethodsForDocuments", IdentityVerificationMethod::new);
			supportedValidationMethodsForDocuments = parseOptList(pr, "supportedValidationMethodsForDocuments", ValidationMethodType::new);
			supportedVerificationMethodsForDocuments = parseOptList(pr, "supportedVerificationMethodsForDocuments", VerificationMethodType::new);
			supportedElectronicRecordTypes = parseOptList(pr, "supportedElectronicRecordTypes", ElectronicRecordType::new);
			// Verified claim names stay plain strings; the identity mapper keeps them unchanged.
			supportedVerifiedClaims = parseOptList(pr, "supportedVerifiedClaims", Function.identity());

			List<AttachmentType> attachments = new ArrayList<>();
			// AttachmentType.parse throws a checked ParseException, which a Function passed to
			// parseOptList cannot throw. It is therefore looped here and rethrown as a
			// PropertyParseException for the outer catch. An absent property gives an empty list,
			// not null.
			for (String s: pr.getOptStringList(PREFIX + "supportedAttachments", Collections.emptyList())) {
				try {
					attachments.add(AttachmentType.parse(s));
				} catch (ParseException e) {
					throw new PropertyParseException("Invalid attachment type: " + s, PREFIX + "supportedAttachments", s);
				}
			}
			supportedAttachments = Collections.unmodifiableList(attachments);

			supportedDigestAlgs = parseOptList(pr, "supportedDigestAlgs", HashAlgorithm::new);

		} catch (PropertyParseException e) {
			// Example message: "Invalid attachment type: foo: Property:
			// op.assurance.supportedAttachments".
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	/**
	 * Parses an optional list property.
	 *
	 * @param pr     The property retriever. Must not be {@code null}.
	 * @param name   The property name, without the prefix. Must not be
	 *               {@code null}.
	 * @param mapper Maps each string item to its type. Must not be
	 *               {@code null}.
	 *
	 * @return The unmodifiable list, {@code null} if the property isn't
	 *         specified or empty.
	 *
	 * @throws PropertyParseException On a parse exception.
	 */
	private static <T> @Nullable List<T> parseOptList(final PropertyRetriever pr,
							  final String name,
							  final Function<String,T> mapper)
		throws PropertyParseException {

		// The null default makes an absent property distinguishable from one that is present.
		List<String> strings = pr.getOptStringList(PREFIX + name, null);

		// An empty list is reported as null, the same as an absent property.
		if (strings == null || strings.isEmpty()) {
			return null;
		}

		List<T> list = new ArrayList<>(strings.size());
		for (String s: strings) {
			list.add(mapper.apply(s));
		}
		// Callers get a read-only view of a list built here, so the configuration cannot be
		// changed through a returned field.
		return Collections.unmodifiableList(list);
	}


	@Override
	public void log() {

		Logger log = ProviderLoggers.MAIN;

		log.info("[OP7500] Verified claims supported: {}", supportsVerifiedClaims);

		// This mirrors the constructor: when disabled, the other fields hold no configured values
		// and are not logged.
		if (! supportsVerifiedClaims) {
			return;
		}

		log.info("[OP7501] Supported trust frameworks: {}", supportedTrustFrameworks);
		log.info("[OP7502] Supported identity evidence types: {}", supportedIdentityEvidenceTypes);
		log.info("[OP7503] Supported document types: {}", supportedDocumentTypes);
		log.info("[OP7504] Supported ID document types: {}", supportedIDDocumentTypes);
		log.info("[OP7505] Supported identity verification methods: {}", supportedIdentityVerificationMethods);
		log.info("[OP7506] Supported check methods for documents: {}", supportedMethodsForDocuments);
		log.info("[OP7507] Supported validation methods for documents: {}", supportedValidationMethodsForDocuments);
		log.info("[OP7508] Supported verification methods for documents: {}", supportedVerificationMethodsForDocuments);
		log.info("[OP7509] Supported electronic record types: {}", supportedElectronicRecordTypes);
		log.info("[OP7510] Supported verified claims: {}", supportedVerifiedClaims);
		log.info("[OP7511] Supported attachment types: {}", supportedAttachments);
		log.info("[OP7512] Supported attachment digest algorithms: {}", supportedDigestAlgs);
	}
}
