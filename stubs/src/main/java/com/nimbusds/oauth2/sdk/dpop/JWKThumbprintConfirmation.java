/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.dpop;


import java.io.Serializable;
import java.util.Objects;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.util.Base64URL;
import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;


/**
 * JWK SHA-256 thumbprint confirmation of a DPoP-bound token, the
 * {@code jkt} member of a {@code cnf} claim (RFC 9449, section 6, RFC
 * 7638).
 */
@Immutable
public final class JWKThumbprintConfirmation implements Serializable {


	private static final long serialVersionUID = 1L;


	/**
	 * The member name in the {@code cnf} JSON object.
	 */
	private static final String MEMBER_NAME = "jkt";


	/**
	 * The JWK SHA-256 thumbprint.
	 */
	private final Base64URL jkt;


	/**
	 * Creates a new JWK thumbprint confirmation.
	 *
	 * @param jkt The base64url-encoded JWK SHA-256 thumbprint. Must not
	 *            be {@code null}.
	 */
	public JWKThumbprintConfirmation(final Base64URL jkt) {

		if (jkt == null) {
			throw new IllegalArgumentException("The JWK thumbprint must not be null");
		}
		this.jkt = jkt;
	}


	/**
	 * Returns the JWK SHA-256 thumbprint.
	 *
	 * @return The thumbprint.
	 */
	public Base64URL getValue() {

		return jkt;
	}


	/**
	 * Returns the {@code cnf} JSON object value, {@code {"jkt":"..."}}.
	 *
	 * @return The {@code cnf} claim value.
	 */
	public JSONObject toJSONObject() {

		JSONObject cnf = new JSONObject();
		cnf.put(MEMBER_NAME, jkt.toString());
		return cnf;
	}


	/**
	 * Creates a confirmation for the specified JWK, from its SHA-256
	 * thumbprint (RFC 7638).
	 *
	 * @param jwk The JWK. Must not be {@code null}.
	 *
	 * @return The confirmation.
	 *
	 * @throws JOSEException If the thumbprint couldn't be computed.
	 */
	public static JWKThumbprintConfirmation of(final JWK jwk)
		throws JOSEException {

		return new JWKThumbprintConfirmation(jwk.computeThumbprint());
	}


	/**
	 * Parses a confirmation from a {@code cnf} JSON object.
	 *
	 * @param cnf The {@code cnf} JSON object, {@code null} if none.
	 *
	 * @return The confirmation, {@code null} if there is no string
	 *         {@code jkt} member.
	 */
	public static JWKThumbprintConfirmation parseFromConfirmationJSONObject(final JSONObject cnf) {

		if (cnf == null || ! (cnf.get(MEMBER_NAME) instanceof String)) {
			return null;
		}
		String value = (String) cnf.get(MEMBER_NAME);
		return value.isBlank() ? null : new JWKThumbprintConfirmation(new Base64URL(value));
	}


	@Override
	public boolean equals(final Object o) {

		if (this == o) return true;
		if (! (o instanceof JWKThumbprintConfirmation)) return false;
		return jkt.equals(((JWKThumbprintConfirmation) o).jkt);
	}


	@Override
	public int hashCode() {

		return Objects.hash(jkt);
	}


	@Override
	public String toString() {

		return toJSONObject().toJSONString();
	}
}
