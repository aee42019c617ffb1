package com.nimbusds.openid.connect.provider.common;

import jakarta.ws.rs.core.Response;

import net.minidev.json.JSONObject;

/**
 * Typed message issued by the interface of an OpenID Provider.
 */
public abstract class TypedMessage extends WebAPIMessage {
	
	
	/**
	 * The message / request type.
	 */
	private final String type;
	
	
	/**
	 * Creates a new typed message.
	 *
	 * @param type The message / request type. Must not be {@code null}.
	 */
	public TypedMessage(final String type) {
		// The assert only runs with assertions on; otherwise a null type gets through.
		assert type != null;
		this.type = type;
	}
	
	
	@Override
	public JSONObject toJSONObject() {
		
		JSONObject o = new JSONObject();
		
		// Subclasses are expected to add their own members to this object.
		o.put("type", type);
		
		return o;
	}
	
	
	/**
	 * Returns a JAX-RS response that contains this message.
	 * 
	 * @return The JAX-RS response.
	 */
	public Response toJAXRSResponse() {
		
		// The body is toString(), so it depends on the inherited serialisation of this message.
		return Response.status(Response.Status.OK)
			.type("application/json")
			.entity(toString())
			.build();
	}
}
