/*
 * Negates ContainsAnyMatcher's doMatches, so a value matches only when no pattern element appears
 * in it; the inherited matches still returns true for the wildcard.
 */
package io.oblevik.runtime.matcher;

import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.core.type.ValueHolder;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class ContainsNoneMatcher extends ContainsAnyMatcher {

	public ContainsNoneMatcher(char separator) {
		super(separator);
	}

	@Override
	public <T extends ValueHolder> boolean doMatches(String value, String pattern, Type<T> type) {
		return !super.doMatches(value, pattern, type);
	}
}
