/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.client;


import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.ciba.BackChannelTokenDeliveryMode;
import com.nimbusds.oauth2.sdk.id.SoftwareID;
import com.nimbusds.oauth2.sdk.id.SoftwareVersion;
import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;


/**
 * OAuth 2.0 client metadata (RFC 7591, section 2) with the extension
 * members the program uses: JWT client authentication algorithm, request
 * objects (RFC 9101), JARM, pushed authorisation requests (RFC 9126),
 * mutual TLS (RFC 8705), DPoP (RFC 9449) and CIBA. Human-readable members
 * may carry language tags ({@code client_name#ja}). Members not known
 * here are kept as custom fields; a subclass takes its own members out of
 * them.
 */
public class ClientMetadata {


	/**
	 * The names of the members of this class.
	 */
	private static final Set<String> REGISTERED_PARAMETER_NAMES;


	static {
		// The library registers more members than this list, such as software_statement; in this
		// stub such members are left among the custom fields after parsing.
		Set<String> names = new LinkedHashSet<>(List.of(
			"redirect_uris", "request_uris", "scope", "response_types", "grant_types", "contacts",
			"client_name", "client_uri", "logo_uri", "tos_uri", "policy_uri",
			"jwks_uri", "jwks", "software_id", "software_version", "token_endpoint_auth_method", "token_endpoint_auth_signing_alg", "request_object_signing_alg", "request_object_encryption_alg", "request_object_encryption_enc", "authorization_signed_response_alg", "authorization_encrypted_response_alg", "authorization_encrypted_response_enc", "tls_client_auth_subject_dn", "tls_client_auth_san_dns", "tls_client_auth_san_uri", "tls_client_auth_san_ip", "tls_client_auth_san_email", "backchannel_token_delivery_mode", "backchannel_client_notification_endpoint", "backchannel_authentication_request_signing_alg", "require_pushed_authorization_requests", "tls_client_certificate_bound_access_tokens", "dpop_bound_access_tokens", "backchannel_user_code_parameter"));
		REGISTERED_PARAMETER_NAMES = Collections.unmodifiableSet(names);
	}


	private Set<URI> redirectURIs;


	private Set<URI> requestObjectURIs;


	private Scope scope;


	private Set<ResponseType> responseTypes;


	private Set<GrantType> grantTypes;


	private List<String> contacts;


	private final Map<LangTag,String> nameEntries = new HashMap<>();


	private final Map<LangTag,URI> uriEntries = new HashMap<>();


	private final Map<LangTag,URI> logoURIEntries = new HashMap<>();


	private final Map<LangTag,URI> tosURIEntries = new HashMap<>();


	private final Map<LangTag,URI> policyURIEntries = new HashMap<>();


	private URI jwkSetURI;


	private JWKSet jwkSet;


	private SoftwareID softwareID;


	private SoftwareVersion softwareVersion;


	private ClientAuthenticationMethod authMethod;


	private JWSAlgorithm authJWSAlg;


	private JWSAlgorithm requestObjectJWSAlg;


	private JWEAlgorithm requestObjectJWEAlg;


	private EncryptionMethod requestObjectJWEEnc;


	private JWSAlgorithm authzJWSAlg;


	private JWEAlgorithm authzJWEAlg;


	private EncryptionMethod authzJWEEnc;


	private String tlsClientAuthSubjectDN;


	private String tlsClientAuthSanDNS;


	private String tlsClientAuthSanURI;


	private String tlsClientAuthSanIP;


	private String tlsClientAuthSanEmail;


	private BackChannelTokenDeliveryMode backChannelTokenDeliveryMode;


	private URI backChannelClientNotificationEndpoint;


	private JWSAlgorithm backChannelAuthRequestJWSAlg;


	private boolean requirePAR;


	private boolean tlsClientCertificateBoundAccessTokens;


	private boolean dPoPBoundAccessTokens;


	private boolean backChannelUserCodeParam;


	/**
	 * The custom fields.
	 */
	private JSONObject customFields = new JSONObject();


	/**
	 * Creates new empty client metadata.
	 */
	public ClientMetadata() {
	}


	/**
	 * Creates a copy of the specified client metadata.
	 *
	 * @param metadata The client metadata to copy. Must not be
	 *                 {@code null}.
	 */
	public ClientMetadata(final ClientMetadata metadata) {

		redirectURIs = metadata.redirectURIs != null ? new LinkedHashSet<>(metadata.redirectURIs) : null;
		requestObjectURIs = metadata.requestObjectURIs != null ? new LinkedHashSet<>(metadata.requestObjectURIs) : null;
		scope = metadata.scope != null ? new Scope(metadata.scope) : null;
		responseTypes = metadata.responseTypes != null ? new LinkedHashSet<>(metadata.responseTypes) : null;
		grantTypes = metadata.grantTypes != null ? new LinkedHashSet<>(metadata.grantTypes) : null;
		contacts = metadata.contacts != null ? new ArrayList<>(metadata.contacts) : null;
		nameEntries.putAll(metadata.nameEntries);
		uriEntries.putAll(metadata.uriEntries);
		logoURIEntries.putAll(metadata.logoURIEntries);
		tosURIEntries.putAll(metadata.tosURIEntries);
		policyURIEntries.putAll(metadata.policyURIEntries);
		jwkSetURI = metadata.jwkSetURI;
		jwkSet = metadata.jwkSet;
		softwareID = metadata.softwareID;
		softwareVersion = metadata.softwareVersion;
		authMethod = metadata.authMethod;
		authJWSAlg = metadata.authJWSAlg;
		requestObjectJWSAlg = metadata.requestObjectJWSAlg;
		requestObjectJWEAlg = metadata.requestObjectJWEAlg;
		requestObjectJWEEnc = metadata.requestObjectJWEEnc;
		authzJWSAlg = metadata.authzJWSAlg;
		authzJWEAlg = metadata.authzJWEAlg;
		authzJWEEnc = metadata.authzJWEEnc;
		tlsClientAuthSubjectDN = metadata.tlsClientAuthSubjectDN;
		tlsClientAuthSanDNS = metadata.tlsClientAuthSanDNS;
		tlsClientAuthSanURI = metadata.tlsClientAuthSanURI;
		tlsClientAuthSanIP = metadata.tlsClientAuthSanIP;
		tlsClientAuthSanEmail = metadata.tlsClientAuthSanEmail;
		backChannelTokenDeliveryMode = metadata.backChannelTokenDeliveryMode;
		backChannelClientNotificationEndpoint = metadata.backChannelClientNotificationEndpoint;
		backChannelAuthRequestJWSAlg = metadata.backChannelAuthRequestJWSAlg;
		requirePAR = metadata.requirePAR;
		tlsClientCertificateBoundAccessTokens = metadata.tlsClientCertificateBoundAccessTokens;
		dPoPBoundAccessTokens = metadata.dPoPBoundAccessTokens;
		backChannelUserCodeParam = metadata.backChannelUserCodeParam;
		customFields = new JSONObject(metadata.customFields);
	}


	/**
	 * Returns the names of the registered members of this class.
	 *
	 * @return The member names.
	 */
	public static Set<String> getRegisteredParameterNames() {

		return REGISTERED_PARAMETER_NAMES;
	}


	/**
	 * Returns the redirection URIs ({@code redirect_uris}).
	 *
	 * @return The redirection URIs, {@code null} if not specified.
	 */
	public Set<URI> getRedirectionURIs() {

		return redirectURIs;
	}


	/**
	 * Returns the redirection URI if there is one only.
	 *
	 * @return The redirection URI, {@code null} if none or more than one.
	 */
	public URI getRedirectionURI() {

		return redirectURIs != null && redirectURIs.size() == 1 ? redirectURIs.iterator().next() : null;
	}


	/**
	 * Returns the redirection URIs as strings.
	 *
	 * @return The redirection URI strings, {@code null} if not specified.
	 */
	public Set<String> getRedirectionURIStrings() {

		if (redirectURIs == null) {
			return null;
		}
		Set<String> strings = new LinkedHashSet<>();
		for (URI uri: redirectURIs) {
			strings.add(uri.toString());
		}
		return strings;
	}


	/**
	 * Sets the redirection URIs ({@code redirect_uris}).
	 *
	 * @param redirectURIs The redirection URIs, {@code null} if not
	 *                     specified.
	 */
	public void setRedirectionURIs(final Set<URI> redirectURIs) {

		// The library rejects a null URI or one with a fragment here with an
		// IllegalArgumentException; this stub copies the set without checks.
		this.redirectURIs = redirectURIs != null ? new LinkedHashSet<>(redirectURIs) : null;
	}


	/**
	 * Returns the pre-registered request object URIs
	 * ({@code request_uris}, RFC 9101).
	 *
	 * @return The request object URIs, {@code null} if not specified.
	 */
	public Set<URI> getRequestObjectURIs() {

		return requestObjectURIs;
	}


	/**
	 * Sets the pre-registered request object URIs ({@code request_uris},
	 * RFC 9101).
	 *
	 * @param requestObjectURIs The request object URIs, {@code null} if
	 *                          not specified.
	 */
	public void setRequestObjectURIs(final Set<URI> requestObjectURIs) {

		this.requestObjectURIs = requestObjectURIs != null ? new LinkedHashSet<>(requestObjectURIs) : null;
	}


	/**
	 * Returns the registered scope ({@code scope}).
	 *
	 * @return The scope, {@code null} if not specified.
	 */
	public Scope getScope() {

		return scope;
	}


	/**
	 * Sets the registered scope ({@code scope}).
	 *
	 * @param scope The scope, {@code null} if not specified.
	 */
	public void setScope(final Scope scope) {

		this.scope = scope;
	}


	/**
	 * Returns the response types ({@code response_types}).
	 *
	 * @return The response types, {@code null} if not specified.
	 */
	public Set<ResponseType> getResponseTypes() {

		return responseTypes;
	}


	/**
	 * Sets the response types ({@code response_types}).
	 *
	 * @param responseTypes The response types, {@code null} if not
	 *                      specified.
	 */
	public void setResponseTypes(final Set<ResponseType> responseTypes) {

		this.responseTypes = responseTypes;
	}


	/**
	 * Returns the grant types ({@code grant_types}).
	 *
	 * @return The grant types, {@code null} if not specified.
	 */
	public Set<GrantType> getGrantTypes() {

		return grantTypes;
	}


	/**
	 * Sets the grant types ({@code grant_types}).
	 *
	 * @param grantTypes The grant types, {@code null} if not specified.
	 */
	public void setGrantTypes(final Set<GrantType> grantTypes) {

		this.grantTypes = grantTypes;
	}


	/**
	 * Returns the contact email addresses ({@code contacts}).
	 *
	 * @return The addresses, {@code null} if not specified.
	 */
	public List<String> getEmailContacts() {

		return contacts;
	}


	/**
	 * Sets the contact email addresses ({@code contacts}).
	 *
	 * @param contacts The addresses, {@code null} if not specified.
	 */
	public void setEmailContacts(final List<String> contacts) {

		this.contacts = contacts;
	}


	/**
	 * Returns the client name ({@code client_name}) without a language tag.
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public String getName() {

		return nameEntries.get(null);
	}


	/**
	 * Returns the client name ({@code client_name}) for a language tag.
	 *
	 * @param langTag The language tag, {@code null} for none.
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public String getName(final LangTag langTag) {

		return nameEntries.get(langTag);
	}


	/**
	 * Returns all entries of the client name ({@code client_name}), a {@code null}
	 * key for the entry without a language tag.
	 *
	 * @return The entries, empty if none.
	 */
	public Map<LangTag,String> getNameEntries() {

		return Collections.unmodifiableMap(nameEntries);
	}


	/**
	 * Sets the client name ({@code client_name}) without a language tag.
	 *
	 * @param name The value, {@code null} to remove.
	 */
	public void setName(final String name) {

		setName(name, null);
	}


	/**
	 * Sets the client name ({@code client_name}) for a language tag.
	 *
	 * @param name    The value, {@code null} to remove.
	 * @param langTag The language tag, {@code null} for none.
	 */
	public void setName(final String name, final LangTag langTag) {

		if (name == null) {
			nameEntries.remove(langTag);
		} else {
			nameEntries.put(langTag, name);
		}
	}


	/**
	 * Returns the client home page URI ({@code client_uri}) without a language tag.
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public URI getURI() {

		return uriEntries.get(null);
	}


	/**
	 * Returns the client home page URI ({@code client_uri}) for a language tag.
	 *
	 * @param langTag The language tag, {@code null} for none.
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public URI getURI(final LangTag langTag) {

		return uriEntries.get(langTag);
	}


	/**
	 * Returns all entries of the client home page URI ({@code client_uri}), a {@code null}
	 * key for the entry without a language tag.
	 *
	 * @return The entries, empty if none.
	 */
	public Map<LangTag,URI> getURIEntries() {

		return Collections.unmodifiableMap(uriEntries);
	}


	/**
	 * Sets the client home page URI ({@code client_uri}) without a language tag.
	 *
	 * @param uri The value, {@code null} to remove.
	 */
	public void setURI(final URI uri) {

		setURI(uri, null);
	}


	/**
	 * Sets the client home page URI ({@code client_uri}) for a language tag.
	 *
	 * @param uri    The value, {@code null} to remove.
	 * @param langTag The language tag, {@code null} for none.
	 */
	public void setURI(final URI uri, final LangTag langTag) {

		if (uri == null) {
			uriEntries.remove(langTag);
		} else {
			uriEntries.put(langTag, uri);
		}
	}


	/**
	 * Returns the client logo URI ({@code logo_uri}) without a language tag.
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public URI getLogoURI() {

		return logoURIEntries.get(null);
	}


	/**
	 * Returns the client logo URI ({@code logo_uri}) for a language tag.
	 *
	 * @param langTag The language tag, {@code null} for none.
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public URI getLogoURI(final LangTag langTag) {

		return logoURIEntries.get(langTag);
	}


	/**
	 * Returns all entries of the client logo URI ({@code logo_uri}), a {@code null}
	 * key for the entry without a language tag.
	 *
	 * @return The entries, empty if none.
	 */
	public Map<LangTag,URI> getLogoURIEntries() {

		return Collections.unmodifiableMap(logoURIEntries);
	}


	/**
	 * Sets the client logo URI ({@code logo_uri}) without a language tag.
	 *
	 * @param uri The value, {@code null} to remove.
	 */
	public void setLogoURI(final URI uri) {

		setLogoURI(uri, null);
	}


	/**
	 * Sets the client logo URI ({@code logo_uri}) for a language tag.
	 *
	 * @param uri    The value, {@code null} to remove.
	 * @param langTag The language tag, {@code null} for none.
	 */
	public void setLogoURI(final URI uri, final LangTag langTag) {

		if (uri == null) {
			logoURIEntries.remove(langTag);
		} else {
			logoURIEntries.put(langTag, uri);
		}
	}


	/**
	 * Returns the terms of service URI ({@code tos_uri}) without a language tag.
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public URI getTermsOfServiceURI() {

		return tosURIEntries.get(null);
	}


	/**
	 * Returns the terms of service URI ({@code tos_uri}) for a language tag.
	 *
	 * @param langTag The language tag, {@code null} for none.
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public URI getTermsOfServiceURI(final LangTag langTag) {

		return tosURIEntries.get(langTag);
	}


	/**
	 * Returns all entries of the terms of service URI ({@code tos_uri}), a {@code null}
	 * key for the entry without a language tag.
	 *
	 * @return The entries, empty if none.
	 */
	public Map<LangTag,URI> getTermsOfServiceURIEntries() {

		return Collections.unmodifiableMap(tosURIEntries);
	}


	/**
	 * Sets the terms of service URI ({@code tos_uri}) without a language tag.
	 *
	 * @param uri The value, {@code null} to remove.
	 */
	public void setTermsOfServiceURI(final URI uri) {

		setTermsOfServiceURI(uri, null);
	}


	/**
	 * Sets the terms of service URI ({@code tos_uri}) for a language tag.
	 *
	 * @param uri    The value, {@code null} to remove.
	 * @param langTag The language tag, {@code null} for none.
	 */
	public void setTermsOfServiceURI(final URI uri, final LangTag langTag) {

		if (uri == null) {
			tosURIEntries.remove(langTag);
		} else {
			tosURIEntries.put(langTag, uri);
		}
	}


	/**
	 * Returns the privacy policy URI ({@code policy_uri}) without a language tag.
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public URI getPolicyURI() {

		return policyURIEntries.get(null);
	}


	/**
	 * Returns the privacy policy URI ({@code policy_uri}) for a language tag.
	 *
	 * @param langTag The language tag, {@code null} for none.
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public URI getPolicyURI(final LangTag langTag) {

		return policyURIEntries.get(langTag);
	}


	/**
	 * Returns all entries of the privacy policy URI ({@code policy_uri}), a {@code null}
	 * key for the entry without a language tag.
	 *
	 * @return The entries, empty if none.
	 */
	public Map<LangTag,URI> getPolicyURIEntries() {

		return Collections.unmodifiableMap(policyURIEntries);
	}


	/**
	 * Sets the privacy policy URI ({@code policy_uri}) without a language tag.
	 *
	 * @param uri The value, {@code null} to remove.
	 */
	public void setPolicyURI(final URI uri) {

		setPolicyURI(uri, null);
	}


	/**
	 * Sets the privacy policy URI ({@code policy_uri}) for a language tag.
	 *
	 * @param uri    The value, {@code null} to remove.
	 * @param langTag The language tag, {@code null} for none.
	 */
	public void setPolicyURI(final URI uri, final LangTag langTag) {

		if (uri == null) {
			policyURIEntries.remove(langTag);
		} else {
			policyURIEntries.put(langTag, uri);
		}
	}


	/**
	 * Returns the URI of the client JWK set ({@code jwks_uri}).
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public URI getJWKSetURI() {

		return jwkSetURI;
	}


	/**
	 * Sets the URI of the client JWK set ({@code jwks_uri}).
	 *
	 * @param jwkSetURI The value, {@code null} if not specified.
	 */
	public void setJWKSetURI(final URI jwkSetURI) {

		this.jwkSetURI = jwkSetURI;
	}


	/**
	 * Returns the client JWK set, public keys ({@code jwks}).
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public JWKSet getJWKSet() {

		return jwkSet;
	}


	/**
	 * Sets the client JWK set, public keys ({@code jwks}).
	 *
	 * @param jwkSet The value, {@code null} if not specified.
	 */
	public void setJWKSet(final JWKSet jwkSet) {

		this.jwkSet = jwkSet;
	}


	/**
	 * Returns the software ID ({@code software_id}).
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public SoftwareID getSoftwareID() {

		return softwareID;
	}


	/**
	 * Sets the software ID ({@code software_id}).
	 *
	 * @param softwareID The value, {@code null} if not specified.
	 */
	public void setSoftwareID(final SoftwareID softwareID) {

		this.softwareID = softwareID;
	}


	/**
	 * Returns the software version ({@code software_version}).
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public SoftwareVersion getSoftwareVersion() {

		return softwareVersion;
	}


	/**
	 * Sets the software version ({@code software_version}).
	 *
	 * @param softwareVersion The value, {@code null} if not specified.
	 */
	public void setSoftwareVersion(final SoftwareVersion softwareVersion) {

		this.softwareVersion = softwareVersion;
	}


	/**
	 * Returns the token endpoint authentication method ({@code token_endpoint_auth_method}).
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public ClientAuthenticationMethod getTokenEndpointAuthMethod() {

		return authMethod;
	}


	/**
	 * Sets the token endpoint authentication method ({@code token_endpoint_auth_method}).
	 *
	 * @param authMethod The value, {@code null} if not specified.
	 */
	public void setTokenEndpointAuthMethod(final ClientAuthenticationMethod authMethod) {

		this.authMethod = authMethod;
	}


	/**
	 * Returns the JWS algorithm of JWT client authentication ({@code token_endpoint_auth_signing_alg}).
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public JWSAlgorithm getTokenEndpointAuthJWSAlg() {

		return authJWSAlg;
	}


	/**
	 * Sets the JWS algorithm of JWT client authentication ({@code token_endpoint_auth_signing_alg}).
	 *
	 * @param authJWSAlg The value, {@code null} if not specified.
	 */
	public void setTokenEndpointAuthJWSAlg(final JWSAlgorithm authJWSAlg) {

		this.authJWSAlg = authJWSAlg;
	}


	/**
	 * Returns the JWS algorithm of request objects (RFC 9101) ({@code request_object_signing_alg}).
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public JWSAlgorithm getRequestObjectJWSAlg() {

		return requestObjectJWSAlg;
	}


	/**
	 * Sets the JWS algorithm of request objects (RFC 9101) ({@code request_object_signing_alg}).
	 *
	 * @param requestObjectJWSAlg The value, {@code null} if not specified.
	 */
	public void setRequestObjectJWSAlg(final JWSAlgorithm requestObjectJWSAlg) {

		this.requestObjectJWSAlg = requestObjectJWSAlg;
	}


	/**
	 * Returns the JWE algorithm of request objects ({@code request_object_encryption_alg}).
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public JWEAlgorithm getRequestObjectJWEAlg() {

		return requestObjectJWEAlg;
	}


	/**
	 * Sets the JWE algorithm of request objects ({@code request_object_encryption_alg}).
	 *
	 * @param requestObjectJWEAlg The value, {@code null} if not specified.
	 */
	public void setRequestObjectJWEAlg(final JWEAlgorithm requestObjectJWEAlg) {

		this.requestObjectJWEAlg = requestObjectJWEAlg;
	}


	/**
	 * Returns the JWE encryption method of request objects ({@code request_object_encryption_enc}).
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public EncryptionMethod getRequestObjectJWEEnc() {

		return requestObjectJWEEnc;
	}


	/**
	 * Sets the JWE encryption method of request objects ({@code request_object_encryption_enc}).
	 *
	 * @param requestObjectJWEEnc The value, {@code null} if not specified.
	 */
	public void setRequestObjectJWEEnc(final EncryptionMethod requestObjectJWEEnc) {

		this.requestObjectJWEEnc = requestObjectJWEEnc;
	}


	/**
	 * Returns the JWS algorithm of JWT secured authorisation responses (JARM) ({@code authorization_signed_response_alg}).
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public JWSAlgorithm getAuthorizationJWSAlg() {

		return authzJWSAlg;
	}


	/**
	 * Sets the JWS algorithm of JWT secured authorisation responses (JARM) ({@code authorization_signed_response_alg}).
	 *
	 * @param authzJWSAlg The value, {@code null} if not specified.
	 */
	public void setAuthorizationJWSAlg(final JWSAlgorithm authzJWSAlg) {

		this.authzJWSAlg = authzJWSAlg;
	}


	/**
	 * Returns the JWE algorithm of JWT secured authorisation responses (JARM) ({@code authorization_encrypted_response_alg}).
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public JWEAlgorithm getAuthorizationJWEAlg() {

		return authzJWEAlg;
	}


	/**
	 * Sets the JWE algorithm of JWT secured authorisation responses (JARM) ({@code authorization_encrypted_response_alg}).
	 *
	 * @param authzJWEAlg The value, {@code null} if not specified.
	 */
	public void setAuthorizationJWEAlg(final JWEAlgorithm authzJWEAlg) {

		this.authzJWEAlg = authzJWEAlg;
	}


	/**
	 * Returns the JWE encryption method of JWT secured authorisation responses (JARM) ({@code authorization_encrypted_response_enc}).
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public EncryptionMethod getAuthorizationJWEEnc() {

		return authzJWEEnc;
	}


	/**
	 * Sets the JWE encryption method of JWT secured authorisation responses (JARM) ({@code authorization_encrypted_response_enc}).
	 *
	 * @param authzJWEEnc The value, {@code null} if not specified.
	 */
	public void setAuthorizationJWEEnc(final EncryptionMethod authzJWEEnc) {

		this.authzJWEEnc = authzJWEEnc;
	}


	/**
	 * Returns the expected subject DN of the client certificate (RFC 8705) ({@code tls_client_auth_subject_dn}).
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public String getTLSClientAuthSubjectDN() {

		return tlsClientAuthSubjectDN;
	}


	/**
	 * Sets the expected subject DN of the client certificate (RFC 8705) ({@code tls_client_auth_subject_dn}).
	 *
	 * @param tlsClientAuthSubjectDN The value, {@code null} if not specified.
	 */
	public void setTLSClientAuthSubjectDN(final String tlsClientAuthSubjectDN) {

		this.tlsClientAuthSubjectDN = tlsClientAuthSubjectDN;
	}


	/**
	 * Returns the expected dNSName SAN of the client certificate (RFC 8705) ({@code tls_client_auth_san_dns}).
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public String getTLSClientAuthSanDNS() {

		return tlsClientAuthSanDNS;
	}


	/**
	 * Sets the expected dNSName SAN of the client certificate (RFC 8705) ({@code tls_client_auth_san_dns}).
	 *
	 * @param tlsClientAuthSanDNS The value, {@code null} if not specified.
	 */
	public void setTLSClientAuthSanDNS(final String tlsClientAuthSanDNS) {

		this.tlsClientAuthSanDNS = tlsClientAuthSanDNS;
	}


	/**
	 * Returns the expected uniformResourceIdentifier SAN of the client certificate (RFC 8705) ({@code tls_client_auth_san_uri}).
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public String getTLSClientAuthSanURI() {

		return tlsClientAuthSanURI;
	}


	/**
	 * Sets the expected uniformResourceIdentifier SAN of the client certificate (RFC 8705) ({@code tls_client_auth_san_uri}).
	 *
	 * @param tlsClientAuthSanURI The value, {@code null} if not specified.
	 */
	public void setTLSClientAuthSanURI(final String tlsClientAuthSanURI) {

		this.tlsClientAuthSanURI = tlsClientAuthSanURI;
	}


	/**
	 * Returns the expected iPAddress SAN of the client certificate (RFC 8705) ({@code tls_client_auth_san_ip}).
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public String getTLSClientAuthSanIP() {

		return tlsClientAuthSanIP;
	}


	/**
	 * Sets the expected iPAddress SAN of the client certificate (RFC 8705) ({@code tls_client_auth_san_ip}).
	 *
	 * @param tlsClientAuthSanIP The value, {@code null} if not specified.
	 */
	public void setTLSClientAuthSanIP(final String tlsClientAuthSanIP) {

		this.tlsClientAuthSanIP = tlsClientAuthSanIP;
	}


	/**
	 * Returns the expected rfc822Name SAN of the client certificate (RFC 8705) ({@code tls_client_auth_san_email}).
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public String getTLSClientAuthSanEmail() {

		return tlsClientAuthSanEmail;
	}


	/**
	 * Sets the expected rfc822Name SAN of the client certificate (RFC 8705) ({@code tls_client_auth_san_email}).
	 *
	 * @param tlsClientAuthSanEmail The value, {@code null} if not specified.
	 */
	public void setTLSClientAuthSanEmail(final String tlsClientAuthSanEmail) {

		this.tlsClientAuthSanEmail = tlsClientAuthSanEmail;
	}


	/**
	 * Returns the CIBA token delivery mode ({@code backchannel_token_delivery_mode}).
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public BackChannelTokenDeliveryMode getBackChannelTokenDeliveryMode() {

		return backChannelTokenDeliveryMode;
	}


	/**
	 * Sets the CIBA token delivery mode ({@code backchannel_token_delivery_mode}).
	 *
	 * @param backChannelTokenDeliveryMode The value, {@code null} if not specified.
	 */
	public void setBackChannelTokenDeliveryMode(final BackChannelTokenDeliveryMode backChannelTokenDeliveryMode) {

		this.backChannelTokenDeliveryMode = backChannelTokenDeliveryMode;
	}


	/**
	 * Returns the CIBA client notification endpoint ({@code backchannel_client_notification_endpoint}).
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public URI getBackChannelClientNotificationEndpoint() {

		return backChannelClientNotificationEndpoint;
	}


	/**
	 * Sets the CIBA client notification endpoint ({@code backchannel_client_notification_endpoint}).
	 *
	 * @param backChannelClientNotificationEndpoint The value, {@code null} if not specified.
	 */
	public void setBackChannelClientNotificationEndpoint(final URI backChannelClientNotificationEndpoint) {

		this.backChannelClientNotificationEndpoint = backChannelClientNotificationEndpoint;
	}


	/**
	 * Returns the JWS algorithm of signed CIBA requests ({@code backchannel_authentication_request_signing_alg}).
	 *
	 * @return The value, {@code null} if not specified.
	 */
	public JWSAlgorithm getBackChannelAuthRequestJWSAlg() {

		return backChannelAuthRequestJWSAlg;
	}


	/**
	 * Sets the JWS algorithm of signed CIBA requests ({@code backchannel_authentication_request_signing_alg}).
	 *
	 * @param backChannelAuthRequestJWSAlg The value, {@code null} if not specified.
	 */
	public void setBackChannelAuthRequestJWSAlg(final JWSAlgorithm backChannelAuthRequestJWSAlg) {

		this.backChannelAuthRequestJWSAlg = backChannelAuthRequestJWSAlg;
	}


	/**
	 * Returns the requirement to use pushed authorisation requests (RFC 9126) ({@code require_pushed_authorization_requests}).
	 *
	 * @return The value, {@code false} if not specified.
	 */
	public boolean requiresPushedAuthorizationRequests() {

		return requirePAR;
	}


	/**
	 * Sets the requirement to use pushed authorisation requests (RFC 9126) ({@code require_pushed_authorization_requests}).
	 *
	 * @param requirePAR The value.
	 */
	public void requiresPushedAuthorizationRequests(final boolean requirePAR) {

		this.requirePAR = requirePAR;
	}


	/**
	 * Returns the preference for certificate-bound access tokens (RFC 8705) ({@code tls_client_certificate_bound_access_tokens}).
	 *
	 * @return The value, {@code false} if not specified.
	 */
	public boolean getTLSClientCertificateBoundAccessTokens() {

		return tlsClientCertificateBoundAccessTokens;
	}


	/**
	 * Sets the preference for certificate-bound access tokens (RFC 8705) ({@code tls_client_certificate_bound_access_tokens}).
	 *
	 * @param tlsClientCertificateBoundAccessTokens The value.
	 */
	public void setTLSClientCertificateBoundAccessTokens(final boolean tlsClientCertificateBoundAccessTokens) {

		this.tlsClientCertificateBoundAccessTokens = tlsClientCertificateBoundAccessTokens;
	}


	/**
	 * Returns the requirement of DPoP-bound access tokens (RFC 9449) ({@code dpop_bound_access_tokens}).
	 *
	 * @return The value, {@code false} if not specified.
	 */
	public boolean getDPoPBoundAccessTokens() {

		return dPoPBoundAccessTokens;
	}


	/**
	 * Sets the requirement of DPoP-bound access tokens (RFC 9449) ({@code dpop_bound_access_tokens}).
	 *
	 * @param dPoPBoundAccessTokens The value.
	 */
	public void setDPoPBoundAccessTokens(final boolean dPoPBoundAccessTokens) {

		this.dPoPBoundAccessTokens = dPoPBoundAccessTokens;
	}


	/**
	 * Returns the support of the CIBA user_code parameter ({@code backchannel_user_code_parameter}).
	 *
	 * @return The value, {@code false} if not specified.
	 */
	public boolean supportsBackChannelUserCodeParam() {

		return backChannelUserCodeParam;
	}


	/**
	 * Sets the support of the CIBA user_code parameter ({@code backchannel_user_code_parameter}).
	 *
	 * @param backChannelUserCodeParam The value.
	 */
	public void setSupportsBackChannelUserCodeParam(final boolean backChannelUserCodeParam) {

		this.backChannelUserCodeParam = backChannelUserCodeParam;
	}


	/**
	 * Returns a custom field.
	 *
	 * @param name The field name.
	 *
	 * @return The value, {@code null} if not set.
	 */
	public Object getCustomField(final String name) {

		return customFields.get(name);
	}


	/**
	 * Returns the custom fields, as the live JSON object.
	 *
	 * @return The custom fields, empty if none.
	 */
	public JSONObject getCustomFields() {

		return customFields;
	}


	/**
	 * Sets a custom field.
	 *
	 * @param name  The field name. Must not be {@code null}.
	 * @param value The value, {@code null} to remove the field.
	 */
	public void setCustomField(final String name, final Object value) {

		if (value == null) {
			customFields.remove(name);
		} else {
			customFields.put(name, value);
		}
	}


	/**
	 * Sets the custom fields.
	 *
	 * @param customFields The custom fields, {@code null} for none.
	 */
	public void setCustomFields(final JSONObject customFields) {

		// Null gives an empty object here, unlike the library, which throws an
		// IllegalArgumentException for a null custom fields object.
		this.customFields = customFields != null ? customFields : new JSONObject();
	}


	/**
	 * Applies the RFC 7591 defaults to unset members: grant type
	 * {@code authorization_code}, response type {@code code} (if the
	 * grant types use the authorisation endpoint) and token endpoint
	 * authentication method {@code client_secret_basic} (or
	 * {@code private_key_jwt} when only a JWK set is registered).
	 */
	public void applyDefaults() {

		if (grantTypes == null) {
			grantTypes = new LinkedHashSet<>(List.of(GrantType.AUTHORIZATION_CODE));
		}

		// The library always defaults the response types to code. This stub adds code only with
		// the authorization_code or implicit grant, so client_credentials alone leaves an empty
		// set.
		if (responseTypes == null) {
			responseTypes = new LinkedHashSet<>();
			if (grantTypes.contains(GrantType.AUTHORIZATION_CODE) || grantTypes.contains(GrantType.IMPLICIT)) {
				responseTypes.add(ResponseType.CODE);
			}
		}

		if (authMethod == null) {
			if (grantTypes.contains(GrantType.IMPLICIT) && grantTypes.size() == 1) {
				authMethod = ClientAuthenticationMethod.NONE;
			} else {
				authMethod = ClientAuthenticationMethod.CLIENT_SECRET_BASIC;
			}
		}
	}


	/**
	 * Returns the JSON object of this metadata, with the custom fields.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {

		return toJSONObject(true);
	}


	/**
	 * Puts language-tagged entries into a JSON object.
	 */
	private static void putEntries(final JSONObject o, final String name, final Map<LangTag,?> entries) {

		for (Map.Entry<LangTag,?> en: entries.entrySet()) {
			String key = en.getKey() == null ? name : name + "#" + en.getKey().toString();
			o.put(key, en.getValue().toString());
		}
	}


	/**
	 * Returns the JSON object of this metadata.
	 *
	 * @param includeCustomFields {@code true} to include the custom
	 *                            fields.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject(final boolean includeCustomFields) {

		JSONObject o = new JSONObject();

		if (includeCustomFields) {
			o.putAll(customFields);
		}

		if (redirectURIs != null) {
			JSONArray a = new JSONArray();
			a.addAll(getRedirectionURIStrings());
			o.put("redirect_uris", a);
		}
		if (requestObjectURIs != null) {
			JSONArray a = new JSONArray();
			for (URI uri: requestObjectURIs) {
				a.add(uri.toString());
			}
			o.put("request_uris", a);
		}
		if (scope != null) {
			o.put("scope", scope.toString());
		}
		if (responseTypes != null) {
			JSONArray a = new JSONArray();
			for (ResponseType rt: responseTypes) {
				a.add(rt.toString());
			}
			o.put("response_types", a);
		}
		if (grantTypes != null) {
			JSONArray a = new JSONArray();
			for (GrantType gt: grantTypes) {
				a.add(gt.getValue());
			}
			o.put("grant_types", a);
		}
		if (contacts != null) {
			JSONArray a = new JSONArray();
			a.addAll(contacts);
			o.put("contacts", a);
		}
		putEntries(o, "client_name", nameEntries);
		putEntries(o, "client_uri", uriEntries);
		putEntries(o, "logo_uri", logoURIEntries);
		putEntries(o, "tos_uri", tosURIEntries);
		putEntries(o, "policy_uri", policyURIEntries);
		if (jwkSetURI != null) {
			o.put("jwks_uri", jwkSetURI.toString());
		}
		if (jwkSet != null) {
			o.put("jwks", new JSONObject(jwkSet.toJSONObject(true)));
		}
		if (softwareID != null) {
			o.put("software_id", softwareID.getValue());
		}
		if (softwareVersion != null) {
			o.put("software_version", softwareVersion.getValue());
		}
		if (authMethod != null) {
			o.put("token_endpoint_auth_method", authMethod.getValue());
		}
		if (authJWSAlg != null) {
			o.put("token_endpoint_auth_signing_alg", authJWSAlg.getName());
		}
		if (requestObjectJWSAlg != null) {
			o.put("request_object_signing_alg", requestObjectJWSAlg.getName());
		}
		if (requestObjectJWEAlg != null) {
			o.put("request_object_encryption_alg", requestObjectJWEAlg.getName());
		}
		if (requestObjectJWEEnc != null) {
			o.put("request_object_encryption_enc", requestObjectJWEEnc.getName());
		}
		if (authzJWSAlg != null) {
			o.put("authorization_signed_response_alg", authzJWSAlg.getName());
		}
		if (authzJWEAlg != null) {
			o.put("authorization_encrypted_response_alg", authzJWEAlg.getName());
		}
		if (authzJWEEnc != null) {
			o.put("authorization_encrypted_response_enc", authzJWEEnc.getName());
		}
		if (tlsClientAuthSubjectDN != null) {
			o.put("tls_client_auth_subject_dn", tlsClientAuthSubjectDN);
		}
		if (tlsClientAuthSanDNS != null) {
			o.put("tls_client_auth_san_dns", tlsClientAuthSanDNS);
		}
		if (tlsClientAuthSanURI != null) {
			o.put("tls_client_auth_san_uri", tlsClientAuthSanURI);
		}
		if (tlsClientAuthSanIP != null) {
			o.put("tls_client_auth_san_ip", tlsClientAuthSanIP);
		}
		if (tlsClientAuthSanEmail != null) {
			o.put("tls_client_auth_san_email", tlsClientAuthSanEmail);
		}
		if (backChannelTokenDeliveryMode != null) {
			o.put("backchannel_token_delivery_mode", backChannelTokenDeliveryMode.getValue());
		}
		if (backChannelClientNotificationEndpoint != null) {
			o.put("backchannel_client_notification_endpoint", backChannelClientNotificationEndpoint.toString());
		}
		if (backChannelAuthRequestJWSAlg != null) {
			o.put("backchannel_authentication_request_signing_alg", backChannelAuthRequestJWSAlg.getName());
		}
		if (requirePAR) {
			o.put("require_pushed_authorization_requests", true);
		}
		if (tlsClientCertificateBoundAccessTokens) {
			o.put("tls_client_certificate_bound_access_tokens", true);
		}
		if (dPoPBoundAccessTokens) {
			o.put("dpop_bound_access_tokens", true);
		}
		if (backChannelUserCodeParam) {
			o.put("backchannel_user_code_parameter", true);
		}

		return o;
	}


	/**
	 * Returns a string member.
	 */
	static String getString(final JSONObject o, final String name)
		throws ParseException {

		Object v = o.get(name);
		if (v == null) {
			return null;
		}
		if (! (v instanceof String)) {
			throw new ParseException("The " + name + " member must be a string", RegistrationError.INVALID_CLIENT_METADATA.appendDescription(": The " + name + " member must be a string"));
		}
		return (String) v;
	}


	/**
	 * Returns a string array member.
	 */
	static List<String> getStringList(final JSONObject o, final String name)
		throws ParseException {

		Object v = o.get(name);
		if (v == null) {
			return null;
		}
		if (! (v instanceof List)) {
			throw new ParseException("The " + name + " member must be a JSON array", RegistrationError.INVALID_CLIENT_METADATA.appendDescription(": The " + name + " member must be a JSON array"));
		}
		List<String> list = new ArrayList<>();
		for (Object item: (List<?>) v) {
			if (! (item instanceof String)) {
				throw new ParseException("The " + name + " member must be a JSON array of strings", RegistrationError.INVALID_CLIENT_METADATA.appendDescription(": The " + name + " member must be a JSON array of strings"));
			}
			list.add((String) item);
		}
		return list;
	}


	/**
	 * Returns a boolean member.
	 */
	static boolean getBoolean(final JSONObject o, final String name)
		throws ParseException {

		Object v = o.get(name);
		if (v == null) {
			return false;
		}
		if (! (v instanceof Boolean)) {
			throw new ParseException("The " + name + " member must be a boolean", RegistrationError.INVALID_CLIENT_METADATA.appendDescription(": The " + name + " member must be a boolean"));
		}
		return (Boolean) v;
	}


	/**
	 * Returns a URI member.
	 */
	static URI parseURI(final JSONObject o, final String name)
		throws ParseException {

		String s = getString(o, name);
		if (s == null) {
			return null;
		}
		try {
			return new URI(s);
		} catch (URISyntaxException e) {
			throw new ParseException("Invalid " + name + " URI: " + e.getMessage(), RegistrationError.INVALID_CLIENT_METADATA.appendDescription(": Invalid " + name + " URI"), e);
		}
	}


	/**
	 * Returns a JWK set member.
	 */
	private static JWKSet parseJWKSet(final JSONObject o, final String name)
		throws ParseException {

		Object v = o.get(name);
		if (v == null) {
			return null;
		}
		if (! (v instanceof Map)) {
			throw new ParseException("The " + name + " member must be a JSON object", RegistrationError.INVALID_CLIENT_METADATA.appendDescription(": The " + name + " member must be a JSON object"));
		}
		try {
			@SuppressWarnings("unchecked")
			Map<String,Object> map = (Map<String,Object>) v;
			return JWKSet.parse(map);
		} catch (java.text.ParseException e) {
			throw new ParseException("Invalid " + name + ": " + e.getMessage(), RegistrationError.INVALID_CLIENT_METADATA.appendDescription(": Invalid " + name), e);
		}
	}


	/**
	 * Parses the language-tagged entries of a member, removing them from
	 * the JSON object.
	 */
	private static <T> Map<LangTag,T> parseEntries(final JSONObject o, final String name, final boolean uri)
		throws ParseException {

		Map<LangTag,T> entries = new LinkedHashMap<>();

		for (String key: new ArrayList<>(o.keySet())) {

			LangTag langTag;
			if (key.equals(name)) {
				langTag = null;
			} else if (key.startsWith(name + "#")) {
				try {
					langTag = LangTag.parse(key.substring(name.length() + 1));
				} catch (LangTagException e) {
					throw new ParseException("Invalid language tag in " + key, RegistrationError.INVALID_CLIENT_METADATA.appendDescription(": Invalid language tag in " + key), e);
				}
			} else {
				continue;
			}

			Object value = uri ? parseURI(o, key) : getString(o, key);
			if (value != null) {
				@SuppressWarnings("unchecked")
				T t = (T) value;
				entries.put(langTag, t);
			}
			o.remove(key);
		}

		return entries;
	}


	/**
	 * Parses client metadata from a JSON object. Members not known here
	 * are kept as custom fields.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The client metadata.
	 *
	 * @throws ParseException If a member is invalid, with an
	 *                        {@code invalid_client_metadata} error.
	 */
	public static ClientMetadata parse(final JSONObject jsonObject)
		throws ParseException {

		JSONObject o = new JSONObject(jsonObject);

		ClientMetadata metadata = new ClientMetadata();

		List<String> list = getStringList(o, "redirect_uris");
		if (list != null) {
			Set<URI> uris = new LinkedHashSet<>();
			for (String s: list) {
				URI uri;
				try {
					uri = new URI(s);
				} catch (URISyntaxException e) {
					throw new ParseException("Invalid redirect_uris parameter: " + e.getMessage(), RegistrationError.INVALID_REDIRECT_URI.appendDescription(": " + e.getMessage()), e);
				}
				if (uri.getFragment() != null) {
					throw new ParseException("Invalid redirect_uris parameter: URI must not contain fragment", RegistrationError.INVALID_REDIRECT_URI.appendDescription(": URI must not contain fragment"));
				}
				uris.add(uri);
			}
			metadata.redirectURIs = uris;
		}

		list = getStringList(o, "request_uris");
		if (list != null) {
			Set<URI> uris = new LinkedHashSet<>();
			for (String u: list) {
				try {
					uris.add(new URI(u));
				} catch (URISyntaxException e) {
					throw new ParseException("Invalid request_uris parameter: " + e.getMessage(), RegistrationError.INVALID_CLIENT_METADATA.appendDescription(": Invalid request_uris parameter"), e);
				}
			}
			metadata.requestObjectURIs = uris;
		}

		String s = getString(o, "scope");
		if (s != null) {
			metadata.scope = Scope.parse(s);
		}

		list = getStringList(o, "response_types");
		if (list != null) {
			metadata.responseTypes = new LinkedHashSet<>();
			for (String rt: list) {
				try {
					metadata.responseTypes.add(ResponseType.parse(rt));
				} catch (ParseException e) {
					throw new ParseException("Invalid response_types parameter: " + e.getMessage(), RegistrationError.INVALID_CLIENT_METADATA.appendDescription(": Invalid response_types parameter"), e);
				}
			}
		}

		list = getStringList(o, "grant_types");
		if (list != null) {
			metadata.grantTypes = new LinkedHashSet<>();
			for (String gt: list) {
				try {
					metadata.grantTypes.add(GrantType.parse(gt));
				} catch (ParseException e) {
					throw new ParseException("Invalid grant_types parameter: " + e.getMessage(), RegistrationError.INVALID_CLIENT_METADATA.appendDescription(": Invalid grant_types parameter"), e);
				}
			}
		}

		metadata.contacts = getStringList(o, "contacts");

		metadata.nameEntries.putAll(ClientMetadata.<String>parseEntries(o, "client_name", false));
		metadata.uriEntries.putAll(ClientMetadata.<URI>parseEntries(o, "client_uri", true));
		metadata.logoURIEntries.putAll(ClientMetadata.<URI>parseEntries(o, "logo_uri", true));
		metadata.tosURIEntries.putAll(ClientMetadata.<URI>parseEntries(o, "tos_uri", true));
		metadata.policyURIEntries.putAll(ClientMetadata.<URI>parseEntries(o, "policy_uri", true));

		try {
			metadata.jwkSetURI = parseURI(o, "jwks_uri");
			metadata.jwkSet = parseJWKSet(o, "jwks");
			metadata.softwareID = o.get("software_id") != null ? new SoftwareID(getString(o, "software_id")) : null;
			metadata.softwareVersion = o.get("software_version") != null ? new SoftwareVersion(getString(o, "software_version")) : null;
			metadata.authMethod = o.get("token_endpoint_auth_method") != null ? ClientAuthenticationMethod.parse(getString(o, "token_endpoint_auth_method")) : null;
			metadata.authJWSAlg = o.get("token_endpoint_auth_signing_alg") != null ? JWSAlgorithm.parse(getString(o, "token_endpoint_auth_signing_alg")) : null;
			metadata.requestObjectJWSAlg = o.get("request_object_signing_alg") != null ? JWSAlgorithm.parse(getString(o, "request_object_signing_alg")) : null;
			metadata.requestObjectJWEAlg = o.get("request_object_encryption_alg") != null ? JWEAlgorithm.parse(getString(o, "request_object_encryption_alg")) : null;
			metadata.requestObjectJWEEnc = o.get("request_object_encryption_enc") != null ? EncryptionMethod.parse(getString(o, "request_object_encryption_enc")) : null;
			metadata.authzJWSAlg = o.get("authorization_signed_response_alg") != null ? JWSAlgorithm.parse(getString(o, "authorization_signed_response_alg")) : null;
			metadata.authzJWEAlg = o.get("authorization_encrypted_response_alg") != null ? JWEAlgorithm.parse(getString(o, "authorization_encrypted_response_alg")) : null;
			metadata.authzJWEEnc = o.get("authorization_encrypted_response_enc") != null ? EncryptionMethod.parse(getString(o, "authorization_encrypted_response_enc")) : null;
			metadata.tlsClientAuthSubjectDN = getString(o, "tls_client_auth_subject_dn");
			metadata.tlsClientAuthSanDNS = getString(o, "tls_client_auth_san_dns");
			metadata.tlsClientAuthSanURI = getString(o, "tls_client_auth_san_uri");
			metadata.tlsClientAuthSanIP = getString(o, "tls_client_auth_san_ip");
			metadata.tlsClientAuthSanEmail = getString(o, "tls_client_auth_san_email");
			metadata.backChannelTokenDeliveryMode = o.get("backchannel_token_delivery_mode") != null ? BackChannelTokenDeliveryMode.parse(getString(o, "backchannel_token_delivery_mode")) : null;
			metadata.backChannelClientNotificationEndpoint = parseURI(o, "backchannel_client_notification_endpoint");
			metadata.backChannelAuthRequestJWSAlg = o.get("backchannel_authentication_request_signing_alg") != null ? JWSAlgorithm.parse(getString(o, "backchannel_authentication_request_signing_alg")) : null;
		} catch (ParseException e) {
			if (e.getErrorObject() != null) {
				throw e;
			}
			throw new ParseException(e.getMessage(), RegistrationError.INVALID_CLIENT_METADATA.appendDescription(": " + e.getMessage()), e);
		}

		metadata.requirePAR = getBoolean(o, "require_pushed_authorization_requests");
		metadata.tlsClientCertificateBoundAccessTokens = getBoolean(o, "tls_client_certificate_bound_access_tokens");
		metadata.dPoPBoundAccessTokens = getBoolean(o, "dpop_bound_access_tokens");
		metadata.backChannelUserCodeParam = getBoolean(o, "backchannel_user_code_parameter");

		for (String name: REGISTERED_PARAMETER_NAMES) {
			o.remove(name);
		}

		metadata.customFields = o;

		return metadata;
	}
}
