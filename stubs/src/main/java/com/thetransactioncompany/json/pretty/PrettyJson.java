/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.thetransactioncompany.json.pretty;


import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONStyle;
import net.minidev.json.JSONValue;


/**
 * Pretty printer for JSON: each object member on its own line, indented
 * by two spaces per level.
 */
@ThreadSafe
public class PrettyJson {


	/**
	 * Pretty printing style.
	 */
	public enum Style {


		/**
		 * Object members on separate indented lines; arrays whose items
		 * are all scalar values kept on one line.
		 */
		COMPACT
	}


	/**
	 * The style for serialising scalar values and member names: standard
	 * JSON escaping, without escaping "/".
	 */
	private static final JSONStyle SCALAR_STYLE = new JSONStyle(JSONStyle.FLAG_PROTECT_4WEB);


	/**
	 * The indentation unit.
	 */
	private static final String INDENT = "  ";


	/**
	 * The style.
	 */
	private final Style style;


	/**
	 * Creates a new pretty printer.
	 *
	 * @param style The style. Must not be {@code null}.
	 */
	public PrettyJson(final Style style) {

		if (style == null) {
			throw new IllegalArgumentException("The style must not be null");
		}
		this.style = style;
	}


	/**
	 * Formats the specified JSON object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The pretty printed JSON text.
	 */
	public String format(final JSONObject jsonObject) {

		StringBuilder sb = new StringBuilder();
		write(jsonObject, 0, sb);
		return sb.toString();
	}


	/**
	 * Writes a JSON value at the specified nesting level.
	 */
	private void write(final Object value, final int level, final StringBuilder sb) {

		if (value instanceof Map) {

			Map<?, ?> map = (Map<?, ?>) value;

			if (map.isEmpty()) {
				sb.append("{}");
				return;
			}

			sb.append("{\n");
			int i = 0;
			for (Map.Entry<?, ?> en: map.entrySet()) {
				sb.append(INDENT.repeat(level + 1));
				sb.append(JSONValue.toJSONString(String.valueOf(en.getKey()), SCALAR_STYLE));
				sb.append(" : ");
				write(en.getValue(), level + 1, sb);
				sb.append(++i < map.size() ? ",\n" : "\n");
			}
			sb.append(INDENT.repeat(level)).append('}');

		} else if (value instanceof Collection) {

			List<?> list = new ArrayList<>((Collection<?>) value);

			if (list.isEmpty()) {
				sb.append("[]");
				return;
			}

			boolean scalarsOnly = style == Style.COMPACT &&
				list.stream().noneMatch(item -> item instanceof Map || item instanceof Collection);

			if (scalarsOnly) {
				sb.append("[ ");
				for (int i = 0; i < list.size(); i++) {
					if (i > 0) {
						sb.append(", ");
					}
					write(list.get(i), level + 1, sb);
				}
				sb.append(" ]");
				return;
			}

			sb.append("[\n");
			for (int i = 0; i < list.size(); i++) {
				sb.append(INDENT.repeat(level + 1));
				write(list.get(i), level + 1, sb);
				sb.append(i + 1 < list.size() ? ",\n" : "\n");
			}
			sb.append(INDENT.repeat(level)).append(']');

		} else {
			sb.append(JSONValue.toJSONString(value, SCALAR_STYLE));
		}
	}
}
