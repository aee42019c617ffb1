package com.nimbusds.tenants.manager;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.tenants.manager.utils.JSONUtils;

import java.net.URI;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONAware;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Tenant: an issuer with its identifier, enabled state, configuration
 * properties and optional metadata. The issuer is set by the
 * {@code op.issuer} property, the issuer aliases by the
 * {@code op.issuerAliases} property.
 *
 * <p>JSON object representation:
 *
 * <pre>
 * {
 *   "tid"      : "...",
 *   "enabled"  : true,
 *   "props"    : { "op.issuer" : "https://...", ... },
 *   "metadata" : { ... }
 * }
 * </pre>
 */
@ThreadSafe
public final class Tenant implements TenantContext, JSONAware {


	/**
	 * The name of the issuer property.
	 */
	public static final String ISSUER_PROPERTY_NAME = "op.issuer";


	/**
	 * Enabled flag.
	 */
	private final boolean enabled;


	/**
	 * The tenant ID, {@code null} for a single-tenant deployment.
	 */
	private final @Nullable TID tid;


	/**
	 * The configuration properties.
	 */
	private final Properties props;


	/**
	 * The metadata, {@code null} if none.
	 */
	private final @Nullable JSONObject metadata;


	/**
	 * The issuer, the main one or an alias.
	 */
	private final Issuer issuer;


	/**
	 * The issuer aliases.
	 */
	private final IssuerAliases issuerAliases;


	/**
	 * The attributes.
	 */
	private final Map<String,Object> attributes = new ConcurrentHashMap<>();


	/**
	 * Creates the tenant of a single-tenant deployment.
	 *
	 * @param props The configuration properties. Must specify the
	 *              issuer.
	 *
	 * @throws IllegalArgumentException If the issuer is missing or
	 *                                  invalid.
	 */
	public Tenant(final Properties props) {
		// A single-tenant deployment: always enabled, with no tenant ID and no metadata.
		this(true, null, props, null);
	}


	/**
	 * Creates a tenant.
	 *
	 * @param enabled  {@code true} if the tenant is enabled.
	 * @param tid      The tenant ID, {@code null} for a single-tenant
	 *                 deployment.
	 * @param props    The configuration properties. Must specify the
	 *                 issuer.
	 * @param metadata The metadata, {@code null} if none.
	 *
	 * @throws IllegalArgumentException If the issuer is missing or
	 *                                  invalid.
	 */
	public Tenant(final boolean enabled,
		      final @Nullable TID tid,
		      final Properties props,
		      final @Nullable JSONObject metadata) {

		// parseIssuer runs before any field is set, so a missing or invalid issuer throws before
		// the tenant exists.
		this(enabled, tid, props, metadata, parseIssuer(props));
	}


	/**
	 * Creates a tenant with the specified issuer.
	 */
	private Tenant(final boolean enabled,
		       final @Nullable TID tid,
		       final Properties props,
		       final @Nullable JSONObject metadata,
		       final Issuer issuer) {

		this.enabled = enabled;
		this.tid = tid;
		// The properties are held by reference, not copied.
		this.props = props;
		this.metadata = metadata;
		this.issuer = issuer;
		// Aliases are parsed once per construction. Later changes to op.issuerAliases in the
		// properties don't update them.
		issuerAliases = IssuerAliases.parse(props.getProperty(IssuerAliases.PROPERTY_NAME));
	}


	/**
	 * Parses the issuer from the specified properties.
	 */
	private static Issuer parseIssuer(final Properties props) {

		String value = props.getProperty(ISSUER_PROPERTY_NAME);

		// A blank value counts as missing.
		if (value == null || value.isBlank()) {
			throw new IllegalArgumentException("Missing " + ISSUER_PROPERTY_NAME + " property");
		}

		URI uri;
		try {
			// The value is trimmed before parsing. The stored issuer is the trimmed URI string.
			uri = new URI(value.trim());
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid " + ISSUER_PROPERTY_NAME + " property: " + e.getMessage());
		}

		// For example, a path-only value such as "/op" is rejected as not absolute. So is any
		// value carrying "?x=1" or "#y".
		if (! uri.isAbsolute() || uri.getQuery() != null || uri.getFragment() != null) {
			throw new IllegalArgumentException("Invalid " + ISSUER_PROPERTY_NAME + " property: Must be an absolute URI without query or fragment");
		}

		return new Issuer(uri.toString());
	}


	/**
	 * Returns a copy of the specified tenant that has the specified issuer
	 * alias as its issuer.
	 *
	 * @param tenant The tenant.
	 * @param alias  The issuer alias.
	 *
	 * @return The tenant with the issuer alias.
	 */
	public static Tenant switchToIssuerAlias(final Tenant tenant, final Issuer alias) {

		// This skips parseIssuer, so the alias isn't checked as a URI here. Properties and
		// metadata are shared, but the copy starts with an empty attribute map.
		return new Tenant(tenant.enabled, tenant.tid, tenant.props, tenant.metadata, alias);
	}


	@Override
	public boolean isSingleTenantDeployment() {
		return tid == null;
	}


	@Override
	public boolean isMultiTenantDeployment() {
		return tid != null;
	}


	@Override
	public Issuer getIssuer() {
		return issuer;
	}


	@Override
	public IssuerAliases getIssuerAliases() {
		return issuerAliases;
	}


	@Override
	public @Nullable TID getTenantID() {
		return tid;
	}


	@Override
	public boolean isEnabled() {
		return enabled;
	}


	@Override
	public Properties getTenantProperties() {
		return props;
	}


	/**
	 * Returns the metadata.
	 *
	 * @return The metadata, {@code null} if none.
	 */
	public @Nullable JSONObject getMetadata() {
		return metadata;
	}


	@Override
	public <T> T getAttribute(final String key, final Class<T> type) {
		Object value = attributes.get(key);
		// Returns null, not an exception, when the key is absent or the value has another type.
		return type.isInstance(value) ? type.cast(value) : null;
	}


	@Override
	public Set<String> getAttributeNames() {
		// Live key view of the concurrent map.
		return attributes.keySet();
	}


	@Override
	public void setAttribute(final String key, final Object value) {
		// ConcurrentHashMap rejects null values, so null means removal. A null key still throws
		// NullPointerException.
		if (value != null) {
			attributes.put(key, value);
		} else {
			attributes.remove(key);
		}
	}


	/**
	 * Returns a JSON object representation of this tenant.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {

		JSONObject o = new JSONObject();
		// The issuer itself isn't written; parsing recovers it from op.issuer. An alias-switched
		// tenant therefore serialises with its main issuer. tid and metadata are omitted when
		// null.
		if (tid != null) {
			o.put("tid", tid.getValue());
		}
		o.put("enabled", enabled);
		o.put("props", JSONUtils.toJSONObject(props));
		if (metadata != null) {
			o.put("metadata", metadata);
		}
		return o;
	}


	@Override
	public String toJSONString() {
		return toJSONObject().toJSONString();
	}


	/**
	 * Parses a tenant of a multi-tenant deployment from the specified
	 * JSON object string.
	 *
	 * @param json The JSON object string.
	 *
	 * @return The tenant.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static Tenant parseForMultiTenantDeployment(final String json)
		throws ParseException {

		return parseForMultiTenantDeployment(JSONObjectUtils.parse(json));
	}


	/**
	 * Parses a tenant of a multi-tenant deployment from the specified
	 * JSON object. The {@code enabled} member defaults to {@code true}.
	 *
	 * @param jsonObject The JSON object.
	 *
	 * @return The tenant.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static Tenant parseForMultiTenantDeployment(final JSONObject jsonObject)
		throws ParseException {

		TID tid;
		try {
			// A blank tid fails the TID check and is reported as a ParseException.
			tid = new TID(JSONObjectUtils.getString(jsonObject, "tid"));
		} catch (IllegalArgumentException e) {
			throw new ParseException("Invalid tid: " + e.getMessage(), e);
		}

		// A missing "enabled" member means enabled.
		boolean enabled = JSONObjectUtils.getBoolean(jsonObject, "enabled", true);

		Properties props = JSONUtils.parseProperties(JSONObjectUtils.getJSONObject(jsonObject, "props"));

		// Metadata is optional and null when absent.
		JSONObject metadata = JSONObjectUtils.getJSONObject(jsonObject, "metadata", null);

		try {
			return new Tenant(enabled, tid, props, metadata);
		} catch (IllegalArgumentException e) {
			// A missing or invalid op.issuer in props surfaces as a ParseException.
			throw new ParseException(e.getMessage(), e);
		}
	}
}
