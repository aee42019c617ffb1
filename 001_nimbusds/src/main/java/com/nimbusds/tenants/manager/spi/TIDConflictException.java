package com.nimbusds.tenants.manager.spi;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.tenants.manager.CheckedTenantException;
import com.nimbusds.tenants.manager.TID;

/**
 * Thrown when a tenant ID is already taken by another tenant.
 */
public class TIDConflictException extends CheckedTenantException {


	/**
	 * Creates a new tenant ID conflict exception.
	 *
	 * @param tid The conflicting tenant ID.
	 */
	public TIDConflictException(final TID tid) {
		super("Tenant ID conflict: " + tid);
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
