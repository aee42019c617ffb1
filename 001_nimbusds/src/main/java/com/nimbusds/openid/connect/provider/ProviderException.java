package com.nimbusds.openid.connect.provider;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Auth server exception.
 *
 * <p>Thrown to indicate an unrecoverable server fault while processing a
 * request, typically configuration or connectivity related.
 */
@Immutable
public class ProviderException extends RuntimeException {
	
	
	/**
	 * The serial version UID.
	 */
	private static final long serialVersionUID = 3735078508625523377L;
	
	
	/**
	 * Creates a new authorisation server exception with no message.
	 */
	public ProviderException() {
	
		// The cast to String picks the message constructor; a bare null would be ambiguous between
		// the String and Throwable overloads.
		this((String)null);
	}
	
	
	/**
	 * Creates a new authorisation server exception with the specified 
	 * message.
         *
	 * @param message The message.
	 */
	public ProviderException(@Nullable String message) {
	
		super(message);
	}
	
	
	/**
	 * Creates a new authorisation server exception with the specified 
	 * message and cause.
         *
	 * @param message The message.
	 * @param cause   The cause.
	 */
	public ProviderException(@Nullable String message, @Nullable Throwable cause) {
	
		super(message, cause);
	}
	
	
	/**
	 * Creates a new authorisation server exception with the specified 
	 * cause and message derived from it.
         *
	 * @param cause The cause.
	 */
	public ProviderException(@Nullable Throwable cause) {
	
		// The message is copied from the cause so it is not the cause's toString. A cause with no
		// message, or a null cause, gives a null message.
		super(cause != null ? cause.getMessage() : null, cause);
	}
}
