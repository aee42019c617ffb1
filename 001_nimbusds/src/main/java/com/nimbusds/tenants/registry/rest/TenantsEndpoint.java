package com.nimbusds.tenants.registry.rest;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.json.JSONArrayWriter;
import com.nimbusds.common.oauth2.MasterAccessTokenValidator;
import com.nimbusds.common.oauth2.SHA256BasedAccessTokenValidator;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.tenants.manager.CheckedTenantException;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.Tenant;
import com.nimbusds.tenants.manager.servlet.TenantRegistryLoader;
import com.nimbusds.tenants.manager.spi.IssuerConflictException;
import com.nimbusds.tenants.manager.spi.TenantRegistry;
import com.nimbusds.tenants.manager.utils.JSONUtils;
import com.nimbusds.tenants.registry.Loggers;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONAware;
import net.minidev.json.JSONObject;

/**
 * Tenants endpoint.
 */
@ThreadSafe
@Path("/")
public class TenantsEndpoint extends Application {

	
	/**
	 * The tenants Web API properties file.
	 */
	private static final String TENANTS_PROPERTIES_FILE = "/WEB-INF/tenants.properties";


	/**
	 * The tenants endpoint master access token validator.
	 */
	private final MasterAccessTokenValidator accessTokenValidator;


	/**
	 * The tenant registry.
	 */
	private final TenantRegistry tenantRegistry;


	/**
	 * Configures the tenants endpoint master access token validator.
	 *
	 * @param servletCtx The servlet context. Must not be
	 *                   {@code null}.
	 *
	 * @throws ConfigurationException If loading failed.
	 */
	static MasterAccessTokenValidator configureWebAPITokenValidator(final ServletContext servletCtx)
		throws ConfigurationException {

		// Loads the master token hash configuration, failing with a configuration error rather
		// than starting an endpoint with no way to authorise calls.
		Properties props = new Properties();

		// A missing resource gives null rather than an exception, hence the explicit check below.
		InputStream is = servletCtx.getResourceAsStream(TENANTS_PROPERTIES_FILE);

		if (is == null) {

			throw new ConfigurationException("Missing " + TENANTS_PROPERTIES_FILE + " configuration file");
		}

		try {
			props.load(is);

		} catch (IOException e) {

			throw new ConfigurationException("Couldn't read " + TENANTS_PROPERTIES_FILE + " configuration file: " + e.getMessage(), e);
		}

		try {
			// The token setting is read from the properties, with the extra prefix argument
			// allowing further entries under that prefix; a malformed or absent value is reported
			// together with the offending key.
			return SHA256BasedAccessTokenValidator.from(
				new PropertyRetriever(props, true),
				"tenants.apiAccessTokenSHA256",
				true,
				"tenants.apiAccessTokenSHA256.");

		} catch (PropertyParseException e) {

			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	/**
	 * Creates a new tenants endpoint.
	 *
	 * @param servletCtx The servlet context. Must not be
	 *                   {@code null}.
	 */
	public TenantsEndpoint(@Context final ServletContext servletCtx) {

		// Configure tenants endpoint API access token validator
		try {
			// A configuration failure is logged as fatal and rethrown, so the endpoint is never
			// constructed without a token validator.
			accessTokenValidator = configureWebAPITokenValidator(servletCtx);

		} catch (ConfigurationException e) {

			Loggers.MAIN.fatal("[TR2101] Couldn't read configured tenants endpoint access token: {}", e.getMessage(), e);
			throw e;
		}

		// The registry comes from a servlet context attribute, so it must be set before this
		// endpoint is created; if absent the field is null and every request would fail on first
		// use.
		this.tenantRegistry = (TenantRegistry) servletCtx.getAttribute(TenantRegistryLoader.TENANT_REGISTRY_CTX_ATTRIBUTE_NAME);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<Object> getSingletons() {

		// Registers this already constructed instance, so the container uses the same validator
		// and registry for all requests; the class must therefore be thread safe.
		Set<Object> set = new HashSet<>();

		set.add(this);

		Loggers.MAIN.debug("[TR2100] Registered the tenants endpoint with the JAX-RS container");

		return set;
	}


	/**
	 * Creates an error response.
	 *
	 * @param e Any exception to generate the response from.
	 *
	 * @return The error response.
	 */
	private static Response toResponse(final Exception e) {

		// Generic failures map to 400 invalid_request, with the exception message exposed as the
		// error description.
		return Response
			.status(Response.Status.BAD_REQUEST)
			.type(MediaType.APPLICATION_JSON)
			.entity(OAuth2Error.INVALID_REQUEST.setDescription(e.getMessage()).toJSONObject().toJSONString())
			.build();
	}


	/**
	 * Creates an error response.
	 *
	 * @param e Any exception to generate the response from.
	 *
	 * @return The error response.
	 */
	private static Response toResponse(final CheckedTenantException e) {

		// Tenant exceptions carry their own error object, so the HTTP status comes from it rather
		// than a fixed 400.
		ErrorObject eo = e.toErrorObject();

		return Response
			.status(eo.getHTTPStatusCode())
			.type(MediaType.APPLICATION_JSON)
			.entity(eo.toJSONObject().toJSONString())
			.build();
	}


	/**
	 * Registers a new tenant.
	 *
	 * @param authzHeader The Authorization header value with the
	 *                    master access token as a Bearer token.
	 * @param jsonString  The tenant JSON object string.
	 *
	 * @return The appropriate HTTP response based on the registration
	 *         results.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response registerTenant(@HeaderParam("Authorization") final String authzHeader,
				       final String jsonString) {

		// Validate master access token
		accessTokenValidator.validateBearerAccessToken(authzHeader);
		// Reaching here implies the token check passed, which cannot happen with a missing header.
		assert authzHeader != null;

		JSONObject jsonObject;
		try {
			jsonObject = JSONObjectUtils.parse(jsonString);
		} catch (ParseException e) {
			return toResponse(e);
		}

		// A caller may supply its own tid; otherwise a freshly generated one is inserted before
		// parsing so the tenant always has an ID.
		if (! jsonObject.containsKey("tid")) {
			// Add tenant ID
			jsonObject.put("tid", new TID().getValue());
		}

		Tenant tenant;
		try {
			tenant = Tenant.parseForMultiTenantDeployment(jsonObject);

			// Parsing and storing share one try so that either a bad body or a registry conflict
			// yields an error response and nothing is returned as created.
			tenantRegistry.put(tenant);

		} catch (ParseException e) {
			return toResponse(e);

		} catch (CheckedTenantException e) {
			return toResponse(e);
		}

		// The response echoes the stored tenant, which lets the caller learn a generated tid.
		return Response
			.status(Response.Status.CREATED)
			.type(MediaType.APPLICATION_JSON)
			.entity(tenant.toJSONString())
			.build();
	}


	/**
	 * Returns all registered tenants.
	 *
	 * @param authzHeader The Authorization header value with the
	 *                    master access token as a Bearer token.
	 *
	 * @return The appropriate HTTP response.
	 */
	@GET
	public Response getTenants(@HeaderParam("Authorization") final String authzHeader) {

		// Validate master access token
		accessTokenValidator.validateBearerAccessToken(authzHeader);
		assert authzHeader != null;

		// The body is written lazily after this method returns, so tenants are streamed one by one
		// rather than collected in memory; a registry error at this point can no longer change the
		// status code.
		StreamingOutput stream = os -> {
			Writer writer = new BufferedWriter(new OutputStreamWriter(os));
			JSONArrayWriter<JSONAware> jsonArrayWriter = new JSONArrayWriter<>(writer);
			jsonArrayWriter.writeStart();

			// Each tenant is appended to the JSON array as the registry visits it; an empty
			// registry gives an empty array.
			tenantRegistry.getTenants(jsonArrayWriter::accept);

			jsonArrayWriter.writeEnd();
		};

		return Response
			.ok(stream)
			.type(MediaType.APPLICATION_JSON)
			.build();
	}


	/**
	 * Returns a count of the registered tenants.
	 *
	 * @param authzHeader The Authorization header value with the
	 *                    master access token as a Bearer token.
	 *
	 * @return The appropriate HTTP response.
	 */
	@Path("/count")
	@GET
	public Response getTenantCount(@HeaderParam("Authorization") final String authzHeader) {

		// Validate master access token
		accessTokenValidator.validateBearerAccessToken(authzHeader);
		assert authzHeader != null;

		return Response
			.status(Response.Status.OK)
			.type(MediaType.TEXT_PLAIN)
			.entity(tenantRegistry.getTenantCount())
			.build();
	}


	/**
	 * Retrieves a registered tenant by its tenant identifier (tid).
	 *
	 * @param authzHeader The Authorization header value with the
	 *                    master access token as a Bearer token.
	 * @param tidString   The tenant identifier (tid). Must not be
	 *                    {@code null} or empty string.
	 *
	 * @return The appropriate HTTP response.
	 */
	@Path("/{tid}")
	@GET
	public Response getTenant(@HeaderParam("Authorization") final String authzHeader,
				  @PathParam("tid") final String tidString) {

		// Validate master access token
		accessTokenValidator.validateBearerAccessToken(authzHeader);
		assert authzHeader != null;

		// The path segment is taken as is; TID validation happens in its constructor, outside the
		// error mapping here.
		TID tenantID = new TID(tidString);

		Tenant tenant = tenantRegistry.getTenant(tenantID);

		if (tenant == null) {

			return Response
				.status(Response.Status.NOT_FOUND)
				.build();
		}

		return Response
			.status(Response.Status.OK)
			.type(MediaType.APPLICATION_JSON)
			.entity(tenant.toJSONString())
			.build();
	}


	/**
	 * Retrieves the tenant properties by the tenant identifier (tid).
	 *
	 * @param authzHeader The Authorization header value with the
	 *                    master access token as a Bearer token.
	 * @param tidString   The tenant identifier (tid). Must not be
	 *                    {@code null} or empty string.
	 *
	 * @return The appropriate HTTP response.
	 */
	@Path("/{tid}/props")
	@GET
	public Response getTenantProperties(@HeaderParam("Authorization") final String authzHeader,
					    @PathParam("tid") final String tidString) {

		// Validate master access token
		accessTokenValidator.validateBearerAccessToken(authzHeader);
		assert authzHeader != null;

		TID tenantID = new TID(tidString);

		Tenant tenant = tenantRegistry.getTenant(tenantID);

		if (tenant == null) {

			return Response
				.status(Response.Status.NOT_FOUND)
				.build();
		}

		// Properties are returned as a JSON object built from the tenant's properties.
		return Response
			.status(Response.Status.OK)
			.type(MediaType.APPLICATION_JSON)
			.entity(JSONUtils.toJSONObject(tenant.getTenantProperties()).toJSONString())
			.build();
	}


	/**
	 * Updates the tenant properties by its tenant identifier (tid).
	 *
	 * @param authzHeader The Authorization header value with the
	 *                    master access token as a Bearer token.
	 * @param tidString   The tenant identifier (tid). Must not be
	 *                    {@code null} or empty string.
	 * @param jsonString  The properties JSON object string.
	 *
	 * @return The appropriate HTTP response based on the update
	 *         results.
	 */
	@Path("/{tid}/props")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateTenantProperties(@HeaderParam("Authorization") final String authzHeader,
					       @PathParam("tid") final String tidString,
					       final String jsonString) {

		// Validate master access token
		accessTokenValidator.validateBearerAccessToken(authzHeader);
		assert authzHeader != null;

		TID tenantID = new TID(tidString);

		Properties props;
		try {
			// The body is parsed before the lookup, so a malformed body gives 400 even for an
			// unknown tid.
			props = JSONUtils.parseProperties(JSONObjectUtils.parse(jsonString));
		} catch (ParseException e) {
			return toResponse(e);
		}

		Tenant tenant = tenantRegistry.getTenant(tenantID);

		if (tenant == null) {

			return Response
				.status(Response.Status.NOT_FOUND)
				.build();
		}

		try {
			// Tenants are rebuilt rather than mutated; enabled state and metadata are carried over
			// and only the properties are replaced.
			tenant = new Tenant(tenant.isEnabled(), tenantID, props, tenant.getMetadata());

		} catch (IllegalArgumentException e) {

			return toResponse(e);
		}

		try {
			// A false result means the tenant vanished between the lookup and the replace,
			// reported as 404.
			if (! tenantRegistry.replace(tenant)) {

				// Concurrent modification of tenants
				return Response
					.status(Response.Status.NOT_FOUND)
					.build();
			}

		} catch (IssuerConflictException e) {

			// Changed properties can clash with another tenant's issuer, which the tenant
			// exception maps to its own status.
			return toResponse(e);
		}

		return Response
			.status(Response.Status.NO_CONTENT)
			.build();
	}


	/**
	 * Retrieves the tenant metadata by the tenant identifier (tid).
	 *
	 * @param authzHeader The Authorization header value with the
	 *                    master access token as a Bearer token.
	 * @param tidString   The tenant identifier (tid). Must not be
	 *                    {@code null} or empty.
	 *
	 * @return The appropriate HTTP response.
	 */
	@Path("/{tid}/metadata")
	@GET
	public Response getTenantMetadata(@HeaderParam("Authorization") final String authzHeader,
					  @PathParam("tid") final String tidString) {

		// Validate master access token
		accessTokenValidator.validateBearerAccessToken(authzHeader);
		assert authzHeader != null;

		TID tenantID = new TID(tidString);

		Tenant tenant = tenantRegistry.getTenant(tenantID);

		if (tenant == null) {

			return Response
				.status(Response.Status.NOT_FOUND)
				.build();
		}

		JSONObject metadata = tenant.getMetadata();

		String json;
		// Absent metadata is returned as an empty JSON object rather than 404, since the tenant
		// exists.
		if (metadata != null) {
			json = metadata.toJSONString();
		} else {
			json = "{}";
		}

		return Response
			.status(Response.Status.OK)
			.type(MediaType.APPLICATION_JSON)
			.entity(json)
			.build();
	}


	/**
	 * Updates the tenant metadata by the tenant identifier.
	 *
	 * @param authzHeader The Authorization header value with the
	 *                    master access token as a Bearer token.
	 * @param tidString   The tenant identifier (tid). Must not be
	 *                    {@code null} or empty.
	 * @param jsonString  The metadata JSON object string.
	 *
	 * @return The appropriate HTTP response based on the update
	 *         results.
	 */
	@Path("/{tid}/metadata")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateTenantMetadata(@HeaderParam("Authorization") final String authzHeader,
					     @PathParam("tid") final String tidString,
					     final String jsonString) {

		// Validate master access token
		accessTokenValidator.validateBearerAccessToken(authzHeader);
		assert authzHeader != null;

		TID tenantID = new TID(tidString);

		JSONObject metadata;
		try {
			metadata = JSONObjectUtils.parse(jsonString);
		} catch (ParseException e) {
			return toResponse(e);
		}

		Tenant tenant = tenantRegistry.getTenant(tenantID);

		if (tenant == null) {

			return Response
				.status(Response.Status.NOT_FOUND)
				.build();
		}

		try {
			// Only the metadata changes; enabled state and properties are kept from the current
			// tenant.
			tenant = new Tenant(tenant.isEnabled(), tenantID, tenant.getTenantProperties(), metadata);

		} catch (IllegalArgumentException e) {

			return toResponse(e);
		}

		try {
			if (!tenantRegistry.replace(tenant)) {

				// Concurrent modification of tenants
				return Response
					.status(Response.Status.NOT_FOUND)
					.build();
			}

		} catch (IssuerConflictException e) {

			return toResponse(e);
		}

		return Response
			.status(Response.Status.NO_CONTENT)
			.build();
	}


	/**
	 * Checks whether the tenant identified by the tenant identifier
	 * (tid) is enabled.
	 *
	 * @param authzHeader The Authorization header value with the
	 *                    master access token as a Bearer token.
	 * @param tidString   The tenant identifier (tid). Must not be
	 *                    {@code null} or empty.
	 *
	 * @return The appropriate HTTP response.
	 */
	@Path("/{tid}/enabled")
	@GET
	public Response isEnabled(@HeaderParam("Authorization") final String authzHeader,
				  @PathParam("tid") final String tidString) {

		// Validate master access token
		accessTokenValidator.validateBearerAccessToken(authzHeader);
		assert authzHeader != null;

		TID tenantID = new TID(tidString);

		Tenant tenant = tenantRegistry.getTenant(tenantID);

		if (tenant == null) {

			return Response
				.status(Response.Status.NOT_FOUND)
				.build();
		}

		return Response
			.status(Response.Status.OK)
			.type(MediaType.TEXT_PLAIN)
			.entity(tenant.isEnabled())
			.build();
	}


	/**
	 * Enables or disables the tenant identified by the tenant
	 * identifier (tid).
	 *
	 * @param authzHeader The Authorization header value with the
	 *                    master access token as a Bearer token.
	 * @param tidString   The tenant identifier (tid). Must not be
	 *                    {@code null} or empty.
	 * @param boolString  The enabled boolean in string format.
	 *
	 * @return The appropriate HTTP response based on the update
	 *         results.
	 */
	@Path("/{tid}/enabled")
	@PUT
	@Consumes(MediaType.TEXT_PLAIN)
	public Response setEnabled(@HeaderParam("Authorization") final String authzHeader,
				   @PathParam("tid") final String tidString,
				   final String boolString) {

		// Validate master access token
		accessTokenValidator.validateBearerAccessToken(authzHeader);
		assert authzHeader != null;

		TID tenantID = new TID(tidString);

		// Anything other than a case-insensitive "true", after trimming, disables the tenant; for
		// example "yes" gives false. A missing body fails before the lookup.
		boolean enabled = Boolean.parseBoolean(boolString.trim());

		Tenant tenant = tenantRegistry.getTenant(tenantID);

		if (tenant == null) {

			return Response
				.status(Response.Status.NOT_FOUND)
				.build();
		}

		try {
			// Only the enabled flag changes; properties and metadata are kept.
			tenant = new Tenant(enabled, tenantID, tenant.getTenantProperties(), tenant.getMetadata());

		} catch (IllegalArgumentException e) {

			return toResponse(e);
		}

		try {
			if (! tenantRegistry.replace(tenant)) {

				// Concurrent modification of tenants
				return Response
					.status(Response.Status.NOT_FOUND)
					.build();
			}

		} catch (IssuerConflictException e) {

			return toResponse(e);
		}

		return Response
			.status(Response.Status.NO_CONTENT)
			.build();
	}


	/**
	 * Deletes a tenant identified by its tenant identifier (tid).
	 *
	 * @param authzHeader The Authorization header value with the
	 *                    master access token as a Bearer token.
	 * @param tidString   The tenant identifier (tid). Must not be
	 *                    {@code null} or empty.
	 *
	 * @return The appropriate HTTP response.
	 */
	@Path("/{tid}")
	@DELETE
	public Response deleteTenant(@HeaderParam("Authorization") final String authzHeader,
				     @PathParam("tid") final String tidString) {

		// Validate master access token
		accessTokenValidator.validateBearerAccessToken(authzHeader);
		assert authzHeader != null;

		TID tenantID = new TID(tidString);

		// Removal and existence check are one step, so deleting an absent or already deleted
		// tenant gives 404.
		Tenant tenant = tenantRegistry.remove(tenantID);

		if (tenant == null) {
			return Response
				.status(Response.Status.NOT_FOUND)
				.build();
		}

		return Response
			.status(Response.Status.NO_CONTENT)
			.build();
	}
}
