/*
 * Converts a like-style pattern into a regex for RegexMatcher, which performs the matching and
 * caching.
 */
package io.oblevik.runtime.matcher;

import io.oblevik.runtime.engine.util.EngineUtil;
import io.oblevik.runtime.helper.LevelConstants;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Like matcher implementation.
 */
public class LikeMatcher extends RegexMatcher {

	private boolean reverse;

	@Override
	protected String patternToRegex(String like) {
		// '*' acts as a wildcard, everything else is matched literally
		if (like.contains(LevelConstants.ASTERISK.getValue())) {
			String[] tokens = EngineUtil.split(like, '*');
			// Pattern "ab*cd" splits into "ab" and "cd" and becomes \Qab\E.*\Qcd\E.
			return "\\Q" + StringUtils.join(tokens, "\\E.*\\Q") + "\\E";
		}
		// Without an asterisk the whole pattern is quoted, so only an exactly equal value matches.
		return Pattern.quote(like);
	}

}
