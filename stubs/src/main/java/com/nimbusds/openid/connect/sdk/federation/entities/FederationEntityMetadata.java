/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.federation.entities;


import java.net.URI;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;


/**
 * Federation entity metadata ({@code federation_entity}, OpenID
 * Federation 1.0 section 5.1.1), with the common metadata parameters
 * of section 5.2.2.
 */
public class FederationEntityMetadata {


	private String organizationName;


	private List<String> contacts;


	private URI logoURI;


	private URI policyURI;


	private URI homepageURI;


	/**
	 * Creates a new empty federation entity metadata.
	 */
	public FederationEntityMetadata() {
	}


	/**
	 * Sets the organisation name ({@code organization_name}).
	 *
	 * @param organizationName The name, {@code null} if not specified.
	 */
	public void setOrganizationName(final String organizationName) {
		this.organizationName = organizationName;
	}


	/**
	 * Sets the contacts ({@code contacts}).
	 *
	 * @param contacts The contacts, {@code null} if not specified.
	 */
	public void setContacts(final List<String> contacts) {
		this.contacts = contacts;
	}


	/**
	 * Sets the logo URI ({@code logo_uri}).
	 *
	 * @param logoURI The logo URI, {@code null} if not specified.
	 */
	public void setLogoURI(final URI logoURI) {
		this.logoURI = logoURI;
	}


	/**
	 * Sets the policy URI ({@code policy_uri}).
	 *
	 * @param policyURI The policy URI, {@code null} if not specified.
	 */
	public void setPolicyURI(final URI policyURI) {
		this.policyURI = policyURI;
	}


	/**
	 * Sets the homepage URI ({@code homepage_uri}).
	 *
	 * @param homepageURI The homepage URI, {@code null} if not
	 *                    specified.
	 */
	public void setHomepageURI(final URI homepageURI) {
		this.homepageURI = homepageURI;
	}


	/**
	 * Returns the JSON object of the metadata; parameters not set are
	 * left out.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {

		JSONObject o = new JSONObject();

		if (organizationName != null) {
			o.put("organization_name", organizationName);
		}

		if (contacts != null) {
			JSONArray a = new JSONArray();
			a.addAll(contacts);
			o.put("contacts", a);
		}

		if (logoURI != null) {
			o.put("logo_uri", logoURI.toString());
		}

		if (policyURI != null) {
			o.put("policy_uri", policyURI.toString());
		}

		if (homepageURI != null) {
			o.put("homepage_uri", homepageURI.toString());
		}

		return o;
	}
}
