/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.op;


import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.as.AuthorizationServerMetadata;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.Display;
import com.nimbusds.openid.connect.sdk.Prompt;
import com.nimbusds.openid.connect.sdk.SubjectType;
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
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.ClaimType;


/**
 * OpenID provider metadata (OpenID Connect Discovery 1.0, section 3, with
 * the logout, prompt create and Native SSO members): the OAuth 2.0
 * authorisation server metadata of the base class and the OpenID Connect
 * members. Custom parameters set on the base class are written last, so
 * that they can replace standard members.
 */
public class OIDCProviderMetadata extends AuthorizationServerMetadata implements ReadOnlyOIDCProviderMetadata {


	/**
	 * The names of the OpenID Connect members.
	 */
	private static final Set<String> OIDC_PARAM_NAMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
		"userinfo_endpoint",
		"end_session_endpoint",
		"check_session_iframe",
		"acr_values_supported",
		"id_token_signing_alg_values_supported",
		"id_token_encryption_alg_values_supported",
		"id_token_encryption_enc_values_supported",
		"userinfo_signing_alg_values_supported",
		"userinfo_encryption_alg_values_supported",
		"userinfo_encryption_enc_values_supported",
		"display_values_supported",
		"claim_types_supported",
		"claims_supported",
		"prompt_values_supported",
		"claims_parameter_supported",
		"frontchannel_logout_supported",
		"frontchannel_logout_session_supported",
		"backchannel_logout_supported",
		"backchannel_logout_session_supported",
		"native_sso_supported",
		"subject_types_supported",
		"trust_frameworks_supported",
		"evidence_supported",
		"documents_supported",
		"id_documents_supported",
		"id_documents_verification_methods_supported",
		"documents_methods_supported",
		"documents_validation_methods_supported",
		"documents_verification_methods_supported",
		"electronic_records_supported",
		"claims_in_verified_claims_supported",
		"attachments_supported",
		"digest_algorithms_supported",
		"verified_claims_supported")));


	/**
	 * The supported subject types ({@code subject_types_supported}).
	 */
	private final List<SubjectType> subjectTypes;


	/**
	 * The UserInfo endpoint URI ({@code userinfo_endpoint}), {@code null} if not specified.
	 */
	private URI userInfoEndpoint;


	/**
	 * The end-session endpoint URI ({@code end_session_endpoint}), {@code null} if not specified.
	 */
	private URI endSessionEndpoint;


	/**
	 * The check session iframe URI ({@code check_session_iframe}), {@code null} if not specified.
	 */
	private URI checkSessionIframe;


	/**
	 * The supported ACR values ({@code acr_values_supported}), {@code null} if not specified.
	 */
	private List<ACR> acrs;


	/**
	 * The supported ID token JWS algorithms ({@code id_token_signing_alg_values_supported}), {@code null} if not specified.
	 */
	private List<JWSAlgorithm> idTokenJWSAlgs;


	/**
	 * The supported ID token JWE algorithms ({@code id_token_encryption_alg_values_supported}), {@code null} if not specified.
	 */
	private List<JWEAlgorithm> idTokenJWEAlgs;


	/**
	 * The supported ID token JWE encryption methods ({@code id_token_encryption_enc_values_supported}), {@code null} if not specified.
	 */
	private List<EncryptionMethod> idTokenJWEEncs;


	/**
	 * The supported UserInfo JWS algorithms ({@code userinfo_signing_alg_values_supported}), {@code null} if not specified.
	 */
	private List<JWSAlgorithm> userInfoJWSAlgs;


	/**
	 * The supported UserInfo JWE algorithms ({@code userinfo_encryption_alg_values_supported}), {@code null} if not specified.
	 */
	private List<JWEAlgorithm> userInfoJWEAlgs;


	/**
	 * The supported UserInfo JWE encryption methods ({@code userinfo_encryption_enc_values_supported}), {@code null} if not specified.
	 */
	private List<EncryptionMethod> userInfoJWEEncs;


	/**
	 * The supported display types ({@code display_values_supported}), {@code null} if not specified.
	 */
	private List<Display> displays;


	/**
	 * The supported claim types ({@code claim_types_supported}), {@code null} if not specified.
	 */
	private List<ClaimType> claimTypes;


	/**
	 * The supported claim names ({@code claims_supported}), {@code null} if not specified.
	 */
	private List<String> claims;


	/**
	 * The supported prompt types ({@code prompt_values_supported}), {@code null} if not specified.
	 */
	private List<Prompt.Type> promptTypes;


	/**
	 * Whether the claims parameter is supported ({@code claims_parameter_supported}).
	 */
	private boolean claimsParam;


	/**
	 * Whether front-channel logout is supported ({@code frontchannel_logout_supported}).
	 */
	private boolean frontChannelLogout;


	/**
	 * Whether front-channel logout with session ID is supported ({@code frontchannel_logout_session_supported}).
	 */
	private boolean frontChannelLogoutSession;


	/**
	 * Whether back-channel logout is supported ({@code backchannel_logout_supported}).
	 */
	private boolean backChannelLogout;


	/**
	 * Whether back-channel logout with session ID is supported ({@code backchannel_logout_session_supported}).
	 */
	private boolean backChannelLogoutSession;


	/**
	 * Whether OpenID Connect Native SSO is supported ({@code native_sso_supported}).
	 */
	private boolean nativeSSO;


	/**
	 * The supported trust frameworks ({@code trust_frameworks_supported}), {@code null} if not specified.
	 */
	private List<IdentityTrustFramework> trustFrameworks;


	/**
	 * The supported evidence types ({@code evidence_supported}), {@code null} if not specified.
	 */
	private List<IdentityEvidenceType> evidenceTypes;


	/**
	 * The supported document types ({@code documents_supported}), {@code null} if not specified.
	 */
	private List<DocumentType> documentTypes;


	/**
	 * The supported identity document types ({@code id_documents_supported}), {@code null} if not specified.
	 */
	private List<IDDocumentType> idDocumentTypes;


	/**
	 * The supported identity document verification methods ({@code id_documents_verification_methods_supported}), {@code null} if not specified.
	 */
	private List<IdentityVerificationMethod> idVerificationMethods;


	/**
	 * The supported document methods ({@code documents_methods_supported}), {@code null} if not specified.
	 */
	private List<IdentityVerificationMethod> documentMethods;


	/**
	 * The supported document validation methods ({@code documents_validation_methods_supported}), {@code null} if not specified.
	 */
	private List<ValidationMethodType> documentValidationMethods;


	/**
	 * The supported document verification methods ({@code documents_verification_methods_supported}), {@code null} if not specified.
	 */
	private List<VerificationMethodType> documentVerificationMethods;


	/**
	 * The supported electronic record types ({@code electronic_records_supported}), {@code null} if not specified.
	 */
	private List<ElectronicRecordType> electronicRecordTypes;


	/**
	 * The supported verified claim names ({@code claims_in_verified_claims_supported}), {@code null} if not specified.
	 */
	private List<String> verifiedClaims;


	/**
	 * The supported attachment types ({@code attachments_supported}), {@code null} if not specified.
	 */
	private List<AttachmentType> attachmentTypes;


	/**
	 * The supported attachment digest algorithms ({@code digest_algorithms_supported}), {@code null} if not specified.
	 */
	private List<HashAlgorithm> attachmentDigestAlgs;


	/**
	 * Whether verified claims are supported ({@code verified_claims_supported}).
	 */
	private boolean verifiedClaimsSupported;


	/**
	 * Creates new OpenID provider metadata with the required members.
	 *
	 * @param issuer       The issuer. Must not be {@code null}.
	 * @param subjectTypes The supported subject types. Must not be
	 *                     {@code null} or empty.
	 * @param jwkSetURI    The JWK set URI, {@code null} if not
	 *                     specified.
	 */
	public OIDCProviderMetadata(final Issuer issuer,
				    final List<SubjectType> subjectTypes,
				    final URI jwkSetURI) {

		super(issuer);
		if (subjectTypes == null || subjectTypes.isEmpty()) {
			throw new IllegalArgumentException("At least one supported subject type must be specified");
		}
		this.subjectTypes = Collections.unmodifiableList(new ArrayList<>(subjectTypes));
		setJWKSetURI(jwkSetURI);
	}


	@Override
	public List<SubjectType> getSubjectTypes() {

		return subjectTypes;
	}


	@Override
	public URI getUserInfoEndpointURI() {

		return userInfoEndpoint;
	}


	/**
	 * Sets the UserInfo endpoint URI ({@code userinfo_endpoint}).
	 *
	 * @param uri The URI, {@code null} if not specified.
	 */
	public void setUserInfoEndpointURI(final URI uri) {

		this.userInfoEndpoint = uri;
	}


	@Override
	public URI getEndSessionEndpointURI() {

		return endSessionEndpoint;
	}


	/**
	 * Sets the end-session endpoint URI ({@code end_session_endpoint}).
	 *
	 * @param uri The URI, {@code null} if not specified.
	 */
	public void setEndSessionEndpointURI(final URI uri) {

		this.endSessionEndpoint = uri;
	}


	@Override
	public URI getCheckSessionIframeURI() {

		return checkSessionIframe;
	}


	/**
	 * Sets the check session iframe URI ({@code check_session_iframe}).
	 *
	 * @param uri The URI, {@code null} if not specified.
	 */
	public void setCheckSessionIframeURI(final URI uri) {

		this.checkSessionIframe = uri;
	}


	@Override
	public List<ACR> getACRs() {

		return acrs;
	}


	/**
	 * Sets the supported ACR values ({@code acr_values_supported}).
	 *
	 * @param list The list, {@code null} if not specified.
	 */
	public void setACRs(final List<ACR> list) {

		this.acrs = list;
	}


	@Override
	public List<JWSAlgorithm> getIDTokenJWSAlgs() {

		return idTokenJWSAlgs;
	}


	/**
	 * Sets the supported ID token JWS algorithms ({@code id_token_signing_alg_values_supported}).
	 *
	 * @param list The list, {@code null} if not specified.
	 */
	public void setIDTokenJWSAlgs(final List<JWSAlgorithm> list) {

		this.idTokenJWSAlgs = list;
	}


	@Override
	public List<JWEAlgorithm> getIDTokenJWEAlgs() {

		return idTokenJWEAlgs;
	}


	/**
	 * Sets the supported ID token JWE algorithms ({@code id_token_encryption_alg_values_supported}).
	 *
	 * @param list The list, {@code null} if not specified.
	 */
	public void setIDTokenJWEAlgs(final List<JWEAlgorithm> list) {

		this.idTokenJWEAlgs = list;
	}


	@Override
	public List<EncryptionMethod> getIDTokenJWEEncs() {

		return idTokenJWEEncs;
	}


	/**
	 * Sets the supported ID token JWE encryption methods ({@code id_token_encryption_enc_values_supported}).
	 *
	 * @param list The list, {@code null} if not specified.
	 */
	public void setIDTokenJWEEncs(final List<EncryptionMethod> list) {

		this.idTokenJWEEncs = list;
	}


	@Override
	public List<JWSAlgorithm> getUserInfoJWSAlgs() {

		return userInfoJWSAlgs;
	}


	/**
	 * Sets the supported UserInfo JWS algorithms ({@code userinfo_signing_alg_values_supported}).
	 *
	 * @param list The list, {@code null} if not specified.
	 */
	public void setUserInfoJWSAlgs(final List<JWSAlgorithm> list) {

		this.userInfoJWSAlgs = list;
	}


	@Override
	public List<JWEAlgorithm> getUserInfoJWEAlgs() {

		return userInfoJWEAlgs;
	}


	/**
	 * Sets the supported UserInfo JWE algorithms ({@code userinfo_encryption_alg_values_supported}).
	 *
	 * @param list The list, {@code null} if not specified.
	 */
	public void setUserInfoJWEAlgs(final List<JWEAlgorithm> list) {

		this.userInfoJWEAlgs = list;
	}


	@Override
	public List<EncryptionMethod> getUserInfoJWEEncs() {

		return userInfoJWEEncs;
	}


	/**
	 * Sets the supported UserInfo JWE encryption methods ({@code userinfo_encryption_enc_values_supported}).
	 *
	 * @param list The list, {@code null} if not specified.
	 */
	public void setUserInfoJWEEncs(final List<EncryptionMethod> list) {

		this.userInfoJWEEncs = list;
	}


	@Override
	public List<Display> getDisplays() {

		return displays;
	}


	/**
	 * Sets the supported display types ({@code display_values_supported}).
	 *
	 * @param list The list, {@code null} if not specified.
	 */
	public void setDisplays(final List<Display> list) {

		this.displays = list;
	}


	@Override
	public List<ClaimType> getClaimTypes() {

		return claimTypes;
	}


	/**
	 * Sets the supported claim types ({@code claim_types_supported}).
	 *
	 * @param list The list, {@code null} if not specified.
	 */
	public void setClaimTypes(final List<ClaimType> list) {

		this.claimTypes = list;
	}


	@Override
	public List<String> getClaims() {

		return claims;
	}


	/**
	 * Sets the supported claim names ({@code claims_supported}).
	 *
	 * @param list The list, {@code null} if not specified.
	 */
	public void setClaims(final List<String> list) {

		this.claims = list;
	}


	@Override
	public List<Prompt.Type> getPromptTypes() {

		return promptTypes;
	}


	/**
	 * Sets the supported prompt types ({@code prompt_values_supported}).
	 *
	 * @param list The list, {@code null} if not specified.
	 */
	public void setPromptTypes(final List<Prompt.Type> list) {

		this.promptTypes = list;
	}


	@Override
	public boolean supportsClaimsParam() {

		return claimsParam;
	}


	/**
	 * Sets whether the claims parameter is supported ({@code claims_parameter_supported}).
	 *
	 * @param supported {@code true} if supported.
	 */
	public void setSupportsClaimsParams(final boolean supported) {

		this.claimsParam = supported;
	}


	@Override
	public boolean supportsFrontChannelLogout() {

		return frontChannelLogout;
	}


	/**
	 * Sets whether front-channel logout is supported ({@code frontchannel_logout_supported}).
	 *
	 * @param supported {@code true} if supported.
	 */
	public void setSupportsFrontChannelLogout(final boolean supported) {

		this.frontChannelLogout = supported;
	}


	@Override
	public boolean supportsFrontChannelLogoutSession() {

		return frontChannelLogoutSession;
	}


	/**
	 * Sets whether front-channel logout with session ID is supported ({@code frontchannel_logout_session_supported}).
	 *
	 * @param supported {@code true} if supported.
	 */
	public void setSupportsFrontChannelLogoutSession(final boolean supported) {

		this.frontChannelLogoutSession = supported;
	}


	@Override
	public boolean supportsBackChannelLogout() {

		return backChannelLogout;
	}


	/**
	 * Sets whether back-channel logout is supported ({@code backchannel_logout_supported}).
	 *
	 * @param supported {@code true} if supported.
	 */
	public void setSupportsBackChannelLogout(final boolean supported) {

		this.backChannelLogout = supported;
	}


	@Override
	public boolean supportsBackChannelLogoutSession() {

		return backChannelLogoutSession;
	}


	/**
	 * Sets whether back-channel logout with session ID is supported ({@code backchannel_logout_session_supported}).
	 *
	 * @param supported {@code true} if supported.
	 */
	public void setSupportsBackChannelLogoutSession(final boolean supported) {

		this.backChannelLogoutSession = supported;
	}


	@Override
	public boolean supportsNativeSSO() {

		return nativeSSO;
	}


	/**
	 * Sets whether OpenID Connect Native SSO is supported ({@code native_sso_supported}).
	 *
	 * @param supported {@code true} if supported.
	 */
	public void setSupportsNativeSSO(final boolean supported) {

		this.nativeSSO = supported;
	}


	/**
	 * Sets whether verified claims are supported
	 * ({@code verified_claims_supported}).
	 *
	 * @param supported {@code true} if supported.
	 */
	public void setSupportsVerifiedClaims(final boolean supported) {

		this.verifiedClaimsSupported = supported;
	}


	/**
	 * Sets the supported trust frameworks ({@code trust_frameworks_supported}).
	 *
	 * @param list The list, {@code null} if not specified.
	 */
	public void setIdentityTrustFrameworks(final List<IdentityTrustFramework> list) {

		this.trustFrameworks = list;
	}


	/**
	 * Sets the supported evidence types ({@code evidence_supported}).
	 *
	 * @param list The list, {@code null} if not specified.
	 */
	public void setIdentityEvidenceTypes(final List<IdentityEvidenceType> list) {

		this.evidenceTypes = list;
	}


	/**
	 * Sets the supported document types ({@code documents_supported}).
	 *
	 * @param list The list, {@code null} if not specified.
	 */
	public void setDocumentTypes(final List<DocumentType> list) {

		this.documentTypes = list;
	}


	/**
	 * Sets the supported identity document types ({@code id_documents_supported}).
	 *
	 * @param list The list, {@code null} if not specified.
	 */
	public void setIdentityDocumentTypes(final List<IDDocumentType> list) {

		this.idDocumentTypes = list;
	}


	/**
	 * Sets the supported identity document verification methods ({@code id_documents_verification_methods_supported}).
	 *
	 * @param list The list, {@code null} if not specified.
	 */
	public void setIdentityVerificationMethods(final List<IdentityVerificationMethod> list) {

		this.idVerificationMethods = list;
	}


	/**
	 * Sets the supported document methods ({@code documents_methods_supported}).
	 *
	 * @param list The list, {@code null} if not specified.
	 */
	public void setDocumentMethods(final List<IdentityVerificationMethod> list) {

		this.documentMethods = list;
	}


	/**
	 * Sets the supported document validation methods ({@code documents_validation_methods_supported}).
	 *
	 * @param list The list, {@code null} if not specified.
	 */
	public void setDocumentValidationMethods(final List<ValidationMethodType> list) {

		this.documentValidationMethods = list;
	}


	/**
	 * Sets the supported document verification methods ({@code documents_verification_methods_supported}).
	 *
	 * @param list The list, {@code null} if not specified.
	 */
	public void setDocumentVerificationMethods(final List<VerificationMethodType> list) {

		this.documentVerificationMethods = list;
	}


	/**
	 * Sets the supported electronic record types ({@code electronic_records_supported}).
	 *
	 * @param list The list, {@code null} if not specified.
	 */
	public void setElectronicRecordTypes(final List<ElectronicRecordType> list) {

		this.electronicRecordTypes = list;
	}


	/**
	 * Sets the supported verified claim names ({@code claims_in_verified_claims_supported}).
	 *
	 * @param list The list, {@code null} if not specified.
	 */
	public void setVerifiedClaims(final List<String> list) {

		this.verifiedClaims = list;
	}


	/**
	 * Sets the supported attachment types ({@code attachments_supported}).
	 *
	 * @param list The list, {@code null} if not specified.
	 */
	public void setAttachmentTypes(final List<AttachmentType> list) {

		this.attachmentTypes = list;
	}


	/**
	 * Sets the supported attachment digest algorithms ({@code digest_algorithms_supported}).
	 *
	 * @param list The list, {@code null} if not specified.
	 */
	public void setAttachmentDigestAlgs(final List<HashAlgorithm> list) {

		this.attachmentDigestAlgs = list;
	}


	/**
	 * Returns the JSON object of the metadata: the OAuth 2.0 members, the
	 * OpenID Connect members, then the custom parameters.
	 *
	 * @return The JSON object.
	 */
	@Override
	public JSONObject toJSONObject() {

		JSONObject o = super.toJSONObject();

		JSONArray st = new JSONArray();
		for (SubjectType t: subjectTypes) {
			st.add(t.toString());
		}
		o.put("subject_types_supported", st);

		if (userInfoEndpoint != null) {
			o.put("userinfo_endpoint", userInfoEndpoint.toString());
		}
		if (endSessionEndpoint != null) {
			o.put("end_session_endpoint", endSessionEndpoint.toString());
		}
		if (checkSessionIframe != null) {
			o.put("check_session_iframe", checkSessionIframe.toString());
		}
		if (acrs != null) {
			JSONArray a = new JSONArray();
			for (ACR v: acrs) {
				a.add(v.getValue());
			}
			o.put("acr_values_supported", a);
		}
		if (idTokenJWSAlgs != null) {
			JSONArray a = new JSONArray();
			for (JWSAlgorithm v: idTokenJWSAlgs) {
				a.add(v.getName());
			}
			o.put("id_token_signing_alg_values_supported", a);
		}
		if (idTokenJWEAlgs != null) {
			JSONArray a = new JSONArray();
			for (JWEAlgorithm v: idTokenJWEAlgs) {
				a.add(v.getName());
			}
			o.put("id_token_encryption_alg_values_supported", a);
		}
		if (idTokenJWEEncs != null) {
			JSONArray a = new JSONArray();
			for (EncryptionMethod v: idTokenJWEEncs) {
				a.add(v.getName());
			}
			o.put("id_token_encryption_enc_values_supported", a);
		}
		if (userInfoJWSAlgs != null) {
			JSONArray a = new JSONArray();
			for (JWSAlgorithm v: userInfoJWSAlgs) {
				a.add(v.getName());
			}
			o.put("userinfo_signing_alg_values_supported", a);
		}
		if (userInfoJWEAlgs != null) {
			JSONArray a = new JSONArray();
			for (JWEAlgorithm v: userInfoJWEAlgs) {
				a.add(v.getName());
			}
			o.put("userinfo_encryption_alg_values_supported", a);
		}
		if (userInfoJWEEncs != null) {
			JSONArray a = new JSONArray();
			for (EncryptionMethod v: userInfoJWEEncs) {
				a.add(v.getName());
			}
			o.put("userinfo_encryption_enc_values_supported", a);
		}
		if (displays != null) {
			JSONArray a = new JSONArray();
			for (Display v: displays) {
				a.add(v.toString());
			}
			o.put("display_values_supported", a);
		}
		if (claimTypes != null) {
			JSONArray a = new JSONArray();
			for (ClaimType v: claimTypes) {
				a.add(v.toString());
			}
			o.put("claim_types_supported", a);
		}
		if (claims != null) {
			JSONArray a = new JSONArray();
			for (String v: claims) {
				a.add(v);
			}
			o.put("claims_supported", a);
		}
		if (promptTypes != null) {
			JSONArray a = new JSONArray();
			for (Prompt.Type v: promptTypes) {
				a.add(v.toString());
			}
			o.put("prompt_values_supported", a);
		}
		o.put("claims_parameter_supported", claimsParam);
		o.put("frontchannel_logout_supported", frontChannelLogout);
		o.put("frontchannel_logout_session_supported", frontChannelLogoutSession);
		o.put("backchannel_logout_supported", backChannelLogout);
		o.put("backchannel_logout_session_supported", backChannelLogoutSession);
		o.put("native_sso_supported", nativeSSO);
		o.put("verified_claims_supported", verifiedClaimsSupported);
		if (trustFrameworks != null) {
			JSONArray a = new JSONArray();
			for (IdentityTrustFramework v: trustFrameworks) {
				a.add(v.getValue());
			}
			o.put("trust_frameworks_supported", a);
		}
		if (evidenceTypes != null) {
			JSONArray a = new JSONArray();
			for (IdentityEvidenceType v: evidenceTypes) {
				a.add(v.getValue());
			}
			o.put("evidence_supported", a);
		}
		if (documentTypes != null) {
			JSONArray a = new JSONArray();
			for (DocumentType v: documentTypes) {
				a.add(v.getValue());
			}
			o.put("documents_supported", a);
		}
		if (idDocumentTypes != null) {
			JSONArray a = new JSONArray();
			for (IDDocumentType v: idDocumentTypes) {
				a.add(v.getValue());
			}
			o.put("id_documents_supported", a);
		}
		if (idVerificationMethods != null) {
			JSONArray a = new JSONArray();
			for (IdentityVerificationMethod v: idVerificationMethods) {
				a.add(v.getValue());
			}
			o.put("id_documents_verification_methods_supported", a);
		}
		if (documentMethods != null) {
			JSONArray a = new JSONArray();
			for (IdentityVerificationMethod v: documentMethods) {
				a.add(v.getValue());
			}
			o.put("documents_methods_supported", a);
		}
		if (documentValidationMethods != null) {
			JSONArray a = new JSONArray();
			for (ValidationMethodType v: documentValidationMethods) {
				a.add(v.getValue());
			}
			o.put("documents_validation_methods_supported", a);
		}
		if (documentVerificationMethods != null) {
			JSONArray a = new JSONArray();
			for (VerificationMethodType v: documentVerificationMethods) {
				a.add(v.getValue());
			}
			o.put("documents_verification_methods_supported", a);
		}
		if (electronicRecordTypes != null) {
			JSONArray a = new JSONArray();
			for (ElectronicRecordType v: electronicRecordTypes) {
				a.add(v.getValue());
			}
			o.put("electronic_records_supported", a);
		}
		if (verifiedClaims != null) {
			JSONArray a = new JSONArray();
			for (String v: verifiedClaims) {
				a.add(v);
			}
			o.put("claims_in_verified_claims_supported", a);
		}
		if (attachmentTypes != null) {
			JSONArray a = new JSONArray();
			for (AttachmentType v: attachmentTypes) {
				a.add(v.toString());
			}
			o.put("attachments_supported", a);
		}
		if (attachmentDigestAlgs != null) {
			JSONArray a = new JSONArray();
			for (HashAlgorithm v: attachmentDigestAlgs) {
				a.add(v.getValue());
			}
			o.put("digest_algorithms_supported", a);
		}

		o.putAll(getCustomParameters());
		return o;
	}


	/**
	 * Parses OpenID provider metadata from a JSON object: the OAuth 2.0
	 * members by the base class, then the OpenID Connect ones, which are
	 * removed from the custom parameters.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The OpenID provider metadata.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static OIDCProviderMetadata parse(final JSONObject jsonObject)
		throws ParseException {

		AuthorizationServerMetadata as = AuthorizationServerMetadata.parse(jsonObject);

		List<SubjectType> subjectTypes = new ArrayList<>();
		for (String s: JSONObjectUtils.getStringList(jsonObject, "subject_types_supported")) {
			subjectTypes.add(SubjectType.parse(s));
		}

		OIDCProviderMetadata meta = new OIDCProviderMetadata(as, subjectTypes);

		try {
			if (jsonObject.get("userinfo_endpoint") != null) {
				meta.setUserInfoEndpointURI(JSONObjectUtils.getURI(jsonObject, "userinfo_endpoint"));
			}
			if (jsonObject.get("end_session_endpoint") != null) {
				meta.setEndSessionEndpointURI(JSONObjectUtils.getURI(jsonObject, "end_session_endpoint"));
			}
			if (jsonObject.get("check_session_iframe") != null) {
				meta.setCheckSessionIframeURI(JSONObjectUtils.getURI(jsonObject, "check_session_iframe"));
			}
			if (jsonObject.get("acr_values_supported") != null) {
				List<ACR> list = new ArrayList<>();
				for (String s: JSONObjectUtils.getStringList(jsonObject, "acr_values_supported")) {
					list.add(new ACR(s));
				}
				meta.setACRs(list);
			}
			if (jsonObject.get("id_token_signing_alg_values_supported") != null) {
				List<JWSAlgorithm> list = new ArrayList<>();
				for (String s: JSONObjectUtils.getStringList(jsonObject, "id_token_signing_alg_values_supported")) {
					list.add(JWSAlgorithm.parse(s));
				}
				meta.setIDTokenJWSAlgs(list);
			}
			if (jsonObject.get("id_token_encryption_alg_values_supported") != null) {
				List<JWEAlgorithm> list = new ArrayList<>();
				for (String s: JSONObjectUtils.getStringList(jsonObject, "id_token_encryption_alg_values_supported")) {
					list.add(JWEAlgorithm.parse(s));
				}
				meta.setIDTokenJWEAlgs(list);
			}
			if (jsonObject.get("id_token_encryption_enc_values_supported") != null) {
				List<EncryptionMethod> list = new ArrayList<>();
				for (String s: JSONObjectUtils.getStringList(jsonObject, "id_token_encryption_enc_values_supported")) {
					list.add(EncryptionMethod.parse(s));
				}
				meta.setIDTokenJWEEncs(list);
			}
			if (jsonObject.get("userinfo_signing_alg_values_supported") != null) {
				List<JWSAlgorithm> list = new ArrayList<>();
				for (String s: JSONObjectUtils.getStringList(jsonObject, "userinfo_signing_alg_values_supported")) {
					list.add(JWSAlgorithm.parse(s));
				}
				meta.setUserInfoJWSAlgs(list);
			}
			if (jsonObject.get("userinfo_encryption_alg_values_supported") != null) {
				List<JWEAlgorithm> list = new ArrayList<>();
				for (String s: JSONObjectUtils.getStringList(jsonObject, "userinfo_encryption_alg_values_supported")) {
					list.add(JWEAlgorithm.parse(s));
				}
				meta.setUserInfoJWEAlgs(list);
			}
			if (jsonObject.get("userinfo_encryption_enc_values_supported") != null) {
				List<EncryptionMethod> list = new ArrayList<>();
				for (String s: JSONObjectUtils.getStringList(jsonObject, "userinfo_encryption_enc_values_supported")) {
					list.add(EncryptionMethod.parse(s));
				}
				meta.setUserInfoJWEEncs(list);
			}
			if (jsonObject.get("display_values_supported") != null) {
				List<Display> list = new ArrayList<>();
				for (String s: JSONObjectUtils.getStringList(jsonObject, "display_values_supported")) {
					list.add(Display.parse(s));
				}
				meta.setDisplays(list);
			}
			if (jsonObject.get("claim_types_supported") != null) {
				List<ClaimType> list = new ArrayList<>();
				for (String s: JSONObjectUtils.getStringList(jsonObject, "claim_types_supported")) {
					list.add(ClaimType.parse(s));
				}
				meta.setClaimTypes(list);
			}
			if (jsonObject.get("claims_supported") != null) {
				List<String> list = new ArrayList<>();
				for (String s: JSONObjectUtils.getStringList(jsonObject, "claims_supported")) {
					list.add(s);
				}
				meta.setClaims(list);
			}
			if (jsonObject.get("prompt_values_supported") != null) {
				List<Prompt.Type> list = new ArrayList<>();
				for (String s: JSONObjectUtils.getStringList(jsonObject, "prompt_values_supported")) {
					list.add(Prompt.Type.parse(s));
				}
				meta.setPromptTypes(list);
			}
			if (jsonObject.get("claims_parameter_supported") != null) {
				meta.setSupportsClaimsParams(JSONObjectUtils.getBoolean(jsonObject, "claims_parameter_supported"));
			}
			if (jsonObject.get("frontchannel_logout_supported") != null) {
				meta.setSupportsFrontChannelLogout(JSONObjectUtils.getBoolean(jsonObject, "frontchannel_logout_supported"));
			}
			if (jsonObject.get("frontchannel_logout_session_supported") != null) {
				meta.setSupportsFrontChannelLogoutSession(JSONObjectUtils.getBoolean(jsonObject, "frontchannel_logout_session_supported"));
			}
			if (jsonObject.get("backchannel_logout_supported") != null) {
				meta.setSupportsBackChannelLogout(JSONObjectUtils.getBoolean(jsonObject, "backchannel_logout_supported"));
			}
			if (jsonObject.get("backchannel_logout_session_supported") != null) {
				meta.setSupportsBackChannelLogoutSession(JSONObjectUtils.getBoolean(jsonObject, "backchannel_logout_session_supported"));
			}
			if (jsonObject.get("native_sso_supported") != null) {
				meta.setSupportsNativeSSO(JSONObjectUtils.getBoolean(jsonObject, "native_sso_supported"));
			}
			if (jsonObject.get("verified_claims_supported") != null) {
				meta.setSupportsVerifiedClaims(JSONObjectUtils.getBoolean(jsonObject, "verified_claims_supported"));
			}
			if (jsonObject.get("trust_frameworks_supported") != null) {
				List<IdentityTrustFramework> list = new ArrayList<>();
				for (String s: JSONObjectUtils.getStringList(jsonObject, "trust_frameworks_supported")) {
					list.add(new IdentityTrustFramework(s));
				}
				meta.setIdentityTrustFrameworks(list);
			}
			if (jsonObject.get("evidence_supported") != null) {
				List<IdentityEvidenceType> list = new ArrayList<>();
				for (String s: JSONObjectUtils.getStringList(jsonObject, "evidence_supported")) {
					list.add(new IdentityEvidenceType(s));
				}
				meta.setIdentityEvidenceTypes(list);
			}
			if (jsonObject.get("documents_supported") != null) {
				List<DocumentType> list = new ArrayList<>();
				for (String s: JSONObjectUtils.getStringList(jsonObject, "documents_supported")) {
					list.add(new DocumentType(s));
				}
				meta.setDocumentTypes(list);
			}
			if (jsonObject.get("id_documents_supported") != null) {
				List<IDDocumentType> list = new ArrayList<>();
				for (String s: JSONObjectUtils.getStringList(jsonObject, "id_documents_supported")) {
					list.add(new IDDocumentType(s));
				}
				meta.setIdentityDocumentTypes(list);
			}
			if (jsonObject.get("id_documents_verification_methods_supported") != null) {
				List<IdentityVerificationMethod> list = new ArrayList<>();
				for (String s: JSONObjectUtils.getStringList(jsonObject, "id_documents_verification_methods_supported")) {
					list.add(new IdentityVerificationMethod(s));
				}
				meta.setIdentityVerificationMethods(list);
			}
			if (jsonObject.get("documents_methods_supported") != null) {
				List<IdentityVerificationMethod> list = new ArrayList<>();
				for (String s: JSONObjectUtils.getStringList(jsonObject, "documents_methods_supported")) {
					list.add(new IdentityVerificationMethod(s));
				}
				meta.setDocumentMethods(list);
			}
			if (jsonObject.get("documents_validation_methods_supported") != null) {
				List<ValidationMethodType> list = new ArrayList<>();
				for (String s: JSONObjectUtils.getStringList(jsonObject, "documents_validation_methods_supported")) {
					list.add(new ValidationMethodType(s));
				}
				meta.setDocumentValidationMethods(list);
			}
			if (jsonObject.get("documents_verification_methods_supported") != null) {
				List<VerificationMethodType> list = new ArrayList<>();
				for (String s: JSONObjectUtils.getStringList(jsonObject, "documents_verification_methods_supported")) {
					list.add(new VerificationMethodType(s));
				}
				meta.setDocumentVerificationMethods(list);
			}
			if (jsonObject.get("electronic_records_supported") != null) {
				List<ElectronicRecordType> list = new ArrayList<>();
				for (String s: JSONObjectUtils.getStringList(jsonObject, "electronic_records_supported")) {
					list.add(new ElectronicRecordType(s));
				}
				meta.setElectronicRecordTypes(list);
			}
			if (jsonObject.get("claims_in_verified_claims_supported") != null) {
				List<String> list = new ArrayList<>();
				for (String s: JSONObjectUtils.getStringList(jsonObject, "claims_in_verified_claims_supported")) {
					list.add(s);
				}
				meta.setVerifiedClaims(list);
			}
			if (jsonObject.get("attachments_supported") != null) {
				List<AttachmentType> list = new ArrayList<>();
				for (String s: JSONObjectUtils.getStringList(jsonObject, "attachments_supported")) {
					list.add(AttachmentType.parse(s));
				}
				meta.setAttachmentTypes(list);
			}
			if (jsonObject.get("digest_algorithms_supported") != null) {
				List<HashAlgorithm> list = new ArrayList<>();
				for (String s: JSONObjectUtils.getStringList(jsonObject, "digest_algorithms_supported")) {
					list.add(new HashAlgorithm(s));
				}
				meta.setAttachmentDigestAlgs(list);
			}
		} catch (IllegalArgumentException e) {
			throw new ParseException(e.getMessage(), e);
		}

		meta.getCustomParameters().keySet().removeAll(OIDC_PARAM_NAMES);

		return meta;
	}


	/**
	 * Parses OpenID provider metadata from a JSON object string.
	 *
	 * @param s The JSON object string. Must not be {@code null}.
	 *
	 * @return The OpenID provider metadata.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static OIDCProviderMetadata parse(final String s)
		throws ParseException {

		return parse(JSONObjectUtils.parse(s));
	}


	/**
	 * Creates new OpenID provider metadata with the OAuth 2.0 members of
	 * the specified metadata.
	 */
	private OIDCProviderMetadata(final AuthorizationServerMetadata as, final List<SubjectType> subjectTypes) {

		super(as);
		if (subjectTypes.isEmpty()) {
			throw new IllegalArgumentException("At least one supported subject type must be specified");
		}
		this.subjectTypes = Collections.unmodifiableList(new ArrayList<>(subjectTypes));
	}
}
