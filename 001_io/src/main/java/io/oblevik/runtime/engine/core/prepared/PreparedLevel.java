/*
 * Holds one level's settings after preparation in final fields with Lombok getters. There are no
 * setters, so the references a level holds are fixed once it is built.
 */
package io.oblevik.runtime.engine.core.prepared;

import io.oblevik.runtime.engine.core.decoder.StandardDecoder;
import io.oblevik.runtime.engine.core.decoder.ValueDecoder;
import io.oblevik.runtime.engine.core.function.Function;
import io.oblevik.runtime.engine.core.matcher.Matcher;
import io.oblevik.runtime.engine.core.parameter.MatchMode;
import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.core.type.ValueHolder;

import lombok.Getter;

@Getter
public class PreparedLevel {

	private final String                 name;
	private final Type<? extends ValueHolder> type;
	private final boolean                array;
	private final Matcher                matcher;
	private final Function               levelCreator;
	private final MatchMode              mode;
	private final ValueDecoder           decoder;
	/**
	 * This is false unless the full constructor is passed true.
	 */
	private final boolean                reverseMatcher;

	/**
	 * The arguments take the array flag before the type, unlike the field order, and none of them
	 * is checked for null.
	 */
	public PreparedLevel(String name, boolean array, Type<? extends ValueHolder> type, Matcher matcher,
						 Function levelCreator, MatchMode mode, ValueDecoder decoder, boolean reverseMatcher) {
		this.name = name;
		this.type = type;
		this.array = array;
		this.matcher = matcher;
		this.levelCreator = levelCreator;
		this.mode = mode;
		this.decoder = decoder;
		this.reverseMatcher = reverseMatcher;
	}

	/**
	 * Defaults to a new StandardDecoder for each instance and to a matcher that is not reversed.
	 */
	public PreparedLevel(String name, boolean array, Type<? extends ValueHolder> type, Matcher matcher,
			Function levelCreator, MatchMode mode) {
		this(name, array, type, matcher, levelCreator, mode, new StandardDecoder(), false);
	}
}
