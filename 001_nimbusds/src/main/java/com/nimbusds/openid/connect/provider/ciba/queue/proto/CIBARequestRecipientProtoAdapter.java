package com.nimbusds.openid.connect.provider.ciba.queue.proto;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ciba.queue.CIBARequestRecipient;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * CIBA request recipient Protostream adapter.
 */
@ProtoAdapter(CIBARequestRecipient.class)
public class CIBARequestRecipientProtoAdapter {


	/**
	 * Creates a new instance from the specified string.
	 *
	 * @param value The recipient as a string. Must not be
	 *              {@code null}.
	 *
	 * @return The CIBA request recipient.
	 */
	@ProtoFactory
	public CIBARequestRecipient create(final String value) {

		try {
			return CIBARequestRecipient.parse(value);
		} catch (ParseException e) {
			throw new ProviderException(e.getMessage(), e);
		}
	}


	/**
	 * Returns the string representation of the specified CIBA request
	 * recipient.
	 *
	 * @param key The CIBA request recipient. Must not be {@code null}.
	 *
	 * @return The CIBA request recipient as a string.
	 */
	@ProtoField(number = 1)
	public String getValue(final CIBARequestRecipient key) {
		return key.toString();
	}
}
