package com.nimbusds.tenants.manager.spi;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.tenants.manager.CheckedTenantException;

/**
 * Thrown when a tenant's issuer is already taken by another tenant.
 */
public class IssuerConflictException extends CheckedTenantException {


	/**
	 * Creates a new issuer conflict exception.
	 *
	 * @param issuer The conflicting issuer.
	 */
	public IssuerConflictException(final Issuer issuer) {
		super("Issuer conflict: " + issuer);
	}


	/**
	 * Returns an {@code invalid_request} error object with HTTP status
	 * code 409.
	 */
	@Override
	public ErrorObject toErrorObject() {
		return new ErrorObject(OAuth2Error.INVALID_REQUEST.getCode(), getMessage(), 409);
	}
}
