package com.nimbusds.openid.connect.provider.authz.util;

import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.ciba.CIBARequest;

import org.apache.commons.collections4.CollectionUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorisation and CIBA scope utilities.
 */
public final class ScopeUtils {
	
	
	/**
	 * Filters a scope value in an authorisation request to only those
	 * which are in the registered scopes.
	 *
	 * @param request         The authorisation request. Must not be
	 *                        {@code null}.
	 * @param registeredScope The registered scope, empty or {@code null}.
	 */
	public static void filterScope(final AuthorizationRequest request, @Nullable Scope registeredScope) {
		
		// A null registered scope leaves the request untouched, while an empty one removes every
		// requested value.
		if (CollectionUtils.isEmpty(request.getScope()) || registeredScope == null) {
			return;
		}
		
		// This edits the scope held by the request in place, so callers see the narrowed scope on
		// the same object.
		request.getScope().retainAll(registeredScope);
	}
	
	
	/**
	 * Filters a scope value in a CIBA request to only those which are in
	 * the registered scopes.
	 *
	 * @param request         The authorisation request. Must not be
	 *                        {@code null}.
	 * @param registeredScope The registered scope, empty or {@code null}.
	 */
	public static void filterScope(final CIBARequest request, @Nullable Scope registeredScope) {
		
		if (CollectionUtils.isEmpty(request.getScope()) || registeredScope == null) {
			return;
		}
		
		// Like the authorisation request variant, this mutates the CIBA request's own scope set.
		request.getScope().retainAll(registeredScope);
	}
	
	
	/**
	 * Prevents public instantiation.
	 */
	private ScopeUtils() {}
}
