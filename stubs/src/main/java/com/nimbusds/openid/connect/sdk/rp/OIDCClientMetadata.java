/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.rp;


import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.client.ClientMetadata;
import com.nimbusds.oauth2.sdk.client.RegistrationError;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.openid.connect.sdk.claims.ACR;


/**
 * OpenID Connect client metadata (OpenID Connect Dynamic Client
 * Registration 1.0, section 2, with the logout URIs of OpenID Connect
 * RP-Initiated, Front-Channel and Back-Channel Logout 1.0): the OAuth 2.0
 * client metadata of the base class and the OpenID Connect members.
 */
public class OIDCClientMetadata extends ClientMetadata {


	/**
	 * The names of the OpenID Connect members.
	 */
	private static final Set<String> OIDC_FIELD_NAMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
		"application_type",
		"subject_type",
		"sector_identifier_uri",
		"id_token_signed_response_alg",
		"id_token_encrypted_response_alg",
		"id_token_encrypted_response_enc",
		"userinfo_signed_response_alg",
		"userinfo_encrypted_response_alg",
		"userinfo_encrypted_response_enc",
		"initiate_login_uri",
		"frontchannel_logout_uri",
		"backchannel_logout_uri",
		"default_max_age",
		"require_auth_time",
		"default_acr_values",
		"post_logout_redirect_uris",
		"frontchannel_logout_session_required",
		"backchannel_logout_session_required")));


	/**
	 * The application type ({@code application_type}), {@code null} if not specified.
	 */
	private ApplicationType applicationType;


	/**
	 * The subject type ({@code subject_type}), {@code null} if not specified.
	 */
	private SubjectType subjectType;


	/**
	 * The sector identifier URI ({@code sector_identifier_uri}), {@code null} if not specified.
	 */
	private URI sectorIDURI;


	/**
	 * The JWS algorithm for ID tokens ({@code id_token_signed_response_alg}), {@code null} if not specified.
	 */
	private JWSAlgorithm idTokenJWSAlg;


	/**
	 * The JWE algorithm for ID tokens ({@code id_token_encrypted_response_alg}), {@code null} if not specified.
	 */
	private JWEAlgorithm idTokenJWEAlg;


	/**
	 * The JWE encryption method for ID tokens ({@code id_token_encrypted_response_enc}), {@code null} if not specified.
	 */
	private EncryptionMethod idTokenJWEEnc;


	/**
	 * The JWS algorithm for UserInfo responses ({@code userinfo_signed_response_alg}), {@code null} if not specified.
	 */
	private JWSAlgorithm userInfoJWSAlg;


	/**
	 * The JWE algorithm for UserInfo responses ({@code userinfo_encrypted_response_alg}), {@code null} if not specified.
	 */
	private JWEAlgorithm userInfoJWEAlg;


	/**
	 * The JWE encryption method for UserInfo responses ({@code userinfo_encrypted_response_enc}), {@code null} if not specified.
	 */
	private EncryptionMethod userInfoJWEEnc;


	/**
	 * The third-party login initiation URI ({@code initiate_login_uri}), {@code null} if not specified.
	 */
	private URI initiateLoginURI;


	/**
	 * The front-channel logout URI ({@code frontchannel_logout_uri}), {@code null} if not specified.
	 */
	private URI frontChannelLogoutURI;


	/**
	 * The back-channel logout URI ({@code backchannel_logout_uri}), {@code null} if not specified.
	 */
	private URI backChannelLogoutURI;


	/**
	 * The default maximum authentication age in seconds
	 * ({@code default_max_age}), -1 if not specified.
	 */
	private int defaultMaxAge = -1;


	/**
	 * Whether the {@code auth_time} claim is required
	 * ({@code require_auth_time}).
	 */
	private boolean requiresAuthTime;


	/**
	 * The default ACR values ({@code default_acr_values}), {@code null} if
	 * not specified.
	 */
	private List<ACR> defaultACRs;


	/**
	 * The post-logout redirection URIs ({@code post_logout_redirect_uris}),
	 * {@code null} if not specified.
	 */
	private Set<URI> postLogoutRedirectURIs;


	/**
	 * Whether the {@code iss} and {@code sid} query parameters are required
	 * with front-channel logout ({@code frontchannel_logout_session_required}).
	 */
	private boolean requiresFrontChannelLogoutSession;


	/**
	 * Whether the {@code sid} claim is required in logout tokens
	 * ({@code backchannel_logout_session_required}).
	 */
	private boolean requiresBackChannelLogoutSession;


	/**
	 * Creates new empty OpenID Connect client metadata.
	 */
	public OIDCClientMetadata() {

		super();
	}


	/**
	 * Creates new OpenID Connect client metadata with the OAuth 2.0
	 * members of the specified metadata.
	 *
	 * @param metadata The OAuth 2.0 client metadata. Must not be
	 *                 {@code null}.
	 */
	private OIDCClientMetadata(final ClientMetadata metadata) {

		super(metadata);
	}


	/**
	 * Returns the application type ({@code application_type}).
	 *
	 * @return The application type, {@code null} if not specified.
	 */
	public ApplicationType getApplicationType() {

		return applicationType;
	}


	/**
	 * Sets the application type ({@code application_type}).
	 *
	 * @param applicationType The application type, {@code null} if not specified.
	 */
	public void setApplicationType(final ApplicationType applicationType) {

		this.applicationType = applicationType;
	}


	/**
	 * Returns the subject type ({@code subject_type}).
	 *
	 * @return The subject type, {@code null} if not specified.
	 */
	public SubjectType getSubjectType() {

		return subjectType;
	}


	/**
	 * Sets the subject type ({@code subject_type}).
	 *
	 * @param subjectType The subject type, {@code null} if not specified.
	 */
	public void setSubjectType(final SubjectType subjectType) {

		this.subjectType = subjectType;
	}


	/**
	 * Returns the sector identifier URI ({@code sector_identifier_uri}).
	 *
	 * @return The sector identifier URI, {@code null} if not specified.
	 */
	public URI getSectorIDURI() {

		return sectorIDURI;
	}


	/**
	 * Sets the sector identifier URI ({@code sector_identifier_uri}).
	 *
	 * @param sectorIDURI The sector identifier URI, {@code null} if not specified.
	 */
	public void setSectorIDURI(final URI sectorIDURI) {

		this.sectorIDURI = sectorIDURI;
	}


	/**
	 * Returns the JWS algorithm for ID tokens ({@code id_token_signed_response_alg}).
	 *
	 * @return The JWS algorithm for ID tokens, {@code null} if not specified.
	 */
	public JWSAlgorithm getIDTokenJWSAlg() {

		return idTokenJWSAlg;
	}


	/**
	 * Sets the JWS algorithm for ID tokens ({@code id_token_signed_response_alg}).
	 *
	 * @param idTokenJWSAlg The JWS algorithm for ID tokens, {@code null} if not specified.
	 */
	public void setIDTokenJWSAlg(final JWSAlgorithm idTokenJWSAlg) {

		this.idTokenJWSAlg = idTokenJWSAlg;
	}


	/**
	 * Returns the JWE algorithm for ID tokens ({@code id_token_encrypted_response_alg}).
	 *
	 * @return The JWE algorithm for ID tokens, {@code null} if not specified.
	 */
	public JWEAlgorithm getIDTokenJWEAlg() {

		return idTokenJWEAlg;
	}


	/**
	 * Sets the JWE algorithm for ID tokens ({@code id_token_encrypted_response_alg}).
	 *
	 * @param idTokenJWEAlg The JWE algorithm for ID tokens, {@code null} if not specified.
	 */
	public void setIDTokenJWEAlg(final JWEAlgorithm idTokenJWEAlg) {

		this.idTokenJWEAlg = idTokenJWEAlg;
	}


	/**
	 * Returns the JWE encryption method for ID tokens ({@code id_token_encrypted_response_enc}).
	 *
	 * @return The JWE encryption method for ID tokens, {@code null} if not specified.
	 */
	public EncryptionMethod getIDTokenJWEEnc() {

		return idTokenJWEEnc;
	}


	/**
	 * Sets the JWE encryption method for ID tokens ({@code id_token_encrypted_response_enc}).
	 *
	 * @param idTokenJWEEnc The JWE encryption method for ID tokens, {@code null} if not specified.
	 */
	public void setIDTokenJWEEnc(final EncryptionMethod idTokenJWEEnc) {

		this.idTokenJWEEnc = idTokenJWEEnc;
	}


	/**
	 * Returns the JWS algorithm for UserInfo responses ({@code userinfo_signed_response_alg}).
	 *
	 * @return The JWS algorithm for UserInfo responses, {@code null} if not specified.
	 */
	public JWSAlgorithm getUserInfoJWSAlg() {

		return userInfoJWSAlg;
	}


	/**
	 * Sets the JWS algorithm for UserInfo responses ({@code userinfo_signed_response_alg}).
	 *
	 * @param userInfoJWSAlg The JWS algorithm for UserInfo responses, {@code null} if not specified.
	 */
	public void setUserInfoJWSAlg(final JWSAlgorithm userInfoJWSAlg) {

		this.userInfoJWSAlg = userInfoJWSAlg;
	}


	/**
	 * Returns the JWE algorithm for UserInfo responses ({@code userinfo_encrypted_response_alg}).
	 *
	 * @return The JWE algorithm for UserInfo responses, {@code null} if not specified.
	 */
	public JWEAlgorithm getUserInfoJWEAlg() {

		return userInfoJWEAlg;
	}


	/**
	 * Sets the JWE algorithm for UserInfo responses ({@code userinfo_encrypted_response_alg}).
	 *
	 * @param userInfoJWEAlg The JWE algorithm for UserInfo responses, {@code null} if not specified.
	 */
	public void setUserInfoJWEAlg(final JWEAlgorithm userInfoJWEAlg) {

		this.userInfoJWEAlg = userInfoJWEAlg;
	}


	/**
	 * Returns the JWE encryption method for UserInfo responses ({@code userinfo_encrypted_response_enc}).
	 *
	 * @return The JWE encryption method for UserInfo responses, {@code null} if not specified.
	 */
	public EncryptionMethod getUserInfoJWEEnc() {

		return userInfoJWEEnc;
	}


	/**
	 * Sets the JWE encryption method for UserInfo responses ({@code userinfo_encrypted_response_enc}).
	 *
	 * @param userInfoJWEEnc The JWE encryption method for UserInfo responses, {@code null} if not specified.
	 */
	public void setUserInfoJWEEnc(final EncryptionMethod userInfoJWEEnc) {

		this.userInfoJWEEnc = userInfoJWEEnc;
	}


	/**
	 * Returns the third-party login initiation URI ({@code initiate_login_uri}).
	 *
	 * @return The third-party login initiation URI, {@code null} if not specified.
	 */
	public URI getInitiateLoginURI() {

		return initiateLoginURI;
	}


	/**
	 * Sets the third-party login initiation URI ({@code initiate_login_uri}).
	 *
	 * @param initiateLoginURI The third-party login initiation URI, {@code null} if not specified.
	 */
	public void setInitiateLoginURI(final URI initiateLoginURI) {

		this.initiateLoginURI = initiateLoginURI;
	}


	/**
	 * Returns the front-channel logout URI ({@code frontchannel_logout_uri}).
	 *
	 * @return The front-channel logout URI, {@code null} if not specified.
	 */
	public URI getFrontChannelLogoutURI() {

		return frontChannelLogoutURI;
	}


	/**
	 * Sets the front-channel logout URI ({@code frontchannel_logout_uri}).
	 *
	 * @param frontChannelLogoutURI The front-channel logout URI, {@code null} if not specified.
	 */
	public void setFrontChannelLogoutURI(final URI frontChannelLogoutURI) {

		this.frontChannelLogoutURI = frontChannelLogoutURI;
	}


	/**
	 * Returns the back-channel logout URI ({@code backchannel_logout_uri}).
	 *
	 * @return The back-channel logout URI, {@code null} if not specified.
	 */
	public URI getBackChannelLogoutURI() {

		return backChannelLogoutURI;
	}


	/**
	 * Sets the back-channel logout URI ({@code backchannel_logout_uri}).
	 *
	 * @param backChannelLogoutURI The back-channel logout URI, {@code null} if not specified.
	 */
	public void setBackChannelLogoutURI(final URI backChannelLogoutURI) {

		this.backChannelLogoutURI = backChannelLogoutURI;
	}


	/**
	 * Returns the default maximum authentication age
	 * ({@code default_max_age}).
	 *
	 * @return The maximum age in seconds, -1 if not specified.
	 */
	public int getDefaultMaxAge() {

		return defaultMaxAge;
	}


	/**
	 * Sets the default maximum authentication age
	 * ({@code default_max_age}).
	 *
	 * @param defaultMaxAge The maximum age in seconds, -1 if not
	 *                      specified.
	 */
	public void setDefaultMaxAge(final int defaultMaxAge) {

		this.defaultMaxAge = defaultMaxAge;
	}


	/**
	 * Returns {@code true} if the {@code auth_time} claim is required
	 * ({@code require_auth_time}).
	 *
	 * @return {@code true} if required.
	 */
	public boolean requiresAuthTime() {

		return requiresAuthTime;
	}


	/**
	 * Sets whether the {@code auth_time} claim is required
	 * ({@code require_auth_time}).
	 *
	 * @param requiresAuthTime {@code true} if required.
	 */
	public void requiresAuthTime(final boolean requiresAuthTime) {

		this.requiresAuthTime = requiresAuthTime;
	}


	/**
	 * Returns the default ACR values ({@code default_acr_values}).
	 *
	 * @return The ACR values, {@code null} if not specified.
	 */
	public List<ACR> getDefaultACRs() {

		return defaultACRs;
	}


	/**
	 * Sets the default ACR values ({@code default_acr_values}).
	 *
	 * @param defaultACRs The ACR values, {@code null} if not specified.
	 */
	public void setDefaultACRs(final List<ACR> defaultACRs) {

		this.defaultACRs = defaultACRs;
	}


	/**
	 * Returns the post-logout redirection URIs
	 * ({@code post_logout_redirect_uris}).
	 *
	 * @return The URIs, {@code null} if not specified.
	 */
	public Set<URI> getPostLogoutRedirectionURIs() {

		return postLogoutRedirectURIs;
	}


	/**
	 * Sets the post-logout redirection URIs
	 * ({@code post_logout_redirect_uris}).
	 *
	 * @param uris The URIs, {@code null} if not specified.
	 */
	public void setPostLogoutRedirectionURIs(final Set<URI> uris) {

		this.postLogoutRedirectURIs = uris == null ? null : new LinkedHashSet<>(uris);
	}


	/**
	 * Returns {@code true} if front-channel logout requires the
	 * {@code iss} and {@code sid} parameters
	 * ({@code frontchannel_logout_session_required}).
	 *
	 * @return {@code true} if required.
	 */
	public boolean requiresFrontChannelLogoutSession() {

		return requiresFrontChannelLogoutSession;
	}


	/**
	 * Sets whether front-channel logout requires the {@code iss} and
	 * {@code sid} parameters ({@code frontchannel_logout_session_required}).
	 *
	 * @param requiresSession {@code true} if required.
	 */
	public void requiresFrontChannelLogoutSession(final boolean requiresSession) {

		this.requiresFrontChannelLogoutSession = requiresSession;
	}


	/**
	 * Returns {@code true} if logout tokens must include the {@code sid}
	 * claim ({@code backchannel_logout_session_required}).
	 *
	 * @return {@code true} if required.
	 */
	public boolean requiresBackChannelLogoutSession() {

		return requiresBackChannelLogoutSession;
	}


	/**
	 * Sets whether logout tokens must include the {@code sid} claim
	 * ({@code backchannel_logout_session_required}).
	 *
	 * @param requiresSession {@code true} if required.
	 */
	public void requiresBackChannelLogoutSession(final boolean requiresSession) {

		this.requiresBackChannelLogoutSession = requiresSession;
	}


	/**
	 * Applies the defaults of the OAuth 2.0 metadata and the OpenID Connect
	 * ones: {@code application_type} web, {@code id_token_signed_response_alg}
	 * RS256, and {@code id_token_encrypted_response_enc} /
	 * {@code userinfo_encrypted_response_enc} A128CBC-HS256 when the matching
	 * JWE algorithm is set.
	 */
	@Override
	public void applyDefaults() {

		super.applyDefaults();

		if (applicationType == null) {
			applicationType = ApplicationType.getDefault();
		}
		if (idTokenJWSAlg == null) {
			idTokenJWSAlg = JWSAlgorithm.RS256;
		}
		if (idTokenJWEAlg != null && idTokenJWEEnc == null) {
			idTokenJWEEnc = EncryptionMethod.A128CBC_HS256;
		}
		if (userInfoJWEAlg != null && userInfoJWEEnc == null) {
			userInfoJWEEnc = EncryptionMethod.A128CBC_HS256;
		}
	}


	/**
	 * Returns the JSON object of the metadata, the OAuth 2.0 members and
	 * the OpenID Connect ones.
	 *
	 * @param includeCustomFields {@code true} to include the custom
	 *                            fields.
	 *
	 * @return The JSON object.
	 */
	@Override
	public JSONObject toJSONObject(final boolean includeCustomFields) {

		JSONObject o = super.toJSONObject(includeCustomFields);
		if (applicationType != null) {
			o.put("application_type", applicationType.toString());
		}
		if (subjectType != null) {
			o.put("subject_type", subjectType.toString());
		}
		if (sectorIDURI != null) {
			o.put("sector_identifier_uri", sectorIDURI.toString());
		}
		if (idTokenJWSAlg != null) {
			o.put("id_token_signed_response_alg", idTokenJWSAlg.getName());
		}
		if (idTokenJWEAlg != null) {
			o.put("id_token_encrypted_response_alg", idTokenJWEAlg.getName());
		}
		if (idTokenJWEEnc != null) {
			o.put("id_token_encrypted_response_enc", idTokenJWEEnc.getName());
		}
		if (userInfoJWSAlg != null) {
			o.put("userinfo_signed_response_alg", userInfoJWSAlg.getName());
		}
		if (userInfoJWEAlg != null) {
			o.put("userinfo_encrypted_response_alg", userInfoJWEAlg.getName());
		}
		if (userInfoJWEEnc != null) {
			o.put("userinfo_encrypted_response_enc", userInfoJWEEnc.getName());
		}
		if (initiateLoginURI != null) {
			o.put("initiate_login_uri", initiateLoginURI.toString());
		}
		if (frontChannelLogoutURI != null) {
			o.put("frontchannel_logout_uri", frontChannelLogoutURI.toString());
		}
		if (backChannelLogoutURI != null) {
			o.put("backchannel_logout_uri", backChannelLogoutURI.toString());
		}
		if (defaultMaxAge >= 0) {
			o.put("default_max_age", defaultMaxAge);
		}
		if (requiresAuthTime) {
			o.put("require_auth_time", true);
		}
		if (defaultACRs != null) {
			JSONArray a = new JSONArray();
			for (ACR acr: defaultACRs) {
				a.add(acr.getValue());
			}
			o.put("default_acr_values", a);
		}
		if (postLogoutRedirectURIs != null) {
			JSONArray a = new JSONArray();
			for (URI uri: postLogoutRedirectURIs) {
				a.add(uri.toString());
			}
			o.put("post_logout_redirect_uris", a);
		}
		if (frontChannelLogoutURI != null) {
			o.put("frontchannel_logout_session_required", requiresFrontChannelLogoutSession);
		}
		if (backChannelLogoutURI != null) {
			o.put("backchannel_logout_session_required", requiresBackChannelLogoutSession);
		}
		return o;
	}


	/**
	 * Parses OpenID Connect client metadata from a JSON object: the OAuth
	 * 2.0 members by the base class, then the OpenID Connect ones, which
	 * are removed from the custom fields.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The client metadata.
	 *
	 * @throws ParseException If parsing failed, with an
	 *                        {@code invalid_client_metadata} error.
	 */
	public static OIDCClientMetadata parse(final JSONObject jsonObject)
		throws ParseException {

		OIDCClientMetadata metadata = new OIDCClientMetadata(ClientMetadata.parse(jsonObject));

		try {
			if (jsonObject.get("application_type") != null) {
				metadata.setApplicationType(ApplicationType.parse(JSONObjectUtils.getString(jsonObject, "application_type")));
			}
			if (jsonObject.get("subject_type") != null) {
				metadata.setSubjectType(SubjectType.parse(JSONObjectUtils.getString(jsonObject, "subject_type")));
			}
			if (jsonObject.get("sector_identifier_uri") != null) {
				metadata.setSectorIDURI(JSONObjectUtils.getURI(jsonObject, "sector_identifier_uri"));
			}
			if (jsonObject.get("id_token_signed_response_alg") != null) {
				metadata.setIDTokenJWSAlg(JWSAlgorithm.parse(JSONObjectUtils.getString(jsonObject, "id_token_signed_response_alg")));
			}
			if (jsonObject.get("id_token_encrypted_response_alg") != null) {
				metadata.setIDTokenJWEAlg(JWEAlgorithm.parse(JSONObjectUtils.getString(jsonObject, "id_token_encrypted_response_alg")));
			}
			if (jsonObject.get("id_token_encrypted_response_enc") != null) {
				metadata.setIDTokenJWEEnc(EncryptionMethod.parse(JSONObjectUtils.getString(jsonObject, "id_token_encrypted_response_enc")));
			}
			if (jsonObject.get("userinfo_signed_response_alg") != null) {
				metadata.setUserInfoJWSAlg(JWSAlgorithm.parse(JSONObjectUtils.getString(jsonObject, "userinfo_signed_response_alg")));
			}
			if (jsonObject.get("userinfo_encrypted_response_alg") != null) {
				metadata.setUserInfoJWEAlg(JWEAlgorithm.parse(JSONObjectUtils.getString(jsonObject, "userinfo_encrypted_response_alg")));
			}
			if (jsonObject.get("userinfo_encrypted_response_enc") != null) {
				metadata.setUserInfoJWEEnc(EncryptionMethod.parse(JSONObjectUtils.getString(jsonObject, "userinfo_encrypted_response_enc")));
			}
			if (jsonObject.get("initiate_login_uri") != null) {
				metadata.setInitiateLoginURI(JSONObjectUtils.getURI(jsonObject, "initiate_login_uri"));
			}
			if (jsonObject.get("frontchannel_logout_uri") != null) {
				metadata.setFrontChannelLogoutURI(JSONObjectUtils.getURI(jsonObject, "frontchannel_logout_uri"));
			}
			if (jsonObject.get("backchannel_logout_uri") != null) {
				metadata.setBackChannelLogoutURI(JSONObjectUtils.getURI(jsonObject, "backchannel_logout_uri"));
			}
			if (jsonObject.get("default_max_age") != null) {
				metadata.setDefaultMaxAge(JSONObjectUtils.getInt(jsonObject, "default_max_age"));
			}
			if (jsonObject.get("require_auth_time") != null) {
				metadata.requiresAuthTime(JSONObjectUtils.getBoolean(jsonObject, "require_auth_time"));
			}
			if (jsonObject.get("default_acr_values") != null) {
				List<ACR> acrs = new ArrayList<>();
				for (String v: JSONObjectUtils.getStringList(jsonObject, "default_acr_values")) {
					acrs.add(new ACR(v));
				}
				metadata.setDefaultACRs(acrs);
			}
			if (jsonObject.get("post_logout_redirect_uris") != null) {
				Set<URI> uris = new LinkedHashSet<>();
				for (String v: JSONObjectUtils.getStringList(jsonObject, "post_logout_redirect_uris")) {
					uris.add(new URI(v));
				}
				metadata.setPostLogoutRedirectionURIs(uris);
			}
			if (jsonObject.get("frontchannel_logout_session_required") != null) {
				metadata.requiresFrontChannelLogoutSession(JSONObjectUtils.getBoolean(jsonObject, "frontchannel_logout_session_required"));
			}
			if (jsonObject.get("backchannel_logout_session_required") != null) {
				metadata.requiresBackChannelLogoutSession(JSONObjectUtils.getBoolean(jsonObject, "backchannel_logout_session_required"));
			}
		} catch (ParseException | URISyntaxException | IllegalArgumentException e) {
			throw new ParseException(e.getMessage(),
				RegistrationError.INVALID_CLIENT_METADATA.appendDescription(": " + e.getMessage()), e);
		}

		metadata.getCustomFields().keySet().removeAll(OIDC_FIELD_NAMES);

		return metadata;
	}
}
