/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.federation.policy.language;


/**
 * Metadata policy violation: metadata that doesn't satisfy a policy,
 * policies that can't be combined, or an invalid policy.
 */
public class PolicyViolationException extends Exception {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new policy violation exception.
	 *
	 * @param message The message.
	 */
	public PolicyViolationException(final String message) {
		super(message);
	}
}
