/*
 * Base for matchers that gives subclasses a test for the asterisk wildcard pattern and a blank
 * test for null, empty or whitespace-only text.
 */
package io.oblevik.runtime.matcher;

import io.oblevik.runtime.engine.core.matcher.Matcher;
import io.oblevik.runtime.helper.LevelConstants;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractMatcher implements Matcher {

	protected boolean isDefaultPattern(String pattern) {
		return LevelConstants.ASTERISK.getValue().equals(pattern);
	}

	protected boolean isBlank(String str) {
		return StringUtils.isBlank(str);
	}
}
