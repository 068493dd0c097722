/*
 * Converts between text, other objects and BooleanHolder using two configurable sets of literals,
 * one meaning true and one meaning false. Both the literals and the input are trimmed and passed
 * through lowercase, so matching ignores case and surrounding spaces. Text found in neither set
 * makes decoding fail.
 */
package io.oblevik.runtime.type;

import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.types.bool.BooleanHolder;
import io.oblevik.runtime.engine.util.EngineUtil;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class BooleanType implements Type<BooleanHolder> {

    private static final String DEFAULT_TRUE_LITERALS = "true, t, yes, y, tak, 1";
    private static final String DEFAULT_FALSE_LITERALS = "false, f, no, n, nie, 0";

    /**
     * Captured once at class loading, so later changes to the JVM default locale do not affect
     * lowercase.
     */
    protected static final Locale DEFAULT_LOCALE = Locale.getDefault();
    private Set<String> trueSet;
    private Set<String> falseSet;

    public BooleanType() {
        // Each setter replaces a whole set; a literal placed in both sets decodes as true because
        // parse checks the true set first.
        setTrueLiterals(DEFAULT_TRUE_LITERALS);
        setFalseLiterals(DEFAULT_FALSE_LITERALS);
    }

    /**
     * Each token from EngineUtil.split is trimmed and lowercased before being stored, matching how
     * parse normalizes its input.
     */
    private Set<String> toSet(String commaSeparatedValues) {
        Set<String> set = new HashSet<>();
        String[] tokens = EngineUtil.split(commaSeparatedValues, ',');
        for (String token : tokens) {
            set.add(lowercase(token.trim()));
        }
        return set;
    }

    public final void setTrueLiterals(String trueLiterals) {
        trueSet = toSet(trueLiterals);
    }

    public final void setFalseLiterals(String falseLiterals) {
        falseSet = toSet(falseLiterals);
    }

    @Override
    public String encode(BooleanHolder holder) {
        return String.valueOf(holder.getBoolean());
    }

    @Override
    public BooleanHolder decode(String text) {
        // Text for which EngineUtil.hasText is false yields a holder with a null value instead of
        // an error.
        Boolean value = EngineUtil.hasText(text) ? parse(text) : null;
        return new BooleanHolder(value);
    }

    /**
     * Converts generic value to boolean holder object.
     * <br>For boolean obj - returns simple boolean holder.
     * <br>For string obj - 'decodes' string representation of the boolean value.
     * <br>For numeric obj - checks if the absolute value exceeds 1e-06.
     *
     * @param obj value to convert
     * @return conversion result
     */
    @Override
    public BooleanHolder convert(Object obj) {
        if (obj instanceof Boolean) {
            return new BooleanHolder((Boolean) obj);
        }
        if (obj instanceof String) {
            return decode((String) obj);
        }
        if (obj == null) {
            return new BooleanHolder(null);
        }
        // Checked after String and null; any Number counts as true when its magnitude exceeds
        // 1e-06, so 0.5 and -2 are true while 0 and 1e-07 are false.
        if (obj instanceof Number) {
            double v = ((Number) obj).doubleValue();
            return new BooleanHolder(Math.abs(v) > 1e-06);
        }
        throw new IllegalArgumentException("conversion not supported for: " + obj.getClass());
    }

    @Override
    public BooleanHolder[] newArray(int size) {
        return new BooleanHolder[size];
    }

    private boolean parse(String text) {
        String str = lowercase(text.trim());
        if (trueSet.contains(str)) {
            return true;
        }
        if (falseSet.contains(str)) {
            return false;
        }
        // Unknown text, e.g. "maybe", fails here rather than decoding to null.
        throw new OblevikRuntimeException(
                String.format("boolean text value cannot be correctly decoded: '%s'", str));
    }

    protected String lowercase(String str) {
        return str.toLowerCase(DEFAULT_LOCALE);
    }

    /**
     * Unlike parse, this does not trim and lowercases with the current default locale, so " yes"
     * returns false here even though decode accepts it.
     */
    public boolean canDecode(String text) {
        return text != null && !text.isEmpty()
                && (trueSet.contains(text.toLowerCase()) || falseSet.contains(text.toLowerCase()));
    }
}
