/*
 * Builds a flat JSON digest of an OIDC client registration from its ID and metadata, holding only
 * the values shown to the End-User. The single static method keeps no state. Optional fields are
 * added only when present and non-empty. Each localised value appears once per language tag, with
 * the tag after a "#" in the key. DecoratedAuthorizationResponse.parse reads this shape back by
 * copying "name" to "client_name" and joining the "scope" array into a scope string.
 */
package com.nimbusds.openid.connect.provider.authz.messages.out;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.openid.connect.sdk.rp.ApplicationType;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.net.URI;
import java.util.Map;

import net.minidev.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * OIDC client information digest formatter.
 */
public final class OIDCClientInformationDigest {


	/**
	 * Formats an OIDC client registration - JSON object for database
	 * storage and disclosure to client consent pages. Includes all
	 * parameters relevant for presenting the information to the
	 * end-user.
	 *
	 * <p>The output JSON object has the following format:
	 *
	 * <pre>{@code
	 * {
	 *   "client_id":"123abcd",
	 *   "client_type":"confidential",
	 *   "application_type":"web",
	 *   "name":"Client 123",
	 *   "name#en":"Client 123",
	 *   "name#gr":"Πελάτης 123",
	 *   "uri":"https://client.example.com/",
	 *   "logo_uri":"https://client.example.com/logo.png",
	 *   "policy_uri":"https://client.example.com/policy",
	 *   "tos_uri":"https://client.example.com/terms",
	 *   "contacts":["alice@client.example.com","bob@client.example.com"],
	 *   "scope":["openid", "profile"],
	 *   "data": {}
	 * }
	 * }</pre>
	 *
	 * @param clientInfo The client info. Must not be {@code null}.
	 *
	 * @return The client info digest.
	 */
	public static JSONObject format(final OIDCClientInformation clientInfo) {

		JSONObject clientObject = new JSONObject();

		clientObject.put("client_id", clientInfo.getID().getValue());

		OIDCClientMetadata meta = clientInfo.getOIDCMetadata();

		// The client type is inferred by the SDK from the registration, and its string form is
		// lowercased before it is stored.
		clientObject.put("client_type", clientInfo.inferClientType().toString().toLowerCase());

		// The application type key is always written: if the metadata leaves it unset, the SDK
		// default takes its place.
		if (meta.getApplicationType() != null)
			clientObject.put("application_type", meta.getApplicationType().toString());
		else
			clientObject.put("application_type", ApplicationType.getDefault().toString());

		if (CollectionUtils.isNotEmpty(meta.getEmailContacts()))
			clientObject.put("contacts", meta.getEmailContacts());

		if (MapUtils.isNotEmpty(meta.getNameEntries())) {
			// A null language tag marks the untagged entry, which goes under the plain key. For
			// example, entries {null: "Client 123", en: "Client 123"} yield "name" and "name#en".
			// Two entries with the same key would leave the later one in place.
			for (Map.Entry<LangTag,String> en: meta.getNameEntries().entrySet()) {
				if (en.getKey() != null)
					clientObject.put("name#" + en.getKey(), en.getValue());
				else
					clientObject.put("name", en.getValue());
			}
		}

		// The same null-tag-to-plain-key rule applies to the URI, logo, policy and terms maps
		// below.
		if (MapUtils.isNotEmpty(meta.getURIEntries())) {
			for (Map.Entry<LangTag,URI> en: meta.getURIEntries().entrySet()) {
				if (en.getKey() != null)
					clientObject.put("uri#" + en.getKey(), en.getValue().toString());
				else
					clientObject.put("uri", en.getValue().toString());
			}
		}

		if (MapUtils.isNotEmpty(meta.getLogoURIEntries())) {
			for (Map.Entry<LangTag,URI> en: meta.getLogoURIEntries().entrySet()) {
				if (en.getKey() != null)
					clientObject.put("logo_uri#" + en.getKey(), en.getValue().toString());
				else
					clientObject.put("logo_uri", en.getValue().toString());
			}
		}

		if (MapUtils.isNotEmpty(meta.getPolicyURIEntries())) {
			for (Map.Entry<LangTag,URI> en: meta.getPolicyURIEntries().entrySet()) {
				if (en.getKey() != null)
					clientObject.put("policy_uri#" + en.getKey(), en.getValue().toString());
				else
					clientObject.put("policy_uri", en.getValue().toString());
			}
		}

		if (MapUtils.isNotEmpty(meta.getTermsOfServiceURIEntries())) {
			for (Map.Entry<LangTag,URI> en: meta.getTermsOfServiceURIEntries().entrySet()) {
				if (en.getKey() != null)
					clientObject.put("tos_uri#" + en.getKey(), en.getValue().toString());
				else
					clientObject.put("tos_uri", en.getValue().toString());
			}
		}

		// The scope is stored as a JSON array of scope values, not as a space-delimited string.
		if (CollectionUtils.isNotEmpty(meta.getScope())) {
			clientObject.put("scope", meta.getScope().toStringList());
		}

		// The custom "data" field is copied only when it is a JSON object with at least one
		// member. Values of any other type, and empty objects, are left out.
		if (meta.getCustomField("data") instanceof JSONObject && MapUtils.isNotEmpty((JSONObject)meta.getCustomField("data")))
			clientObject.put("data", meta.getCustomField("data"));

		return clientObject;
	}
}
