/*
 * Chooses a token separator by value type: numeric types get a numeric separator and all other
 * types get a basic one, each built from the stored separator strings.
 */
package io.oblevik.runtime.engine.matchers;

import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.types.integer.IntegerType;
import io.oblevik.runtime.engine.types.number.NumberType;

class TokenSeparatorFactory {
    private final String[] separators;

    TokenSeparator getTokenSeparator(Type type) {
        if (type instanceof NumberType || type instanceof IntegerType) {
            // The same array is handed to every separator created, not a copy.
            return new NumericTokenSeparator(separators);
        }
        return new BasicTokenSeparator(separators);
    }

    public TokenSeparatorFactory(String[] separators) {
        this.separators = separators;
    }
}
