/*
 * Static BigDecimal helper that only ever lowers scale; the private constructor throws, so the
 * class cannot be instantiated.
 */
package io.oblevik.runtime.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Math utilities
 */
public class MathUtil
{

    private MathUtil()
    {
        throw new UnsupportedOperationException();
    }

    
    public static BigDecimal round(final BigDecimal number, final int scale)
    {
        // Example: 1.2350 at scale 2 becomes 1.24, and 1.2000 becomes 1.2; 1.5 or null comes back
        // unchanged.
        if (number != null && number.scale() > scale)
        {
            return number.setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros();
        }
        return number;
    }

}
