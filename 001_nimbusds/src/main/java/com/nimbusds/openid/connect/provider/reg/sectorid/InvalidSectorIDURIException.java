package com.nimbusds.openid.connect.provider.reg.sectorid;

/**
 * Thrown when the sector identifier of a client can't be resolved from
 * its {@code sector_identifier_uri} or redirection URIs.
 */
public class InvalidSectorIDURIException extends Exception {
	
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Creates a new invalid sector ID URI exception.
	 *
	 * @param message The message. Must not be {@code null}.
	 */
	public InvalidSectorIDURIException(final String message) {
		// SectorIDResolver.validateSectorIDURI passes this message on as the registration error
		// description.
		super(message);
	}
}
