/*
 * Inverts InMatcher's result. A blank pattern matches any non-blank value, and the wildcard always
 * matches.
 */
package io.oblevik.runtime.matcher;

import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.helper.parser.CachingSplitter;

public class NotInMatcher extends InMatcher {

	public NotInMatcher() { }

	public NotInMatcher(char separator) {
		super(separator);
	}

	public NotInMatcher(CachingSplitter splitter) {
		super(splitter);
	}

	@Override
	public <T extends ValueHolder> boolean matches(String value, String pattern, Type<T> type) {
		if (isBlank(pattern))
			return !isBlank(value);

		if (isDefaultPattern(pattern))
			return true;

		// The wildcard case has already returned, so the parent's own wildcard check cannot be
		// negated here.
		return !super.matches(value, pattern, type);
	}
}
