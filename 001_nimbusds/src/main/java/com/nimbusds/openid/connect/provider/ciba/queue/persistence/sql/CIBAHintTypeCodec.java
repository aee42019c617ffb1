package com.nimbusds.openid.connect.provider.ciba.queue.persistence.sql;

import com.nimbusds.oauth2.sdk.ciba.CIBAHintType;

/**
 * CIBA hint type (de) serialiser.
 */
public class CIBAHintTypeCodec {


	/**
	 * Shortens the specified hint type to a short code. Used for SQL
	 * persistence.
	 *
	 * @param hintType The hint type. Must not be {@code null}.
	 *
	 * @return The short form.
	 */
	public static String shorten(final CIBAHintType hintType) {

		// The short codes must fit the VARCHAR(3) hint_type column and must stay in step with
		// expand.
		switch (hintType) {

			case LOGIN_HINT:
				return "LH";

			case ID_TOKEN_HINT:
				return "ITH";

			case LOGIN_HINT_TOKEN:
				return "LHT";

			default:
				// Fails only when assertions are enabled; otherwise null is returned for an
				// unmapped type.
				assert false;
				return null;

		}
	}


	/**
	 * Expands the specified short hint type code.
	 *
	 * @param code The short code. Must not be {@code null}.
	 *
	 * @return The hint type.
	 */
	public static CIBAHintType expand(final String code) {

		switch (code) {

			case "LH":
				return CIBAHintType.LOGIN_HINT;

			case "ITH":
				return CIBAHintType.ID_TOKEN_HINT;

			case "LHT":
				return CIBAHintType.LOGIN_HINT_TOKEN;

			// Unknown codes give null when assertions are disabled.
			default:
				assert false;
				return null;
		}
	}
}
