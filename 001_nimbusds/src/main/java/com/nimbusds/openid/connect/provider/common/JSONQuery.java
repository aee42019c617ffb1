package com.nimbusds.openid.connect.provider.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.oauth2.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import net.minidev.json.JSONObject;
import net.thisptr.jackson.jq.BuiltinFunctionLoader;
import net.thisptr.jackson.jq.JsonQuery;
import net.thisptr.jackson.jq.Scope;
import net.thisptr.jackson.jq.Versions;
import net.thisptr.jackson.jq.exception.JsonQueryException;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * JSON query that filters / extracts elements from a JSON subject. Uses
 * <a href="https://stedolan.github.io/jq/manual/">jq</a> like JSON query 
 * expressions, interpreted by the
 * <a href="https://github.com/eiiches/jackson-jq">jackson-jq</a> library.
 *
 * <p>Example filter queries:
 *
 * <ul>
 *     <li>{@code .actor.name == "John Doe"}
 *     <li>{@code .actor.username == "jdoe"}
 *     <li>{@code (.actor.age | tonumber) > 20}
 * </ul>
 *
 * <p>Example extraction queries:
 *
 * <ul>
 *     <li>{@code .actor["name"]}
 *     <li>{@code .actor.mail.value}
 *     <li>{@code .[0].country}
 * </ul>
 */
public final class JSONQuery {
	
	
	/**
	 * The object mapper for processing JSON subjects.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();
	
	
	/**
	 * The JSON query, {@code null} if not specified.
	 */
	private final JsonQuery jsonQuery;
	
	
	/**
	 * The root scope, {@code null} if no JSON query is specified.
	 */
	private final Scope rootScope;
	
	
	/**
	 * Creates a new JSON query from the specified string.
	 * 
	 * <p><strong>Note:</strong> The initialisation loads the built-in
	 * functions and compiles the query. Therefore make sure the JSON
	 * query is instantiated only once per specified string.
	 *
	 * @param jq The JSON query string or path expression. {@code null}
	 *           if not specified (and filtering is disabled). 
	 *
	 * @throws JsonQueryException On a JSONQuery init exception.
	 */
	public JSONQuery(final @Nullable String jq)
		throws JsonQueryException {
		
		// No JSON query specified?
		if (StringUtils.isBlank(jq)) {
			// A blank query disables the instance: applyInternal returns null, so matches gives
			// false and the extract methods give null.
			jsonQuery = null;
			rootScope = null;
			return;
		}
		
		// Initialise built-in functions
		this.rootScope = Scope.newEmptyScope();
		// Built-in functions must be loaded into the scope before any query is applied, or calls
		// such as tonumber fail to resolve.
		BuiltinFunctionLoader.getInstance().loadFunctions(Versions.JQ_1_6, rootScope);
		
		// Compiling is costly, so one instance should be reused for the same query string.
		this.jsonQuery = JsonQuery.compile(jq, Versions.JQ_1_6);
	}
	
	
	/**
	 * Returns the directly accessible JSON query.
	 *
	 * @return The JSON query, {@code null} if none is specified.
	 */
	public @Nullable JsonQuery getJSONQuery() {
		return jsonQuery;
	}
	
	
	/**
	 * Tests if this JSON query matches (returns true for) the specified
	 * JSON object subject.
	 *
	 * @param jsonObject The JSON object subject. Must not be
	 *                   {@code null}.
	 *
	 * @return {@code true} if the JSON query matches (returns true),
	 *         else {@code false}.
	 *
	 * @throws JsonProcessingException On a JSON processing exception.
	 */
	public boolean matches(final JSONObject jsonObject)
		throws JsonProcessingException {
		return matches(jsonObject.toJSONString());
	}
	
	
	/**
	 * Tests if this JSON query matches (returns true for) the specified
	 * JSON string subject.
	 *
	 * @param json The JSON string subject. Must not be {@code null}.
	 *
	 * @return {@code true} if the JSON query matches (returns true),
	 *         else {@code false}.
	 *
	 * @throws JsonProcessingException On a JSON processing exception.
	 */
	public boolean matches(final String json)
		throws JsonProcessingException {
		return matches(() -> json);
	}
	
	
	/**
	 * Tests if this JSON query matches (returns true for) the specified
	 * JSON string subject.
	 *
	 * @param jsonSupplier The JSON string subject supplier, must
	 *                     supply a value once. Must not be
	 *                     {@code null}.
	 *
	 * @return {@code true} if the JSON query matches (returns true),
	 *         else {@code false}.
	 *
	 * @throws JsonProcessingException On a JSON processing exception.
	 */
	public boolean matches(final Supplier<String> jsonSupplier)
		throws JsonProcessingException {
		
		List<JsonNode> out = applyInternal(jsonSupplier);
		
		// A query yielding zero or several results is treated as no match, never as true.
		if (out == null || out.size() != 1) {
			return false;
		}
		
		JsonNode supplied = out.get(0);
		
		// Only a literal JSON boolean counts; truthy values such as 1 or "true" give false.
		if ( ! supplied.isBoolean()) {
			return false;
		}
		
		return supplied.booleanValue();
	}
	
	
	/**
	 * Extracts a text value from the specified JSON object subject.
	 *
	 * @param jsonObject The JSON object subject. Must not be
	 *                   {@code null}.
	 *
	 * @return The text value, {@code null} if extraction has failed.
	 *
	 * @throws JsonProcessingException On a JSON processing exception.
	 */
	public @Nullable String getString(final JSONObject jsonObject)
		throws JsonProcessingException {
		return getString(jsonObject.toJSONString());
	}
	
	
	/**
	 * Extracts a text value from the specified JSON string subject.
	 *
	 * @param json The JSON string subject. Must not be {@code null}.
	 *
	 * @return The text value, {@code null} if extraction has failed.
	 *
	 * @throws JsonProcessingException On a JSON processing exception.
	 */
	public @Nullable String getString(final String json)
		throws JsonProcessingException {
		return getString(() -> json);
	}
	
	
	/**
	 * Extracts a text value from the specified JSON string subject.
	 *
	 * @param jsonSupplier The JSON string subject supplier, must
	 *                     supply a value once. Must not be
	 *                     {@code null}.
	 *
	 * @return The text value, {@code null} if extraction has failed.
	 *
	 * @throws JsonProcessingException On a JSON processing exception.
	 */
	public @Nullable String getString(final Supplier<String> jsonSupplier)
		throws JsonProcessingException {
		
		List<JsonNode> out = applyInternal(jsonSupplier);
		
		if (out == null || out.size() != 1) {
			return null;
		}
		
		JsonNode supplied = out.get(0);
		
		// asText(null) gives null for objects and arrays, so only scalar results yield text, e.g.
		// 42 gives "42".
		return supplied.asText(null);
	}
	
	
	/**
	 * Extracts a text list value from the specified JSON object 
	 * subject.
	 *
	 * @param jsonObject The JSON object subject. Must not be
	 *                   {@code null}.
	 *
	 * @return The text list value, {@code null} if extraction has 
	 *         failed.
	 *
	 * @throws JsonProcessingException On a JSON processing exception.
	 */
	public @Nullable List<String> getStringList(final JSONObject jsonObject)
		throws JsonProcessingException {
		return getStringList(jsonObject.toJSONString());
	}
	
	
	/**
	 * Extracts a text list value from the specified JSON string 
	 * subject.
	 *
	 * @param json The JSON string subject. Must not be {@code null}.
	 *
	 * @return The text list value, {@code null} if extraction has 
	 *         failed.
	 *
	 * @throws JsonProcessingException On a JSON processing exception.
	 */
	public @Nullable List<String> getStringList(final String json)
		throws JsonProcessingException {
		return getStringList(() -> json);
	}
	
	
	/**
	 * Extracts a text list value from the specified JSON string 
	 * subject.
	 *
	 * @param jsonSupplier The JSON string subject supplier, must
	 *                     supply a value once. Must not be
	 *                     {@code null}.
	 *
	 * @return The text list value, {@code null} if extraction has 
	 *         failed.
	 *
	 * @throws JsonProcessingException On a JSON processing exception.
	 */
	public @Nullable List<String> getStringList(final Supplier<String> jsonSupplier)
		throws JsonProcessingException {
	
		List<JsonNode> out = applyInternal(jsonSupplier);
		
		if (out == null || out.size() != 1) {
			return null;
		}
		
		// A single non-array result, such as a plain string, gives null rather than a one-element
		// list.
		if ( ! out.get(0).isArray()) {
			return null;
		}
		
		List<String> stringList = new ArrayList<>();
		
		Iterator<JsonNode> elements = out.get(0).elements();
		
		while (elements.hasNext()) {
			// Non-scalar elements become null entries, so the list may hold nulls.
			stringList.add(elements.next().asText(null));
		}
		
		return stringList;
	}
	
	
	/**
	 * Applies the JSON query to a JSON subject string.
	 *
	 * @param jsonSupplier The JSON string subject supplier, must
	 *                     supply a value once. Must not be
	 *                     {@code null}.
	 *
	 * @return The json query result, {@code null} if no JSON query
	 *         is specified.
	 *
	 * @throws JsonProcessingException On a JSON processing exception.
	 */
	private List<JsonNode> applyInternal(final Supplier<String> jsonSupplier)
		throws JsonProcessingException {
		
		if (jsonQuery == null) {
			return null;
		}
		
		// The supplier is called exactly once, and only when a query is set, so costly
		// serialisation is skipped when filtering is disabled.
		JsonNode in = MAPPER.readTree(jsonSupplier.get());
		
		List<JsonNode> out = new ArrayList<>();
		
		// Each result the query emits is appended in order.
		jsonQuery.apply(rootScope, in, out::add);
		
		return out;
	}
	
	
	@Override
	public String toString() {
		// "none" marks a disabled query.
		return jsonQuery != null ? jsonQuery.toString() : "none";
	}
}
