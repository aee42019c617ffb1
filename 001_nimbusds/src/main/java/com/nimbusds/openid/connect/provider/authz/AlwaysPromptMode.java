package com.nimbusds.openid.connect.provider.authz;

/**
 * The mode of the always prompt for authentication / consent setting
 * ({@code op.authz.alwaysPromptMode}), which determines how requests with
 * {@code prompt=none} are treated when the prompts are always shown.
 */
public enum AlwaysPromptMode {
	
	
	/**
	 * Requests with {@code prompt=none} are processed as with no always
	 * prompt: they get an interaction error ({@code login_required},
	 * {@code consent_required}) if a prompt would be required.
	 */
	PROMPT_NONE,
	
	
	/**
	 * Requests with {@code prompt=none} get the authentication and
	 * consent prompts shown like all other requests, the interaction
	 * errors are not returned.
	 */
	PROMPT_NONE_WITH_INTERACTION_ERRORS
}
