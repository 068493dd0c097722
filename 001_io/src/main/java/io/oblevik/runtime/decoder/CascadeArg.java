/*
 * Immutable pair holding an argument's kind and its raw text, built by FunctionCascadeParser for
 * each call argument.
 */
package io.oblevik.runtime.decoder;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CascadeArg {
	private final CascadeArgType type;
	private final String value;
}
