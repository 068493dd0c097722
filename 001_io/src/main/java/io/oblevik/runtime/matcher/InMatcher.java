/*
 * Matches when the decoded value compares equal to any decoded element of the pattern list.
 * Pattern splitting goes through a CachingSplitter whose separator agrees with the base class
 * separator.
 */
package io.oblevik.runtime.matcher;

import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.helper.parser.CachingSplitter;

public class InMatcher extends AbstractSetMatcher {

	private final CachingSplitter splitter;

	public InMatcher(char separator) {
		super(separator);
		splitter = new CachingSplitter(separator);
	}

	/**
	 * Uses the base default separator, keeping the splitter in step with it.
	 */
	public InMatcher() {
		splitter = new CachingSplitter(DEFAULT_SEPARATOR);
	}

	public InMatcher(CachingSplitter splitter) {
		super(splitter.separator());
		this.splitter = splitter;
	}

	@Override
	public <T extends ValueHolder> boolean doMatches(String value, String pattern, Type<T> type) {
		// A blank pattern or a blank value never matches.
		if (isBlank(pattern) || isBlank(value)) {
			return false;
		}
		T v = type.decode(value);
		String[] patternElements = splitter.split(pattern);
		for (String element : patternElements) {
			ValueHolder elementHolder = type.decode(element);
			// Equality is decided by compareTo on decoded values, not by comparing text.
			if (elementHolder.compareTo(v) == 0) {
				return true;
			}
		}
		return false;
	}

	public CachingSplitter splitter() {
		return splitter;
	}
}
