/*
 * Matches when every normalized pattern element is among the normalized value tokens, so an empty
 * pattern list matches any value.
 */
package io.oblevik.runtime.matcher;

import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.core.type.ValueHolder;

import java.util.Set;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class ContainsAllMatcher extends AbstractSetMatcher {

	private boolean reverse;

	ContainsAllMatcher(char separator) {
		super(separator);
	}

	@Override
	public <T extends ValueHolder> boolean doMatches(String value, String pattern, Type<T> type) {
		Set<String> inputSet = toNormalizedSet(value, type);
		String[] patternElements = split(pattern);
		// Value "a,b,c" with pattern "a,c" matches; pattern "a,d" stops at "d" and fails.
		for (String e: patternElements) {
			String normalized = normalize(e, type);
			if (!inputSet.contains(normalized)) {
				return false;
			}
		}
		return true;
	}

}
