/*
 * Turns text and Java numbers into IntegerHolder values holding a Long. Text is parsed into a
 * BigDecimal and then narrowed exactly, so fractions and values beyond the long range are refused
 * rather than truncated. canDecode tries decode and reports whether it succeeded.
 */
package io.oblevik.runtime.engine.types.integer;

import io.oblevik.runtime.engine.annotated.annotations.ParamType;
import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.util.EngineUtil;
import io.oblevik.runtime.helper.parser.CachingNumberParser;

import java.math.BigDecimal;

@ParamType("integer")
public class IntegerType implements Type<IntegerHolder> {

    @Override
    public String encode(IntegerHolder holder) {
        return holder.getString();
    }

    /**
     * Blank text gives a null holder; other text must be a whole number ("1.5" is refused with
     * NumberFormatException).
     */
    @Override
    public IntegerHolder decode(String text) {
        return new IntegerHolder(EngineUtil.hasText(text) ? toLong(CachingNumberParser.parse(text)) : null);
    }

    @Override
    public IntegerHolder convert(Object obj) {
        // These fit a long already, so longValue loses nothing.
        if (obj instanceof Long || obj instanceof Integer || obj instanceof Short || obj instanceof Byte) {
            return new IntegerHolder(((Number) obj).longValue());
        } else if (obj instanceof Number) {
            // Other numbers go through their text. A Double 2.0 gives "2.0" and then 2, a Double
            // 2.5 throws NumberFormatException, and NaN fails in the BigDecimal constructor.
            return new IntegerHolder(toLong(new BigDecimal(obj.toString())));
        } else if (obj == null) {
            return new IntegerHolder(null);
        } else if (obj instanceof String) {
            return decode((String) obj);
        } else {
            throw new IllegalArgumentException("conversion not supported for: " + obj.getClass());
        }
    }

    @Override
    public IntegerHolder[] newArray(int size) {
        return new IntegerHolder[size];
    }

    /**
     * Tells whether decode accepts the text; a subclass that decodes otherwise is asked through its
     * own decode.
     */
    public boolean canDecode(String text) {
        if (!EngineUtil.hasText(text)) {
            return false;
        }
        try {
            decode(text);
            return true;
        } catch (IllegalArgumentException | ArithmeticException e) {
            return false;
        }
    }

    private static Long toLong(BigDecimal number) {
        try {
            return number.longValueExact();
        } catch (ArithmeticException e) {
            // Rethrown as NumberFormatException, which is an IllegalArgumentException, so callers
            // catching that also catch a BigDecimal of 1.5 or 2^63; a BigDecimal of 1.0 passes as
            // 1.
            throw new NumberFormatException("not an integer: " + number.toPlainString());
        }
    }
}
