/*
 * Concurrent map from pattern text to compiled Pattern, sized for 100 entries and offering no
 * removal. getSnapshot returns a read-only view of the live map, not a copy.
 */
package io.oblevik.runtime.matcher;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Cache for regex patterns.
 */
public class RegexCache {
	private static final int INITIAL_CAPACITY = 100;

	private final Map<String, Pattern> map = new ConcurrentHashMap<>(INITIAL_CAPACITY);

	public Pattern get(String regex) {
		return map.get(regex);
	}

	public void put(String regex, Pattern pattern) {
		map.put(regex, pattern);
	}

	public int size() {
		return map.size();
	}

	public Map<String, Pattern> getSnapshot() {
		return Collections.unmodifiableMap(map);
	}
}
