package com.nimbusds.openid.connect.provider.idtoken;

import com.nimbusds.oauth2.sdk.id.Subject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OpenID Provider subject with optional impersonated subject.
 *
 * @param authenticated The authenticated hinted subject. Not
 *                      {@code null}.
 * @param impersonated  The impersonated hinted subject, possibly
 *                      {@code null}.
 */
public record HintedSubject(Subject authenticated, @Nullable Subject impersonated) {
	
	/**
	 * Creates a new OpenID Provider subject.
	 *
	 * @param authenticated The authenticated hinted subject. Not
	 *                      {@code null}.
	 * @param impersonated  The impersonated hinted subject, possibly
	 *                      {@code null}.
	 */
	public HintedSubject {
		
		// A null authenticated subject is only caught when assertions are enabled. A null
		// impersonated subject means no impersonation.
		assert authenticated != null;
	}
}
