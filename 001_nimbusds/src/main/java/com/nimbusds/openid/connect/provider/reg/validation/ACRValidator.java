package com.nimbusds.openid.connect.provider.reg.validation;

import com.nimbusds.openid.connect.sdk.claims.ACR;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Adjusts the requested default Authentication Context Class References
 * ({@code default_acr_values}) of a client to those supported by the
 * OpenID Provider.
 */
@ThreadSafe
final class ACRValidator {
	
	
	/**
	 * The supported ACRs, {@code null} if none.
	 */
	private final @Nullable List<ACR> supportedACRs;
	
	
	/**
	 * Creates a new ACR validator.
	 *
	 * @param supportedACRs The ACRs supported by the OpenID Provider,
	 *                      {@code null} if none.
	 */
	ACRValidator(final @Nullable List<ACR> supportedACRs) {
		this.supportedACRs = supportedACRs;
	}
	
	
	/**
	 * Keeps only the supported ACRs of the specified default ACRs, in
	 * their order.
	 *
	 * @param defaultACRs The requested default ACRs, {@code null} if
	 *                    none.
	 *
	 * @return The supported default ACRs, {@code null} if none remain.
	 */
	@Nullable List<ACR> adjust(final @Nullable List<ACR> defaultACRs) {
		
		// If either list is null the result is null, so a provider with no supported ACRs drops
		// every requested default.
		if (defaultACRs == null || supportedACRs == null) {
			return null;
		}
		
		List<ACR> out = new ArrayList<>();
		for (ACR acr: defaultACRs) {
			// Duplicates are dropped and the first occurrence keeps its position in the requested
			// order.
			if (supportedACRs.contains(acr) && ! out.contains(acr)) {
				out.add(acr);
			}
		}
		
		// An empty result becomes null, so "none supported" looks the same to callers as "none
		// requested".
		return out.isEmpty() ? null : out;
	}
}
