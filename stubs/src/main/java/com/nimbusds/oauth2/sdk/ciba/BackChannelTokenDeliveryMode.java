/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.ciba;


import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Identifier;
import net.jcip.annotations.Immutable;


/**
 * CIBA token delivery mode, {@code backchannel_token_delivery_mode}
 * (OpenID CIBA Core, section 5).
 */
@Immutable
public final class BackChannelTokenDeliveryMode extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Poll mode: the client polls the token endpoint.
	 */
	public static final BackChannelTokenDeliveryMode POLL = new BackChannelTokenDeliveryMode("poll");


	/**
	 * Ping mode: the client is notified, then calls the token endpoint.
	 */
	public static final BackChannelTokenDeliveryMode PING = new BackChannelTokenDeliveryMode("ping");


	/**
	 * Push mode: the tokens are pushed to the client.
	 */
	public static final BackChannelTokenDeliveryMode PUSH = new BackChannelTokenDeliveryMode("push");


	/**
	 * Creates a new token delivery mode.
	 *
	 * @param value The mode value. Must not be {@code null} or blank.
	 */
	public BackChannelTokenDeliveryMode(final String value) {

		super(value);
	}


	/**
	 * Parses a token delivery mode.
	 *
	 * @param value The mode value.
	 *
	 * @return The mode.
	 *
	 * @throws ParseException If the value is not {@code poll},
	 *                        {@code ping} or {@code push}.
	 */
	public static BackChannelTokenDeliveryMode parse(final String value)
		throws ParseException {

		if (POLL.getValue().equals(value)) {
			return POLL;
		} else if (PING.getValue().equals(value)) {
			return PING;
		} else if (PUSH.getValue().equals(value)) {
			return PUSH;
		}
		throw new ParseException("Invalid CIBA token delivery mode: " + value);
	}
}
