package com.nimbusds.openid.connect.provider.ciba.queue.proto;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ciba.queue.PendingCIBARequest;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * Pending CIBA request Protostream adapter.
 */
@ProtoAdapter(PendingCIBARequest.class)
public class PendingCIBARequestProtoAdapter {


	/**
	 * Creates a new instance from the specified JSON string.
	 *
	 * @param value The CIBA request as a JSON string. Must not be
	 *              {@code null}.
	 *
	 * @return The pending CIBA request.
	 */
	@ProtoFactory
	public PendingCIBARequest create(final String value) {

		try {
			return PendingCIBARequest.parse(JSONObjectUtils.parse(value));
		} catch (ParseException e) {
			throw new ProviderException(e.getMessage(), e);
		}
	}


	/**
	 * Returns the string representation of the specified CIBA request.
	 *
	 * @param request The CIBA request. Must not be {@code null}.
	 *
	 * @return The CIBA request as a JSON string.
	 */
	@ProtoField(number = 1)
	public String getValue(final PendingCIBARequest request) {
		return request.toJSONObject().toJSONString();
	}
}
