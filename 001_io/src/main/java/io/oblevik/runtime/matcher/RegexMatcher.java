/*
 * Matches the whole value against a regex derived from the pattern by patternToRegex, which
 * subclasses may override. Compiled patterns are cached per instance. The wildcard always matches,
 * a blank pattern matches only blank values, and an invalid regex yields false.
 */
package io.oblevik.runtime.matcher;

import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.core.type.ValueHolder;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RegexMatcher extends AbstractMatcher {

	@Getter
	private final RegexCache cache = new RegexCache();

	@Override
	public <T extends ValueHolder> boolean matches(String value, String pattern, Type<T> type) {
		if (isDefaultPattern(pattern)) {
			return true;
		}
		if (isBlank(pattern)) {
			return isBlank(value);
		}
		Pattern compiled = getCompiledRegex(pattern);
		if (compiled == null) {
			return false;
		}
		// A null value is matched as the empty string.
		String val = value != null ? value : "";
		// matches requires the regex to cover the entire value, not just a part.
		return compiled.matcher(val).matches();
	}

	private Pattern getCompiledRegex(String pattern) {
		// The cache key is the untranslated pattern, so translation and compilation happen once
		// per pattern text.
		Pattern compiled = cache.get(pattern);
		try {
			if (compiled == null) {
				compiled = Pattern.compile(patternToRegex(pattern));
				cache.put(pattern, compiled);
			}
			return compiled;
		} catch (PatternSyntaxException e) {
			log.error("Incorrect Regex in parameter matrix: {}", pattern);
			log.trace("Failed to compile regex", e);
			return null;
		}
	}

	protected String patternToRegex(String pattern) {
		// the pattern is used as the regex unchanged; subclasses may translate it
		return pattern;
	}

}
