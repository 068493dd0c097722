/*
 * Base for matchers that treat both value and pattern as separator-delimited lists. matches
 * returns true for the asterisk wildcard before calling doMatches. Subclasses split both strings
 * and normalize each token through the type, so equal values written differently compare equal as
 * strings.
 */
package io.oblevik.runtime.matcher;

import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.types.number.NumberType;
import io.oblevik.runtime.engine.util.EngineUtil;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
public abstract class AbstractSetMatcher extends AbstractMatcher {

	public static final char DEFAULT_SEPARATOR = ',';

	private static final String[] EMPTY_STRING_ARRAY = {};

	@Getter
	protected char separator = DEFAULT_SEPARATOR;

	public AbstractSetMatcher(char separator) {
		this.separator = separator;
	}

	public abstract <T extends ValueHolder> boolean doMatches(String value, String pattern, Type<T> type);

	@Override
	public <T extends ValueHolder> boolean matches(String value, String pattern, Type<T> type) {
		if (isDefaultPattern(pattern)) {
			return true;
		}
		return doMatches(value, pattern, type);
	}

	protected String[] split(String text) {
		// Text that EngineUtil.hasText rejects yields an empty array, so such a value becomes an
		// empty set.
		if (EngineUtil.hasText(text)) {
			return EngineUtil.split(text, separator);
		}
		return EMPTY_STRING_ARRAY;
	}

	protected <T extends ValueHolder> String normalize(String text, Type<T> type) {
		// Numbers are decoded to double and re-rendered, so tokens with the same double value give
		// the same string; number tokens are not trimmed here, other tokens are.
		if (type instanceof NumberType) {
			return type.convert(type.decode(text).getDouble()).getString();
		}
		return type.encode(type.decode(text.trim()));
	}

	/**
	 * Duplicate tokens collapse into one set entry.
	 */
	protected <T extends ValueHolder> Set<String> toNormalizedSet(String value, Type<T> type) {
		String[] tokens = split(value);
		Set<String> set = new HashSet<>();
		for (String e : tokens) {
			set.add(normalize(e, type));
		}
		return set;
	}
}
