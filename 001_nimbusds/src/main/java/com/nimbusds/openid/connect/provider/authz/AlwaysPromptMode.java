package com.nimbusds.openid.connect.provider.authz;

/**
 * The mode of the always prompt for authentication / consent setting
 * ({@code op.authz.alwaysPromptMode}), which determines how requests with
 * {@code prompt=none} are treated when the prompts are always shown.
 */
public enum AlwaysPromptMode {
	
	
	/**
	 * Requests with {@code prompt=none} get the authentication prompt
	 * shown like all other requests, no {@code login_required} error is
	 * returned.
	 */
	PROMPT_NONE,
	
	
	/**
	 * Requests with {@code prompt=none} get the interaction error
	 * {@code login_required} where the authentication prompt would be
	 * shown.
	 */
	PROMPT_NONE_WITH_INTERACTION_ERRORS
}
