/*
 * Turns text and Java numbers into NumberHolder values holding a BigDecimal. convert reuses decode
 * for strings, and canDecode reports whether decode succeeds on non-blank text. encode gives the
 * holder's plain text without trailing zeros.
 */
package io.oblevik.runtime.engine.types.number;

import io.oblevik.runtime.engine.annotated.annotations.ParamType;
import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.util.EngineUtil;
import io.oblevik.runtime.helper.parser.CachingNumberParser;

import java.math.BigDecimal;

@ParamType("number")
public class NumberType implements Type<NumberHolder> {

    @Override
    public String encode(NumberHolder holder) {
        return holder.getString();
    }

    /**
     * Blank text gives a null holder; other text must be a number, with a comma or a dot as the
     * decimal separator, or NumberFormatException is thrown.
     */
    @Override
    public NumberHolder decode(String text) {
        return new NumberHolder(EngineUtil.hasText(text) ? CachingNumberParser.parse(text) : null);
    }

    @Override
    public NumberHolder convert(Object obj) {
        if (obj instanceof BigDecimal) {
            return new NumberHolder((BigDecimal) obj);
        } else if (obj instanceof Number) {
            // The value is built from the number's text, not its binary value, so a Double 0.1
            // becomes 0.1 rather than a long binary expansion. NaN and infinities throw
            // NumberFormatException.
            return new NumberHolder(new BigDecimal(obj.toString()));
        } else if (obj == null) {
            return new NumberHolder(null);
        } else if (obj instanceof String) {
            return decode((String) obj);
        } else {
            throw new IllegalArgumentException("conversion not supported for: " + obj.getClass());
        }
    }

    @Override
    public NumberHolder[] newArray(int size) {
        return new NumberHolder[size];
    }

    public boolean canDecode(String text) {
        // Blank text is refused here, although decode would accept it as a null holder.
        if (!EngineUtil.hasText(text)) {
            return false;
        }
        try {
            decode(text);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
