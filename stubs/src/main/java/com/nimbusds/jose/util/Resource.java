/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.util;


import net.jcip.annotations.Immutable;


/**
 * A retrieved resource: its content and content type.
 */
@Immutable
public class Resource {


	/**
	 * The content.
	 */
	private final String content;


	/**
	 * The content type, {@code null} if not specified.
	 */
	private final String contentType;


	/**
	 * Creates a new resource.
	 *
	 * @param content     The content. Must not be {@code null}.
	 * @param contentType The content type, {@code null} if not
	 *                    specified.
	 */
	public Resource(final String content, final String contentType) {
		if (content == null) {
			throw new IllegalArgumentException("The resource content must not be null");
		}
		this.content = content;
		this.contentType = contentType;
	}


	/**
	 * Gets the content.
	 *
	 * @return The content.
	 */
	public String getContent() {
		return content;
	}


	/**
	 * Gets the content type.
	 *
	 * @return The content type, {@code null} if not specified.
	 */
	public String getContentType() {
		return contentType;
	}
}
