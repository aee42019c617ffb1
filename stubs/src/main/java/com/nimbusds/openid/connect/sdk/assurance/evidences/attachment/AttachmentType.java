/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.assurance.evidences.attachment;


import com.nimbusds.oauth2.sdk.ParseException;


/**
 * Attachment types, the items of the {@code attachments_supported} OpenID
 * provider metadata (OpenID Connect for Identity Assurance 1.0).
 */
public enum AttachmentType {


	/**
	 * Attachment embedded in the claims.
	 */
	EMBEDDED,


	/**
	 * Attachment referenced by URL.
	 */
	EXTERNAL;


	/**
	 * Returns the metadata value of the attachment type.
	 *
	 * @return The lower case value.
	 */
	@Override
	public String toString() {

		return super.toString().toLowerCase();
	}


	/**
	 * Parses an attachment type.
	 *
	 * @param s The string to parse.
	 *
	 * @return The attachment type.
	 *
	 * @throws ParseException If the value is unknown.
	 */
	public static AttachmentType parse(final String s)
		throws ParseException {

		for (AttachmentType t: values()) {
			if (t.toString().equals(s)) {
				return t;
			}
		}
		throw new ParseException("Unknown attachment type: " + s);
	}
}
