/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.federation.policy;


import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import net.minidev.json.parser.JSONParser;

import com.nimbusds.openid.connect.sdk.federation.policy.language.PolicyViolationException;


/**
 * The metadata policy for one entity type (OpenID Federation 1.0
 * section 6.1): for each metadata parameter a set of the standard
 * operators {@code value}, {@code add}, {@code default},
 * {@code one_of}, {@code subset_of}, {@code superset_of} and
 * {@code essential}. Operators not known are ignored. A parameter
 * whose value is a space-separated string, such as {@code scope}, is
 * treated as a list by {@code add}, {@code subset_of} and
 * {@code superset_of}.
 */
public class MetadataPolicy {


	private static final String VALUE = "value";
	private static final String ADD = "add";
	private static final String DEFAULT = "default";
	private static final String ONE_OF = "one_of";
	private static final String SUBSET_OF = "subset_of";
	private static final String SUPERSET_OF = "superset_of";
	private static final String ESSENTIAL = "essential";


	/**
	 * The operators in the order of application.
	 */
	private static final List<String> OPERATORS = List.of(VALUE, ADD, DEFAULT, ONE_OF, SUBSET_OF, SUPERSET_OF, ESSENTIAL);


	/**
	 * Parameter name to operator name to operator value.
	 */
	private final Map<String, Map<String,Object>> entries = new LinkedHashMap<>();


	private MetadataPolicy() {
	}


	/**
	 * Parses a metadata policy from the specified JSON object.
	 *
	 * @param o The JSON object. Must not be {@code null}.
	 *
	 * @return The metadata policy.
	 *
	 * @throws PolicyViolationException If the policy is invalid.
	 */
	public static MetadataPolicy parse(final JSONObject o)
		throws PolicyViolationException {

		MetadataPolicy policy = new MetadataPolicy();

		for (Map.Entry<String,Object> en: o.entrySet()) {

			if (! (en.getValue() instanceof Map)) {
				throw new PolicyViolationException("The policy for " + en.getKey() + " must be a JSON object");
			}

			Map<String,Object> ops = new LinkedHashMap<>();

			for (Map.Entry<?,?> op: ((Map<?,?>) en.getValue()).entrySet()) {

				String name = (String) op.getKey();
				Object v = op.getValue();

				switch (name) {
					case VALUE:
						break;
					case DEFAULT:
						if (v == null) {
							throw new PolicyViolationException("The default for " + en.getKey() + " must not be null");
						}
						break;
					case ADD:
						if (! (v instanceof List)) {
							v = new ArrayList<>(List.of(v));
						}
						break;
					case ONE_OF:
					case SUBSET_OF:
					case SUPERSET_OF:
						if (! (v instanceof List)) {
							throw new PolicyViolationException("The " + name + " for " + en.getKey() + " must be a JSON array");
						}
						break;
					case ESSENTIAL:
						if (! (v instanceof Boolean)) {
							throw new PolicyViolationException("The essential for " + en.getKey() + " must be a boolean");
						}
						break;
					default:
						continue; // not known, ignored
				}

				ops.put(name, v);
			}

			checkOperators(en.getKey(), ops);
			policy.entries.put(en.getKey(), ops);
		}

		return policy;
	}


	/**
	 * Combines the specified policies, from the trust anchor's down to
	 * that of the leaf's immediate superior (section 6.1.4.1).
	 *
	 * @param policies The policies, {@code null} items are skipped.
	 *                 Must not be {@code null}.
	 *
	 * @return The combined policy.
	 *
	 * @throws PolicyViolationException If the policies can't be
	 *                                  combined.
	 */
	public static MetadataPolicy combine(final List<MetadataPolicy> policies)
		throws PolicyViolationException {

		MetadataPolicy combined = new MetadataPolicy();

		for (MetadataPolicy policy: policies) {

			if (policy == null) {
				continue;
			}

			for (Map.Entry<String, Map<String,Object>> en: policy.entries.entrySet()) {

				String param = en.getKey();
				Map<String,Object> ops = combined.entries.computeIfAbsent(param, k -> new LinkedHashMap<>());

				for (Map.Entry<String,Object> op: en.getValue().entrySet()) {

					String name = op.getKey();
					Object v = op.getValue();

					if (! ops.containsKey(name)) {
						ops.put(name, v);
						continue;
					}

					Object current = ops.get(name);

					switch (name) {
						case VALUE:
						case DEFAULT:
							if (! jsonEquals(current, v)) {
								throw new PolicyViolationException("Conflicting " + name + " for " + param + ": " +
									JSONValue.toJSONString(current) + " and " + JSONValue.toJSONString(v));
							}
							break;
						case ADD:
						case SUPERSET_OF:
							ops.put(name, union((List<?>) current, (List<?>) v));
							break;
						case ONE_OF:
							List<Object> oneOf = intersection((List<?>) current, (List<?>) v);
							if (oneOf.isEmpty()) {
								throw new PolicyViolationException("The one_of for " + param + " has no values in common");
							}
							ops.put(name, oneOf);
							break;
						case SUBSET_OF:
							ops.put(name, intersection((List<?>) current, (List<?>) v));
							break;
						case ESSENTIAL:
							ops.put(name, (Boolean) current || (Boolean) v);
							break;
						default:
							break;
					}
				}

				checkOperators(param, ops);
			}
		}

		return combined;
	}


	/**
	 * Checks that the operators for one parameter can stand together.
	 */
	private static void checkOperators(final String param, final Map<String,Object> ops)
		throws PolicyViolationException {

		boolean essential = Boolean.TRUE.equals(ops.get(ESSENTIAL));
		List<?> add = (List<?>) ops.get(ADD);
		List<?> oneOf = (List<?>) ops.get(ONE_OF);
		List<?> subsetOf = (List<?>) ops.get(SUBSET_OF);
		List<?> supersetOf = (List<?>) ops.get(SUPERSET_OF);

		if (ops.containsKey(VALUE)) {

			Object value = ops.get(VALUE);

			if (value == null) {
				if (essential) {
					throw new PolicyViolationException("The value for " + param + " is null but essential is true");
				}
				if (add != null) {
					throw new PolicyViolationException("The value for " + param + " is null but add is set");
				}
				return;
			}

			List<Object> values = toList(value);

			if (add != null && ! containsAll(values, add)) {
				throw new PolicyViolationException("The add values for " + param + " are not in its value");
			}
			if (oneOf != null && ! contains(oneOf, value)) {
				throw new PolicyViolationException("The value for " + param + " is not one of " + JSONValue.toJSONString(oneOf));
			}
			if (subsetOf != null && ! containsAll(subsetOf, values)) {
				throw new PolicyViolationException("The value for " + param + " is not a subset of " + JSONValue.toJSONString(subsetOf));
			}
			if (supersetOf != null && ! containsAll(values, supersetOf)) {
				throw new PolicyViolationException("The value for " + param + " is not a superset of " + JSONValue.toJSONString(supersetOf));
			}
			return;
		}

		if (oneOf != null && (add != null || subsetOf != null || supersetOf != null)) {
			throw new PolicyViolationException("The one_of for " + param + " can't be combined with add, subset_of or superset_of");
		}

		if (add != null && subsetOf != null && ! containsAll(subsetOf, add)) {
			throw new PolicyViolationException("The add values for " + param + " are not a subset of " + JSONValue.toJSONString(subsetOf));
		}

		if (subsetOf != null && supersetOf != null && ! containsAll(subsetOf, supersetOf)) {
			throw new PolicyViolationException("The superset_of for " + param + " is not a subset of its subset_of");
		}
	}


	/**
	 * Applies this policy to the specified metadata (section 6.1.4.2).
	 *
	 * @param metadata The metadata JSON object, {@code null} for none.
	 *
	 * @return The resulting metadata, a new JSON object.
	 *
	 * @throws PolicyViolationException If the metadata doesn't satisfy
	 *                                  the policy.
	 */
	public JSONObject apply(final JSONObject metadata)
		throws PolicyViolationException {

		JSONObject out = metadata != null ? copy(metadata) : new JSONObject();

		for (Map.Entry<String, Map<String,Object>> en: entries.entrySet()) {

			String param = en.getKey();
			Map<String,Object> ops = en.getValue();
			boolean essential = Boolean.TRUE.equals(ops.get(ESSENTIAL));

			if (ops.containsKey(VALUE)) {
				if (ops.get(VALUE) == null) {
					out.remove(param);
				} else {
					out.put(param, copyValue(ops.get(VALUE)));
				}
			} else {
				Object current = out.get(param);
				boolean spaceSeparated = current instanceof String &&
					(ops.containsKey(ADD) || ops.containsKey(SUBSET_OF) || ops.containsKey(SUPERSET_OF));

				if (spaceSeparated) {
					current = new ArrayList<Object>(Arrays.asList(((String) current).trim().split("\\s+")));
				}

				if (ops.containsKey(ADD)) {
					current = union(current != null ? toList(current) : List.of(), (List<?>) ops.get(ADD));
				}

				if (current == null && ops.containsKey(DEFAULT)) {
					current = copyValue(ops.get(DEFAULT));
				}

				if (current != null && ops.containsKey(ONE_OF) && ! contains((List<?>) ops.get(ONE_OF), current)) {
					throw new PolicyViolationException("The " + param + " value " + JSONValue.toJSONString(current) +
						" is not one of " + JSONValue.toJSONString(ops.get(ONE_OF)));
				}

				if (current != null && ops.containsKey(SUBSET_OF)) {
					current = intersection(toList(current), (List<?>) ops.get(SUBSET_OF));
				}

				if (current != null && ops.containsKey(SUPERSET_OF) && ! containsAll(toList(current), (List<?>) ops.get(SUPERSET_OF))) {
					throw new PolicyViolationException("The " + param + " values " + JSONValue.toJSONString(current) +
						" are not a superset of " + JSONValue.toJSONString(ops.get(SUPERSET_OF)));
				}

				if (current == null) {
					out.remove(param);
				} else if (spaceSeparated) {
					out.put(param, String.join(" ", toList(current).stream().map(String::valueOf).toArray(String[]::new)));
				} else {
					out.put(param, current);
				}
			}

			if (essential && out.get(param) == null) {
				throw new PolicyViolationException("Missing essential metadata parameter: " + param);
			}
		}

		return out;
	}


	/**
	 * Returns the JSON object of this policy.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {

		JSONObject o = new JSONObject();

		for (Map.Entry<String, Map<String,Object>> en: entries.entrySet()) {

			JSONObject ops = new JSONObject();

			for (String name: OPERATORS) {
				if (en.getValue().containsKey(name)) {
					ops.put(name, copyValue(en.getValue().get(name)));
				}
			}

			o.put(en.getKey(), ops);
		}

		return o;
	}


	/**
	 * Returns the JSON object string of this policy.
	 *
	 * @return The JSON string.
	 */
	public String toJSONString() {
		return toJSONObject().toJSONString();
	}


	private static JSONObject copy(final JSONObject o) {
		return (JSONObject) copyValue(o);
	}


	private static Object copyValue(final Object v) {

		if (! (v instanceof Map) && ! (v instanceof List)) {
			return v;
		}

		try {
			return new JSONParser(JSONParser.MODE_JSON_SIMPLE).parse(JSONValue.toJSONString(v));
		} catch (net.minidev.json.parser.ParseException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}


	private static List<Object> toList(final Object v) {

		List<Object> list = new JSONArray();

		if (v instanceof List) {
			list.addAll((List<?>) v);
		} else {
			list.add(v);
		}

		return list;
	}


	private static boolean jsonEquals(final Object a, final Object b) {

		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
		}

		if (a instanceof List && b instanceof List) {
			List<?> la = (List<?>) a;
			List<?> lb = (List<?>) b;
			if (la.size() != lb.size()) {
				return false;
			}
			for (int i = 0; i < la.size(); i++) {
				if (! jsonEquals(la.get(i), lb.get(i))) {
					return false;
				}
			}
			return true;
		}

		return a == null ? b == null : a.equals(b);
	}


	private static boolean contains(final List<?> list, final Object v) {

		for (Object item: list) {
			if (jsonEquals(item, v)) {
				return true;
			}
		}

		return false;
	}


	private static boolean containsAll(final List<?> list, final List<?> values) {

		for (Object v: values) {
			if (! contains(list, v)) {
				return false;
			}
		}

		return true;
	}


	private static List<Object> union(final List<?> a, final List<?> b) {

		List<Object> out = new JSONArray();
		out.addAll(a);

		for (Object v: b) {
			if (! contains(out, v)) {
				out.add(v);
			}
		}

		return out;
	}


	private static List<Object> intersection(final List<?> a, final List<?> b) {

		List<Object> out = new JSONArray();

		for (Object v: a) {
			if (contains(b, v) && ! contains(out, v)) {
				out.add(v);
			}
		}

		return out;
	}
}
