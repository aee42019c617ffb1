/*
 * A JAX-RS application that registers itself as its own resource and serves POST /check. The
 * handler loads the request body as Java properties text and passes it to ConfigurationValidator.
 * It answers 204 when every configuration accepts the properties. Otherwise it answers 400 with a
 * JSON error object: "invalid_properties_format" when the text can't be read, or
 * "invalid_configuration_property" naming the rejected key and value.
 */
package com.nimbusds.openid.connect.provider.config;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.thetransactioncompany.util.PropertyParseException;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

/**
 * OpenID Provider (OP) configuration endpoint.
 */
@ThreadSafe
@Path("/")
public class ConfigurationEndpoint extends Application {


	/**
	 * Creates a new OpenID Provider (OP) configuration endpoint.
	 */
	public ConfigurationEndpoint(final @Context ServletContext servletContext) {

		ProviderLoggers.MAIN.info("[OP0400] Created new JAX-RS configuration endpoint instance");
	}
	
	
	@Override
	public Set<Object> getSingletons() {
	
		Set<Object> set = new HashSet<>();

		// Returning this instance makes the container serve the @Path methods of this same object.
		set.add(this);

		ProviderLoggers.MAIN.debug("[OP0401] Registered the configuration endpoint with the JAX-RS container");

		return set;
	}


	@Path("/check")
	@POST
	public Response checkConfiguration(final String body) {

		Properties properties = new Properties();

		try {
			// Java properties syntax is lenient, so most bodies load; an IOException here is the
			// rarer case.
			properties.load(new StringReader(body));
		} catch (IOException e) {
			ProviderLoggers.CONFIG.info("[OP0402] Invalid properties: " + e.getMessage());
			return Response
				.status(Response.Status.BAD_REQUEST)
				.type("application/json")
				.entity(toErrorObject(e).toJSONString())
				.build();
		}

		try {
			ConfigurationValidator.validate(properties);
		} catch (ConfigurationException e) {
			ProviderLoggers.CONFIG.info("[OP0403] Invalid configuration property: " + e.getMessage());
			// The cast relies on the cause being a PropertyParseException, which is how
			// Configuration's constructor wraps its parse errors.
			PropertyParseException pe = (PropertyParseException)e.getCause();
			return Response
				.status(Response.Status.BAD_REQUEST)
				.type("application/json")
				.entity(toErrorObject(pe).toJSONString())
				.build();
		}

		// Validation succeeded, so there is no body to return.
		return Response.noContent().build();
	}


	static JSONObject toErrorObject(final IOException e) {

		JSONObject o = new JSONObject();
		o.put("error", "invalid_properties_format");
		o.put("error_description", e.getMessage());
		return o;
	}


	static JSONObject toErrorObject(final PropertyParseException e) {

		JSONObject o = new JSONObject();
		o.put("error", "invalid_configuration_property");
		o.put("error_description", e.getMessage());
		o.put("property_name", e.getPropertyKey());
		o.put("property_value", e.getPropertyValue());

		// The documentation link is looked up by the failing property key and is added only when
		// one is found.
		URI configDocURI = DocumentationURIComposer.forConfigPropertyName(e.getPropertyKey());

		if (configDocURI != null) {
			o.put("error_uri", configDocURI.toString());
		}

		return o;
	}
}
