package com.nimbusds.openid.connect.provider.authz.messages.out;


import com.nimbusds.common.id.SID;
import com.nimbusds.openid.connect.provider.common.WebAPIMessage;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectSession;

import java.util.Map;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Base class of the messages of the authorisation session web API, with a
 * type and optional details: the subject session, a digest of the client
 * and custom data.
 */
public abstract class MessageWithDetails extends WebAPIMessage {
	
	
	/**
	 * The message type.
	 */
	private final String type;
	
	
	/**
	 * The subject session with its ID, {@code null} if not included.
	 */
	private final Map.@Nullable Entry<SID, SubjectSession> subjectSession;
	
	
	/**
	 * The client, {@code null} if not included.
	 */
	private final @Nullable OIDCClientInformation client;
	
	
	/**
	 * Optional data, {@code null} if none.
	 */
	private final @Nullable JSONObject data;
	
	
	/**
	 * Creates a new message.
	 *
	 * @param type           The message type. Must not be {@code null}.
	 * @param subjectSession The subject session with its ID,
	 *                       {@code null} if not included.
	 * @param client         The client, {@code null} if not included.
	 * @param data           Optional data, {@code null} if none.
	 */
	protected MessageWithDetails(final String type,
				     final Map.@Nullable Entry<SID, SubjectSession> subjectSession,
				     final @Nullable OIDCClientInformation client,
				     final @Nullable JSONObject data) {
		// Only the type is required. Session, client and data are each written only when set.
		if (type == null) {
			throw new IllegalArgumentException("The message type must not be null");
		}
		this.type = type;
		this.subjectSession = subjectSession;
		this.client = client;
		this.data = data;
	}
	
	
	/**
	 * Returns the message type.
	 *
	 * @return The message type.
	 */
	public String getType() {
		return type;
	}
	
	
	/**
	 * Returns the subject session with its ID.
	 *
	 * @return The subject session, {@code null} if not included.
	 */
	public Map.@Nullable Entry<SID, SubjectSession> getSubjectSession() {
		return subjectSession;
	}
	
	
	/**
	 * Returns the client.
	 *
	 * @return The client, {@code null} if not included.
	 */
	public @Nullable OIDCClientInformation getClient() {
		return client;
	}
	
	
	/**
	 * Returns the optional data.
	 *
	 * @return The data, {@code null} if none.
	 */
	public @Nullable JSONObject getData() {
		return data;
	}
	
	
	@Override
	public JSONObject toJSONObject() {
		
		JSONObject o = new JSONObject();
		o.put("type", type);
		
		if (subjectSession != null) {
			// The session ID is added inside the session object, so a sid member from the
			// session's own JSON is overwritten.
			JSONObject sessionObject = subjectSession.getValue().toJSONObject();
			sessionObject.put("sid", subjectSession.getKey().getValue());
			o.put("sub_session", sessionObject);
		}
		
		if (client != null) {
			// Only a digest of the client is written, not its full registration.
			o.put("client", OIDCClientInformationDigest.format(client));
		}
		
		if (data != null) {
			o.put("data", data);
		}
		
		return o;
	}
}
