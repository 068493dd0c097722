/*
 * Static helpers behind AppCtx path resolution. Paths split on the first dot outside square
 * brackets. A token of the form name[prop = value] selects the first element of collection child
 * name whose prop compares equal to value once value is converted to that prop's type. Query
 * parsing uses commons-lang StringUtils, which returns null or partial strings when a bracket or
 * equals sign is missing.
 */
package io.oblevik.runtime.context;

import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.helper.TypeConverter;
import io.oblevik.runtime.model.value.Property;

import org.apache.commons.lang3.StringUtils;

/**
 * Java helper for AppCtx class
 */
public abstract class AppCtxHelper {

	private static final TypeConverter TYPE_CONVERTER = TypeConverter.getInstance();

	private AppCtxHelper() {
		throw new UnsupportedOperationException("helper class");
	}

	/**
	 * Returns the collection element selected by a query token, e.g. the element of "bar" whose "foo" equals baz
	 * for "bar[foo = baz]", or null if there is no query or no element matches.
	 */
	public static Property get(final Property property, String name) {
		String query = getQuery(name);
		if (query != null) {
			// query present
			String propName = getPropName(name);
			// Only a child that exists and is a collection is searched; otherwise the result is
			// null.
			Property childProp = getIfPresent(property, propName);
			if (childProp != null && childProp.isCollection()) {
				String qPropName = getQueryPropName(query);
				String qValue = getQueryValue(query);
				// query props will be searched, colElem is a collection element
				for (Property colElem : childProp) {
					// find qPropName
					final Property qProp = getIfPresent(colElem, qPropName);
					if (qProp != null && qProp.isValue()) {
						final ValueHolder propValueHolder = qProp.getHolder();
						// The query text is converted to the simple type of the property it is
						// compared with, so the comparison is made between holders of that type.
						final ValueHolder qValueHolder = TYPE_CONVERTER.toHolder(qValue, qProp.getType().getSimpleType());
						if (qValueHolder.compareTo(propValueHolder) == 0) {
							// The first match wins; later elements with an equal value are never
							// inspected.
							return colElem;
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns the first token of the path, e.g. "foo" from "foo.bar"; dots inside [] do not separate tokens
	 */
	public static String getFirstToken(final String path) {
		return path.substring(0, getFirstTokenSeparatorPos(path));
	}

	/**
	 * Returns path without the first token, e.g. "bar" from "foo.bar"
	 */
	public static String skipFirstToken(final String path) {
		int pos = getFirstTokenSeparatorPos(path);
		// When the separator is at or past the last character, the rest is empty. For example,
		// "foo" gives pos 3 with length 3, and "foo." gives pos 3 with length 4.
		return pos + 1 < path.length() ? path.substring(pos + 1) : "";
	}

	/**
	 * Returns the index of the first '.' outside brackets, or the path length when there is none.
	 * For example, "a[x.y].b" returns 6, so the first token is "a[x.y]" and the rest is "b".
	 * Brackets do not nest: the first ']' ends query mode.
	 */
	private static int getFirstTokenSeparatorPos(final String path) {
		boolean atQuery = false;
		int pos = -1;
		int length = path.length();
		while (++pos < length) {
			char actChar = path.charAt(pos);
			if (actChar == '[') {
				atQuery = true;
				continue;
			}
			if (actChar == ']') {
				atQuery = false;
				continue;
			}
			if (actChar == '.' && !atQuery) {break;}
		}
		return pos;
	}

	/**
	 * @return a prop name, e.g. "bar" from "bar[foo = baz]"
	 */
	private static String getPropName(String token) {
		return StringUtils.substringBefore(token, "[");
	}

	/**
	 * @return a query if any is defined, e.g. "foo = bar" etc. from [ foo = bar ] or null if in the given token there is no query
	 */
	private static String getQuery(String token) {
		// Blank queries such as "bar[ ]" count as no query.
		return StringUtils.trimToNull(StringUtils.substringBetween(token, "[", "]"));
	}

	/**
	 * @return query prop name, e.g. "foo" from ["foo = baz"]
	 */
	private static String getQueryPropName(String query) {
		return StringUtils.trim(StringUtils.substringBefore(query, "="));
	}

	/**
	 * @return query value, e.g. "baz" from ["foo = baz"]
	 */
	private static String getQueryValue(String query) {
		return StringUtils.trim(StringUtils.substringAfter(query, "="));
	}

	private static Property getIfPresent(final Property property, String elemName) {
		return property.has(elemName) ? property.get(elemName) : null;
	}


}
