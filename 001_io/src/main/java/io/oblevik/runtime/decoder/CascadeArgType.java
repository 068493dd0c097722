/*
 * Argument kinds; the decoder passes LITERAL text as is and looks up CONTEXT paths in the context.
 */
package io.oblevik.runtime.decoder;

public enum CascadeArgType {
	LITERAL, CONTEXT, REF
}
