/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jwt;


import java.io.Serializable;
import java.text.ParseException;

import com.nimbusds.jose.Header;
import com.nimbusds.jose.util.Base64URL;


/**
 * JSON Web Token (JWT, RFC 7519): unsecured, signed or encrypted.
 */
public interface JWT extends Serializable {


	/**
	 * Gets the JOSE header of this JWT.
	 *
	 * @return The header.
	 */
	Header getHeader();


	/**
	 * Gets the claims set of this JWT.
	 *
	 * @return The claims set, {@code null} if not available (e.g. an
	 *         encrypted JWT not decrypted yet).
	 *
	 * @throws ParseException If the payload isn't a valid claims set.
	 */
	JWTClaimsSet getJWTClaimsSet()
		throws ParseException;


	/**
	 * Gets the parsed Base64URL parts of this JWT.
	 *
	 * @return The parsed parts, {@code null} if created locally.
	 */
	Base64URL[] getParsedParts();


	/**
	 * Gets the original parsed string of this JWT.
	 *
	 * @return The parsed string, {@code null} if created locally.
	 */
	String getParsedString();


	/**
	 * Serialises this JWT to its compact form.
	 *
	 * @return The compact serialisation.
	 */
	String serialize();
}
