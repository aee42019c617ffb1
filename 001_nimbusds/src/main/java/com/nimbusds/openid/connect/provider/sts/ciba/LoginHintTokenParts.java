package com.nimbusds.openid.connect.provider.sts.ciba;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ciba.LoginHintToken;

import java.util.Objects;

/**
 * The key and HMAC parts of a {@code login_hint_token}.
 *
 * @param key  The unique {@code login_hint_token} key. Must not be
 *             {@code null}.
 * @param hmac The HMAC bytes of the login hint token. Must not be
 *             {@code null}.
 */
public record LoginHintTokenParts(Base64URL key, Base64URL hmac) {
	
	
	/**
	 * Creates a new {@code login_hint_token} parts object.
	 *
	 * @param key  The unique {@code login_hint_token} key. Must not be
	 *             {@code null}.
	 * @param hmac The HMAC bytes of the login hint token. Must not be
	 *             {@code null}.
	 */
	public LoginHintTokenParts {
		Objects.requireNonNull(key);
		Objects.requireNonNull(hmac);
	}
	
	
	/**
	 * Returns the {@code login_hint_token}.
	 *
	 * @return The {@code login_hint_token}, in the form
	 *         key.hmac.
	 */
	public LoginHintToken toLoginHintToken() {
		// The dot separator is outside the Base64URL alphabet, so parse can split on it
		// unambiguously.
		return new LoginHintToken(key + "." + hmac);
	}
	
	
	/**
	 * Parses a {@code login_hint_token}.
	 *
	 * @param loginHintToken The {@code login_hint_token} to parse.
	 *                       Must not be {@code null}.
	 *
	 * @return The parsed {@code login_hint_token} parts.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static LoginHintTokenParts parse(final LoginHintToken loginHintToken)
		throws ParseException {
		
		// A token with no dot, more than one dot or a blank side is rejected below; the parts are
		// not decoded here, so bad Base64URL surfaces only when they are decoded later.
		String[] parts = loginHintToken.getValue().split("\\.");
		
		if (parts.length != 2 || parts[0].trim().isEmpty() || parts[1].trim().isEmpty()) {
			throw new ParseException("Illegal login hint token");
		}
		
		return new LoginHintTokenParts(new Base64URL(parts[0]), new Base64URL(parts[1]));
	}
}
